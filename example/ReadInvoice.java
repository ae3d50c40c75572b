import ibase.utility.UserInfoBean;
import ibase.webitm.utility.InvoiceReader;

import java.io.File;

/**
 * Reads one invoice through the data extractor. Arguments: file, extract template, doc type
 * (optional; "" picks the default row).
 */
public class ReadInvoice {

	public static void main(String[] args) throws Exception {
		UserInfoBean userInfo = new UserInfoBean();
		userInfo.setLoginCode("ADMIN");
		InvoiceReader reader = new InvoiceReader(new File(args[0]));
		String docType = args.length > 2 ? args[2] : "";
		System.out.println("Extracted data: " + reader.readInvoice(userInfo, args[1], true, docType, "", "", "invoice"));
		System.out.println("Status: " + reader.getProcStatus());
		System.out.println("Trail: " + reader.getDocProcTrailData());
	}
}
