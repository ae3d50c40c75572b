package ibase.ai.entityid;

import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the item master's code for each extracted line.
 */
public class ItemLookUp {

	/**
	 * Each line's descr, or the code that itemCodeList gives for it, is looked up in table item by
	 * code or description; a hit sets the line's item_code.
	 */
	public JSONObject itemCodeLookUp(JSONObject data, String[] procMethods, UserInfoBean userInfo)
			throws SQLException {
		JSONArray lines = data.optJSONArray("lines");
		JSONObject itemCodeList = data.optJSONObject("itemCodeList");
		try (Connection conn = DriverManager.getConnection(CommonConstants.JDBC_URL);
				PreparedStatement pstmt = conn
						.prepareStatement("SELECT item_code FROM item WHERE item_code = ? OR descr = ?")) {
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.optJSONObject(i);
				String descr = line.optString("descr");
				String key = descr;
				if (itemCodeList != null && itemCodeList.has(descr)) {
					key = itemCodeList.optString(descr);
				}
				pstmt.setString(1, key);
				pstmt.setString(2, key);
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						line.put("item_code", rs.getString(1));
					}
				}
			}
		}
		return data;
	}
}
