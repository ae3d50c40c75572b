package ibase.ai.entityid;

import org.json.JSONObject;

/**
 * Builds the trail of the processing steps of one document.
 */
public class DocumentProcessTrail {

	/**
	 * Returns an empty entry for each step name.
	 */
	public JSONObject createDocTrailJSON(String[] procMethods) {
		JSONObject trail = new JSONObject();
		for (int i = 0; i < procMethods.length; i++) {
			trail.put(procMethods[i], new JSONObject());
		}
		return trail;
	}

	public JSONObject setProcTrailJSON(String procMtd, String respData, String reqParam, String error) {
		JSONObject stepTrail = new JSONObject();
		stepTrail.put("PROC_MTD", procMtd);
		stepTrail.put("RESPONSE_DATA", respData);
		stepTrail.put("REQUEST_PARAM", reqParam);
		stepTrail.put("ERROR", error);
		return stepTrail;
	}
}
