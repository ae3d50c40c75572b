/*
 * Each method opens its own JDBC connection from CommonConstants.JDBC_URL and closes it on return.
 * getAPIKey reads the key and scope of a named API, writeApiCallLog inserts one api_call_log row
 * per call, and SQL failures reach the caller as SQLException.
 */
package ibase.webitm.utility;

import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * API keys from table api_config and the log of API calls in table api_call_log.
 */
public class APIUtility {

	/**
	 * Returns [api_key, api_scope] of the API, or an empty list when it has no row.
	 */
	public ArrayList<String> getAPIKey(UserInfoBean userInfo, String apiName) throws SQLException {
		ArrayList<String> apiKeyParams = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(CommonConstants.JDBC_URL);
				PreparedStatement pstmt = conn
						.prepareStatement("SELECT api_key, api_scope FROM api_config WHERE api_name = ?")) {
			pstmt.setString(1, apiName);
			try (ResultSet rs = pstmt.executeQuery()) {
				// When several rows share the api_name, only the first one the query returns is
				// used.
				if (rs.next()) {
					apiKeyParams.add(rs.getString(1));
					apiKeyParams.add(rs.getString(2));
				}
			}
		}
		return apiKeyParams;
	}

	public void writeApiCallLog(UserInfoBean userInfo, String respData, String status, String refSer, String refId,
			String reqParams, String apiName, String apiUrl, String apiScope, String callType, String errorCode,
			String remarks) throws SQLException {
		try (Connection conn = DriverManager.getConnection(CommonConstants.JDBC_URL);
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO api_call_log (login_code, resp_data, "
						+ "status, ref_ser, ref_id, req_params, api_name, api_url, api_scope, call_type, error_code, "
						+ "remarks, call_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			// The order here must match the column list, since parameter i + 1 receives values[i];
			// the thirteenth placeholder, call_time, is filled separately from the clock.
			String[] values = { userInfo.getLoginCode(), respData, status, refSer, refId, reqParams, apiName, apiUrl,
					apiScope, callType, errorCode, remarks };
			for (int i = 0; i < values.length; i++) {
				pstmt.setString(i + 1, values[i]);
			}
			pstmt.setTimestamp(13, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
		}
	}
}
