/*
 * For each entry in the JSON's "lines" array, sends its descr as q to the Wit engine's /message
 * endpoint with a bearer key read from api_config under "WitAI", and maps the descr to the name of
 * the first intent returned. The request URLs and the wrapped result are recorded under step ADW
 * in procTrailObj, which getProcTrailObj exposes after getItemCodeList has run.
 */
package ibase.ai.entityid;

import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.APIUtility;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the Wit engine at CommonConstants.AI_ENGINE for the item code of each extracted line.
 */
public class WitAIEngine {

	/**
	 * Each call replaces this object rather than adding to it, so it holds only the last call's
	 * trail and is an empty object before any call.
	 */
	private JSONObject procTrailObj = new JSONObject();

	public JSONObject getProcTrailObj() {
		return procTrailObj;
	}

	/**
	 * The first intent that the engine gives for a line's descr names its item code. Returns
	 * {"result":{"itemCodeList":{descr: code}}}.
	 */
	public String getItemCodeList(String dataJson, UserInfoBean userInfo) throws Exception {
		// An API with no api_config row gives an empty list, so get(0) throws
		// IndexOutOfBoundsException before any request is sent.
		ArrayList<String> apiKeyParams = new APIUtility().getAPIKey(userInfo, "WitAI");
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Bearer " + apiKeyParams.get(0));
		JSONArray lines = new JSONObject(dataJson).optJSONArray("lines");
		JSONObject itemCodeList = new JSONObject();
		JSONArray requests = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			String descr = lines.optJSONObject(i).optString("descr");
			String url = CommonConstants.AI_ENGINE + "/message?q=" + URLEncoder.encode(descr, "UTF-8");
			requests.put(url);
			byte[] response = E12GenericUtility.makeRequest(url, null, 0, headers, null);
			JSONArray intents = new JSONObject(new String(response, StandardCharsets.UTF_8)).optJSONArray("intents");
			if (intents != null && intents.length() > 0) {
				itemCodeList.put(descr, intents.optJSONObject(0).optString("name"));
			}
		}
		String result = new JSONObject().put("result", new JSONObject().put("itemCodeList", itemCodeList)).toString();
		procTrailObj = new DocumentProcessTrail().setProcTrailJSON("ADW", result, requests.toString(), "");
		return result;
	}
}
