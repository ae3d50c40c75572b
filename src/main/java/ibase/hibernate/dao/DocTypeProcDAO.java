package ibase.hibernate.dao;

import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Reads the processing parameters of a document type from table doc_type_proc.
 */
public class DocTypeProcDAO {

	/**
	 * Returns the row whose four keys equal the values given ("" for none), with its columns as
	 * keys, or {} when there is none.
	 */
	public JSONObject getDocTypeProcParams(UserInfoBean userInfo, String docType, String entType, String entCode,
			String fileType) throws SQLException {
		JSONObject params = new JSONObject();
		try (Connection conn = DriverManager.getConnection(CommonConstants.JDBC_URL);
				PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM doc_type_proc WHERE doc_type = ? "
						+ "AND ent_type = ? AND ent_code = ? AND file_type = ?")) {
			pstmt.setString(1, docType);
			pstmt.setString(2, entType);
			pstmt.setString(3, entCode);
			pstmt.setString(4, fileType);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					ResultSetMetaData meta = rs.getMetaData();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						params.put(meta.getColumnLabel(i).toLowerCase(), rs.getString(i));
					}
				}
			}
		}
		return params;
	}
}
