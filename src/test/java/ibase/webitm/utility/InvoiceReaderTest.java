/*
 * Runs InvoiceReader end to end against the HTTP services StandInServer serves on localhost and
 * the database at CommonConstants.JDBC_URL, checking the returned JSON, getProcStatus and the
 * per-step entries of getDocProcTrailData. Each read writes its invoice text to a new temporary
 * folder and passes the doc type with the INVOICE template; some tests first upsert doc_type_proc
 * rows with addDocTypeRow. The server starts once per class, and the shared USER login TESTER is
 * what api_call_log rows are counted by.
 */
package ibase.webitm.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/**
 * Each path of the reader against the stand-ins in stubs/ and the shipped settings and database.
 */
public class InvoiceReaderTest {

	/**
	 * A header and two item lines; the tests expect an item code only for the first line.
	 */
	private static final String LINES = "descr,qty,rate\nSteel bolt M8,100,2.5\nOak plank,4,30\n";
	private static final UserInfoBean USER = new UserInfoBean();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private InvoiceReader reader;

	@BeforeClass
	public static void startStandIns() throws Exception {
		USER.setLoginCode("TESTER");
		// Any start failure other than a BindException fails the whole class.
		try {
			StandInServer.start();
		} catch (BindException e) {
			// the stand-ins already run on their port
		}
	}

	private File invoice(String text) throws Exception {
		// newFolder gives each call its own directory, so the fixed name invoice.txt never clashes
		// between reads in one test.
		File file = new File(folder.newFolder(), "invoice.txt");
		Files.writeString(file.toPath(), text);
		return file;
	}

	private JSONObject read(String docType, String text) throws Exception {
		reader = new InvoiceReader(invoice(text));
		return new JSONObject(reader.readInvoice(USER, "INVOICE", true, docType, "", "", "invoice"));
	}

	private static void addDocTypeRow(String docType, String entType, String entCode, String procMtd)
			throws Exception {
		// MERGE with KEY makes the upsert repeatable across runs instead of failing on a duplicate
		// key; file_type is fixed to TXT, the type the reader is expected to report for the .txt
		// invoices.
		try (Connection conn = DriverManager.getConnection(CommonConstants.JDBC_URL);
				PreparedStatement pstmt = conn.prepareStatement("MERGE INTO doc_type_proc (doc_type, ent_type, "
						+ "ent_code, file_type, proc_mtd) KEY (doc_type, ent_type, ent_code, file_type) "
						+ "VALUES (?, ?, ?, 'TXT', ?)")) {
			pstmt.setString(1, docType);
			pstmt.setString(2, entType);
			pstmt.setString(3, entCode);
			pstmt.setString(4, procMtd);
			pstmt.executeUpdate();
		}
	}

	/**
	 * getJSONObject throws when the step has no entry, which fails the test; the trail comes from
	 * the reader of the last read.
	 */
	private JSONObject trail(String step) {
		return new JSONObject(reader.getDocProcTrailData()).getJSONObject(step);
	}

	private JSONObject line(JSONObject data, int index) {
		return data.getJSONArray("lines").getJSONObject(index);
	}

	@Test
	public void plainReadReturnsFieldsAndDocKeys() throws Exception {
		String text = "supplier: Acme Supplies\ninvoice_no: INV-001\n" + LINES;
		JSONObject data = read("OCR", text);
		assertEquals("INV-001", data.getString("invoice_no"));
		assertEquals(text, data.getString("OCR_DATA"));
		assertEquals("OCR", data.getString("doc_type"));
		assertEquals("OCR", data.getString("proc_mtd"));
		assertEquals("TXT", data.getString("file_type"));
		assertEquals("", data.getString("ent_code"));
		assertEquals("C", reader.getProcStatus());
		assertEquals(text, trail("OCR").getString("RESPONSE_DATA"));
	}

	@Test
	public void itemLookUpOnTheDefaultRowSetsKnownItemCodes() throws Exception {
		reader = new InvoiceReader(invoice("supplier: Acme Supplies\n" + LINES));
		// The two-argument readInvoice is expected to fall back to the default doc_type_proc row,
		// whose proc_mtd is OCR-AI-IL-UC.
		JSONObject data = new JSONObject(reader.readInvoice(USER, "INVOICE"));
		assertEquals("OCR-AI-IL-UC", data.getString("proc_mtd"));
		assertEquals("BOLT-M8", line(data, 0).getString("item_code"));
		assertFalse(line(data, 1).has("item_code"));
		assertTrue(trail("IL").getString("RESPONSE_DATA").contains("BOLT-M8"));
		assertTrue(trail("UC").getString("RESPONSE_DATA").contains("BOLT-M8"));
		assertEquals("C", reader.getProcStatus());
	}

	@Test
	public void templateMatchWithTheSameProcMtdTakesTheSupplierTemplate() throws Exception {
		// An empty doc type with a known supplier name in the text: the reader is expected to take
		// the supplier's entity, template and AI process variables.
		JSONObject data = read("", "supplier: Bolt Traders\ninvoice_no: INV-7\n" + LINES);
		assertEquals("S001", data.getString("ent_code"));
		assertEquals("Bolt Traders", data.getString("ent_name"));
		assertEquals("BOLT_TRADERS_LAYOUT", data.getString("ai_proc_templ"));
		JSONArray variables = new JSONObject(data.getString("ai_proc_variables")).getJSONArray("Details");
		assertEquals("INV-7", variables.getJSONObject(0).getString("defaultValue"));
		assertEquals("INR", variables.getJSONObject(1).getString("defaultValue"));
		assertEquals("BOLT-M8", line(data, 0).getString("item_code"));
		assertTrue(trail("AI").getString("REQUEST_PARAM").contains("\"IS_OCR_EXIST\":\"true\""));
		assertEquals("C", reader.getProcStatus());

		// a supplier row without AI process variables
		addDocTypeRow("NOVARS", "", "", "OCR-AI-IL-UC");
		addDocTypeRow("NOVARS", "S", "S001", "OCR-AI-IL-UC");
		data = read("NOVARS", "supplier: Bolt Traders\n" + LINES);
		assertEquals("C", reader.getProcStatus());
		assertEquals("S001", data.getString("ent_code"));
		assertEquals("BOLT-M8", line(data, 0).getString("item_code"));
	}

	@Test
	public void templateMatchWithAnotherProcMtdRestartsForTheSupplier() throws Exception {
		// Wire House resolves to S002, whose proc_mtd OCR-AI has no IL or UC step, so only OCR and
		// AI are expected in the trail and no item code on the lines.
		JSONObject data = read("", "supplier: Wire House\n" + LINES);
		assertEquals("S002", data.getString("ent_code"));
		assertEquals("OCR-AI", data.getString("proc_mtd"));
		assertFalse(line(data, 0).has("item_code"));
		assertEquals(Set.of("OCR", "AI"), new JSONObject(reader.getDocProcTrailData()).keySet());
		assertEquals("C", reader.getProcStatus());
	}

	@Test
	public void vectorLookUpSetsExtractedItemCodes() throws Exception {
		// The VIL step is expected to write extr_item_code rather than item_code and to leave
		// other columns such as qty in place.
		JSONObject data = read("VIL", "descr,qty\nCopper wires,3\nOak plank,4\n");
		assertEquals("WIRE-CU2", line(data, 0).getString("extr_item_code"));
		assertFalse(line(data, 1).has("extr_item_code"));
		assertEquals("4", line(data, 1).getString("qty"));
		assertEquals("C", reader.getProcStatus());
	}

	@Test
	public void itemAndVectorLookUpBothRun() throws Exception {
		JSONObject data = read("AIL", LINES);
		assertEquals("BOLT-M8", line(data, 0).getString("item_code"));
		assertEquals("BOLT-M8", line(data, 0).getString("extr_item_code"));
		assertEquals("C", reader.getProcStatus());
	}

	@Test
	public void vectorLookUpWithoutApiKeyFailsUnderItsStep() throws Exception {
		addDocTypeRow("NOKEY", "", "", "OCR-AI-VIL-UC");
		// With no API key row for this doc type's look-up, the IndexOutOfBoundsException is
		// expected under the VIL step, with status E.
		read("NOKEY", LINES);
		assertEquals("E", reader.getProcStatus());
		assertTrue(trail("VIL").getString("ERROR").contains("IndexOutOfBounds"));
	}

	@Test
	public void witAndRasaEngineCodesAreLookedUp() throws Exception {
		// Both engine doc types should yield the same code, first in the itemCodeList they add to
		// the data and then on the line through the IL step.
		for (String docType : new String[] { "ADW", "ADR" }) {
			JSONObject data = read(docType, "descr,qty\nBolt M8 steel zinc,5\n");
			assertEquals("BOLT-M8", data.getJSONObject("itemCodeList").getString("Bolt M8 steel zinc"));
			assertEquals("BOLT-M8", line(data, 0).getString("item_code"));
			assertTrue(trail(docType).getString("REQUEST_PARAM").contains("Bolt"));
			assertTrue(trail("IL").getString("RESPONSE_DATA").contains("BOLT-M8"));
			assertEquals("C", reader.getProcStatus());
		}
	}

	@Test
	public void unreachableEngineFailsUnderItsStep() throws Exception {
		String engine = CommonConstants.AI_ENGINE;
		// Nothing listens on port 1 of localhost, so the connection is refused; the finally block
		// restores the shared static field so later tests reach the configured engine.
		CommonConstants.AI_ENGINE = "http://localhost:1";
		try {
			read("ADW", LINES);
		} finally {
			CommonConstants.AI_ENGINE = engine;
		}
		assertEquals("E", reader.getProcStatus());
		assertTrue(trail("ADW").getString("ERROR").contains("ConnectException"));
	}

	@Test
	public void missingMandatoryDataKeepsOnlyTheTemplateKeys() throws Exception {
		// The CSV part has only a header, so mandatory data counts as not extracted; the reader is
		// expected to return just the template keys and status I.
		JSONObject data = read("", "supplier: Bolt Traders\ninvoice_no: INV-8\ndescr,qty\n");
		assertEquals(8, data.length());
		assertEquals("S001", data.getString("ent_code"));
		assertTrue(data.getString("ai_proc_variables").contains("INV-8"));
		assertEquals("I", reader.getProcStatus());
	}

	@Test
	public void serviceErrorGivesStatusEUnderTheFirstStep() throws Exception {
		// Empty text makes the extractor answer with status 0 and an error, expected under the
		// first step, OCR, while proc_mtd still shows the default row's value.
		JSONObject data = read("", "");
		assertEquals("E", reader.getProcStatus());
		assertTrue(trail("OCR").getString("ERROR").contains("No text found"));
		assertEquals("OCR-AI-IL-UC", data.getString("proc_mtd"));
	}

	@Test
	public void missingFileGivesEmptyText() throws Exception {
		reader = new InvoiceReader(new File(folder.getRoot(), "absent.txt"));
		assertEquals("", reader.readInvoice(USER, "INVOICE"));
		assertEquals("I", reader.getProcStatus());
	}

	@Test
	public void itemCodeNotRequiredReturnsBeforeTheDocKeys() throws Exception {
		reader = new InvoiceReader(invoice(LINES));
		// With item codes not required the reader is expected to return the extracted lines before
		// adding doc keys or building a trail, so the trail text stays empty.
		JSONObject data = new JSONObject(reader.readInvoice(USER, "INVOICE", false));
		assertEquals("Steel bolt M8", line(data, 0).getString("descr"));
		assertFalse(data.has("doc_type"));
		assertEquals("", reader.getDocProcTrailData());
	}

	@Test
	public void everyFirstRequestIsLogged() throws Exception {
		// Counts rows before and after a single read, so earlier rows in the shared table do not
		// matter; exactly one new OCR row is expected.
		try (Connection conn = DriverManager.getConnection(CommonConstants.JDBC_URL);
				PreparedStatement count = conn
						.prepareStatement("SELECT COUNT(*) FROM api_call_log WHERE login_code = ? AND api_name = ?")) {
			count.setString(1, USER.getLoginCode());
			count.setString(2, "OCR");
			ResultSet before = count.executeQuery();
			before.next();
			int logged = before.getInt(1);
			read("OCR", LINES);
			ResultSet after = count.executeQuery();
			after.next();
			assertEquals(logged + 1, after.getInt(1));
		}
	}

	@Test
	public void extractorUrlComesFromTheSettings() {
		assertEquals("http://localhost:8086/proteusservices/dataExtractor/extract",
				new InvoiceReader(new File("x.txt")).getDataExtractorServiceURL());
	}
}
