package ibase.ai.entityid;

import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the Rasa engine at CommonConstants.AI_ENGINE for the item code of each extracted line.
 */
public class RasaAIEngine {

	private JSONObject procTrailObj = new JSONObject();

	public JSONObject getProcTrailObj() {
		return procTrailObj;
	}

	/**
	 * The intent that the engine parses from a line's descr names its item code. Returns
	 * {descr: code}.
	 */
	public String getItemCodeList(String dataJson, UserInfoBean userInfo) throws Exception {
		JSONArray lines = new JSONObject(dataJson).optJSONArray("lines");
		JSONObject itemCodeList = new JSONObject();
		JSONArray requests = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			String descr = lines.optJSONObject(i).optString("descr");
			String postData = new JSONObject().put("text", descr).toString();
			requests.put(postData);
			byte[] response = E12GenericUtility.makeRequest(CommonConstants.AI_ENGINE + "/model/parse",
					new ByteArrayInputStream(postData.getBytes(StandardCharsets.UTF_8)), 0, null, "application/json");
			JSONObject intent = new JSONObject(new String(response, StandardCharsets.UTF_8)).optJSONObject("intent");
			if (intent != null && !intent.optString("name").isEmpty()) {
				itemCodeList.put(descr, intent.optString("name"));
			}
		}
		String result = itemCodeList.toString();
		procTrailObj = new DocumentProcessTrail().setProcTrailJSON("ADR", result, requests.toString(), "");
		return result;
	}
}
