/*
 * Sends an invoice file to a configured extraction service and returns the extracted data as a
 * JSON string, following a hyphen-separated chain of steps looked up by document type, entity and
 * file extension. The readInvoice overloads all end in the seven-argument version. That version
 * calls the service and may call it again, or start over, when the reply matches an entity
 * template. Later steps can run an item lookup, a vector lookup or an AI engine, and each step's
 * input and output go into a trail JSON kept in docProcTrailData. Callers read getDocProcTrailData
 * and getProcStatus after readInvoice returns; getDataExtractorServiceURL supplies the service
 * address.
 */
package ibase.webitm.utility;

import ibase.ai.entityid.DocumentProcessTrail;
import ibase.ai.entityid.ItemLookUp;
import ibase.ai.entityid.RasaAIEngine;
import ibase.ai.entityid.WitAIEngine;
import ibase.hibernate.dao.DocTypeProcDAO;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceReader {

	String templatePath;
	File invoiceFile;

	/**
	 * JSON text of the per-step trail, replaced at the end of any readInvoice run that gets past
	 * the file check and does not return early.
	 */
	String docProcTrailData = "";

	public String getDocProcTrailData() {
		return docProcTrailData;
	}

	public void setDocProcTrailData(String docProcTrailData) {
		this.docProcTrailData = docProcTrailData;
	}

	/**
	 * Starts as "I". It becomes "C" when mandatory fields were extracted and post-processing
	 * finished, and "E" on a non-1 service status or any caught exception. It is not reset per
	 * call, so a reused instance keeps its last value.
	 */
	private String procStatus = "I";

	public String getProcStatus() {
		return procStatus;
	}

	public void setProcStatus(String procStatus) {
		this.procStatus = procStatus;
	}

	/**
	 * templatePath is built from the BI home directory, for example
	 * BIHOME/server/default/deploy/ibase.ear/ibase.war/webitm/InvoiceTemplate, using the platform
	 * separator.
	 */
	public InvoiceReader(File file) {
		this.invoiceFile = file;
		String fileSeperator = File.separator;
		templatePath = new StringBuilder(String.valueOf(CommonConstants.getBIHOME())).append(fileSeperator)
				.append("server").append(fileSeperator).append("default").append(fileSeperator).append("deploy")
				.append(fileSeperator).append("ibase.ear").append(fileSeperator).append("ibase.war")
				.append(fileSeperator).append("webitm").append(fileSeperator).append("InvoiceTemplate").toString();
	}

	/**
	 * Asks for item-code resolution by passing itemCodeRequired as true.
	 */
	public String readInvoice(UserInfoBean userInfo, String extractTempl) throws ITMException {
		return readInvoice(userInfo, extractTempl, true);
	}

	public String readInvoice(UserInfoBean userInfo, String extractTempl, boolean itemCodeRequired)
			throws ITMException {
		// Empty docType, entType, entCode and objName go straight to the config lookup, so the
		// lookup runs without any entity filter given here.
		return readInvoice(userInfo, extractTempl, itemCodeRequired, "", "", "", "");
	}
	
	/**
	 * Looks up the step chain for this file, sends the file with the config as URL-encoded JSON,
	 * then branches on the reply's status and isMandatoryExtracted flag. Every path except the
	 * early returns ends in the block that stamps the doc and entity keys onto the result and
	 * stores the trail.
	 */
	public String readInvoice(UserInfoBean userInfo, String extractTempl, boolean itemCodeRequired, String docType,
			String entType, String entCode, String objName) throws ITMException {
		BaseLogger.log("3", null, null,
				new StringBuilder("InvoiceReader readInvoice() extractTempl[").append(extractTempl)
						.append("],itemCodeRequired[").append(itemCodeRequired).append("]").toString());
		String extData = "";
		String procApiKey = "";
		String procApiScope = "";
		String procApiName = "";
		JSONObject docTypeProcObj = new JSONObject();
		ArrayList<String> apiKeyParams = new ArrayList<>();
		JSONObject procTrailObj = new JSONObject();
		String currentProcessMtd = "";
		String currentReqParamTrail = "";
		DocumentProcessTrail docProcTrail = new DocumentProcessTrail();
		E12GenericUtility genericUtility = new E12GenericUtility();
		JSONObject extractedData = new JSONObject();
		try {
			// A missing file returns "" before any trail or status is written.
			if (!this.invoiceFile.exists()) {
				BaseLogger.log("3", null, null, "InvoiceReader readInvoice() file not exist");
				return "";
			}
			String fileName = this.invoiceFile.getName();
			// Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
			// name is used, so "inv.pdf" yields "pdf", sent upper-cased as "PDF".
			String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
			APIUtility apiUtility = new APIUtility();
			DocTypeProcDAO docTypeProcDAO = new DocTypeProcDAO();
			docTypeProcObj = docTypeProcDAO.getDocTypeProcParams(userInfo,docType, entType, entCode, fileType.toUpperCase());
			// The configured step chain selects which API credentials are fetched; element 0 is
			// the key and element 1 the scope.
			apiKeyParams = apiUtility.getAPIKey(userInfo, docTypeProcObj.optString("proc_mtd"));

			docTypeProcObj.put("extract_templ", extractTempl);
			docTypeProcObj.put("objName", objName);
			docTypeProcObj.put("userId", userInfo.getLoginCode());
			if (!apiKeyParams.isEmpty() && apiKeyParams.size() > 0) {
				procApiKey = apiKeyParams.get(0);
				docTypeProcObj.put("proc_api_key", procApiKey);
			}
			// Always "false" on the first request; it is switched to "true" only before the second
			// request after a template match.
			docTypeProcObj.put("IS_OCR_EXIST", "false");
			if (!apiKeyParams.isEmpty() && apiKeyParams.size() > 1) {
				procApiScope = apiKeyParams.get(1);
			}
			procApiName = docTypeProcObj.optString("proc_mtd");

			// For example "P-AI-IL-UC" gives ["P","AI","IL","UC"]. Index 0 names the first call,
			// index 1 must contain "AI" for the layout path, index 2 picks IL, VIL, AIL, ADW or
			// ADR, and a last element "UC" adds a final trail entry. An empty proc_mtd gives [""].
			String[] procMethods = procApiName.split("-");
			
			procTrailObj = docProcTrail.createDocTrailJSON(procMethods);
			docTypeProcObj.put("file_type", fileType.toUpperCase());
			String dataExtractorService = getDataExtractorServiceURL();
			String apiUrl = dataExtractorService;
			String reqParamsStr = docTypeProcObj.toString();
			// Encoding keeps the JSON intact inside the query string; the encoded form is also
			// what the trail and API log record.
			reqParamsStr = URLEncoder.encode(reqParamsStr, "UTF-8");
			// The config is attached only when extractTempl is longer than one character;
			// otherwise only the file is posted to the bare URL.
			if(extractTempl.length() > 1) {
				dataExtractorService = dataExtractorService + "?jsonData=" + reqParamsStr;
			}
			// the request parameters carry the API key, so only the base URL is logged
			BaseLogger.log("3", null, null,
					new StringBuilder("InvoiceReader readInvoice() final dataExtractorService::")
							.append(apiUrl).toString());			
			// These two variables track the running step, so the catch block can file an exception
			// under the step that failed.
			currentProcessMtd = procMethods[0];
			currentReqParamTrail = "jsonData=" + reqParamsStr;
			
			BaseLogger.log("3", null, null, "171 makeMultipartRequest START [" + System.currentTimeMillis() + "]");
			byte[] response = E12GenericUtility.makeMultipartRequest(dataExtractorService, invoiceFile);
			BaseLogger.log("3", null, null, "173 makeMultipartRequest END [" + System.currentTimeMillis() + "]");
			// Decoded with the platform default charset.
			String result = new String(response);
			JSONObject jsonObject = new JSONObject(result);
			BaseLogger.log("3", null, "InvoiceReader.readInvoice()",
					new StringBuilder("jsonObject[").append(jsonObject).append("]").toString());
			// getInt throws when status is missing or not numeric, which the catch turns into
			// status "E".
			int status = jsonObject.getInt("status");
			// The call is logged before its status is checked, with the encoded parameters and the
			// base URL only.
			apiUtility.writeApiCallLog(userInfo, result, status + "", "", "", reqParamsStr, procApiName, apiUrl,
					procApiScope, "A", "", "");
			if (status == 1) {
				extractedData = jsonObject.optJSONObject("result");
				String isMandatoryExtracted = extractedData.optString("isMandatoryExtracted");
				String ocrData = "";
				if(extractedData.has("OCR_DATA")) {
					ocrData = extractedData.optString("OCR_DATA");
				}
				// Records the first step under its own name, with the OCR text as its output.
				procTrailObj.put(procMethods[0], docProcTrail.setProcTrailJSON(procApiName, ocrData, currentReqParamTrail, ""));
				// If mandatory fields are not reported as extracted, only template-derived entity
				// values are kept, and the result is reset to null in the else branch below.
				if ("true".equalsIgnoreCase(isMandatoryExtracted)) {
					String queryParamStr = "";
					// The layout path needs a second step whose name contains "AI". Otherwise the
					// whole "result" object is used as-is further down.
					if ((procMethods.length > 1) && (procMethods[1].contains("AI"))) {
						// Layout CSV from the first reply; it is replaced only if the second
						// request below is made.
						String csvData = extractedData.optString("EXTRACT_LAYOUT_DATA");
						JSONObject exJSONObject = new JSONObject();
						if(extractedData.has("EXTRACT_TEMPLATE_DATA")) {
							 String templateData = extractedData.optString("EXTRACT_TEMPLATE_DATA");
							 // A template value of "false" or empty means no entity template was
							 // recognised.
							 if ((!"false".equalsIgnoreCase(templateData)) && (!"".equalsIgnoreCase(templateData))) {
								 JSONObject templateObj = new JSONObject(templateData);
								 String isTempExtracted = templateObj.optString("isTemplateExtracted");
								 if ("true".equalsIgnoreCase(isTempExtracted)) {
									 String exEntCode = templateObj.optString("ent_code");
									 String exEntType = templateObj.optString("ent_type");
									 String exEntName = templateObj.optString("ent_name");
									 // Reloads the config for the entity the template identified,
									 // so its step chain and AI settings replace the ones found
									 // first.
									 JSONObject exdocTypeProcObj = docTypeProcDAO.getDocTypeProcParams(userInfo,docType, exEntType, exEntCode, fileType.toUpperCase());
									 docTypeProcObj.put("ent_type", exEntType);
									 docTypeProcObj.put("ent_code", exEntCode);
									 docTypeProcObj.put("ent_name", exEntName);

									 docTypeProcObj.put("proc_mtd", exdocTypeProcObj.optString("proc_mtd"));
									 docTypeProcObj.put("ai_proc_templ", exdocTypeProcObj.optString("ai_proc_templ"));
									 // Each entry in Details whose name is a key of the template
									 // gets that value as defaultValue. For example, a variable
									 // named "po_no" with template "po_no":"123" gets defaultValue
									 // "123". The edited object is then stored back in the config.
									 if(!exdocTypeProcObj.optString("ai_proc_variables").isEmpty()){
										 String aiProcVariables = exdocTypeProcObj.optString("ai_proc_variables");
										 JSONObject aiProcVariablesObj = new JSONObject(aiProcVariables);
										 JSONArray aiProcVariableArr = aiProcVariablesObj.optJSONArray("Details");
										 
										 for(int i=0;i<aiProcVariableArr.length();i++) {
											 JSONObject variableObj = aiProcVariableArr.optJSONObject(i);
											 if(templateObj.has(variableObj.optString("name"))) {
												 String value = templateObj.optString(variableObj.optString("name"));
												 variableObj.put("defaultValue", value); 
											 }
										 }
										 docTypeProcObj.put("ai_proc_variables", aiProcVariablesObj);
										
									 }
									 docTypeProcObj.put("IS_OCR_EXIST", "true");
									 // When the matched entity uses a different step chain, the
									 // whole process starts over with that entity, and its result,
									 // trail and status stand as the outcome of this call.
									 if(!procApiName.equalsIgnoreCase(exdocTypeProcObj.optString("proc_mtd"))) {
										return readInvoice(userInfo, extractTempl, itemCodeRequired, docType,exEntType, exEntCode, objName);
									 }
									 else {
										 currentProcessMtd = procMethods[1];
										 // The trail records the config before OCR_DATA is added.
										 // The request sent next includes the OCR text from the
										 // first reply and always carries the query parameters.
										 currentReqParamTrail = docTypeProcObj.toString();
										 
										 docTypeProcObj.put("OCR_DATA", ocrData);
										 queryParamStr = docTypeProcObj.toString();
										 queryParamStr = URLEncoder.encode(queryParamStr, "UTF-8");
										
										 String dataExtractorServiceURL = getDataExtractorServiceURL() + "?jsonData=" + queryParamStr;
										 
										 BaseLogger.log("3", null, null,
												 "215 makeMultipartRequest START [" + System.currentTimeMillis() + "]");
										 byte[] byteResp = E12GenericUtility.makeMultipartRequest(dataExtractorServiceURL,
												 invoiceFile);
										 BaseLogger.log("3", null, null,
												 "217 makeMultipartRequest END [" + System.currentTimeMillis() + "]");
										 String pyResponse = new String(byteResp);
										 
										 BaseLogger.log("3", null, null, "InvoiceReader.readInvoice() pyResponse ["
												 + pyResponse + "]");
										 exJSONObject = new JSONObject(pyResponse);
										 // A service error is filed under this step by the catch block.
										 if (exJSONObject.getInt("status") != 1) {
											 throw new Exception(pyResponse);
										 }
										 extractedData = exJSONObject.optJSONObject("result");
										 csvData = extractedData.optString("EXTRACT_LAYOUT_DATA");
									 }
								 }
							}
						}
						// The trail for the second step holds the CSV, taken from whichever
						// request produced it.
						procTrailObj.put(procMethods[1], docProcTrail.setProcTrailJSON(procApiName, csvData, currentReqParamTrail, ""));
						// Later steps expect the converted object to hold a "lines" array of
						// objects with a "descr" field.
						extractedData = genericUtility.convertCSVToJSON(csvData,userInfo);
						// "AIL" matches both this condition and the vector one below, so it runs
						// the item lookup first and then the vector lookup on the looked-up data.
						if (procMethods.length > 2 && (E12GenericUtility.checkNull(procMethods[2]).equalsIgnoreCase("IL") || E12GenericUtility.checkNull(procMethods[2]).equalsIgnoreCase("AIL"))) {
							currentProcessMtd = procMethods[2];
							ItemLookUp itemLookup = new ItemLookUp();
							extractedData = itemLookup.itemCodeLookUp(extractedData, procMethods, userInfo);
							procTrailObj.put(currentProcessMtd, docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
						}
						//***************************** Pine Cone Vector Service Invoking **********
						if (procMethods.length > 2 && (E12GenericUtility.checkNull(procMethods[2]).equalsIgnoreCase("VIL") || E12GenericUtility.checkNull(procMethods[2]).equalsIgnoreCase("AIL"))) {
							currentProcessMtd = procMethods[2];
							// If "lines" is missing, optJSONArray returns null and the loop
							// throws, which the catch records under this step.
							JSONArray extJsonArray = extractedData.optJSONArray("lines");
							
							JSONArray descrArray = new JSONArray();
							
							for (int i = 0; i < extJsonArray.length(); i++) {								
								JSONObject lineObj = extJsonArray.optJSONObject(i);					
								String descr = lineObj.optString("descr");
								descrArray.put(descr);
							}
							String descrList = descrArray.toString();
							String pineConeVectorURL = "";
							Map<String, Map<String, String>> pythonServicesMap = CommonConstants.EXTRACTION_PYTHON_SERVICES;
							if (pythonServicesMap != null) {
								Map<String, String> proteusSenseServiceDetails = pythonServicesMap.get("DATA_EXTRACTOR");
								String protocol = proteusSenseServiceDetails.get("PROTOCOL");
								String host = proteusSenseServiceDetails.get("HOST");
								String port = E12GenericUtility.checkNull(proteusSenseServiceDetails.get("PORT"));
								String path = "proteusservices/OpenAI_PineConeVector/lookUpData";
								pineConeVectorURL = String.format("%s://%s%s/%s", protocol, host, port, path);
							}
							
							ArrayList<String> pineConeAPIParams = apiUtility.getAPIKey(userInfo,"PineCone");
							JSONObject configData = new JSONObject();
						
							configData.put("index_name", "item");
							// The first key comes from the credentials of the configured step
							// chain and the second from the "PineCone" entry; get(0) throws if
							// either list is empty.
							configData.put("openAI_apiKey", apiKeyParams.get(0));
							configData.put("pineCone_apiKey", pineConeAPIParams.get(0));
							configData.put("queryList", descrArray);
							String pineConeConfig = configData.toString();
							
							InputStream postDataInputStream = null;
							StringBuffer queryParam = new StringBuffer();
							// The body is "jsonData=" followed by unencoded JSON, posted with
							// content type application/json.
							queryParam.append("jsonData=").append(pineConeConfig);								
							String queryString = queryParam.toString();
							if (queryString != null) {
								postDataInputStream = new ByteArrayInputStream(queryString.getBytes(StandardCharsets.UTF_8));
							}
							BaseLogger.log("3", null, null, "369 makeRequest START [" + System.currentTimeMillis() + "]");
							byte[] responseData = E12GenericUtility.makeRequest(pineConeVectorURL, postDataInputStream, 0, null, "application/json");
							String vLookUpresult = new String(responseData);
							BaseLogger.log("3", null, null, "InvoiceReader.readInvoice() vLookUpresult [" + vLookUpresult + "]");
							BaseLogger.log("3", null, null, "372 makeRequest END [" + System.currentTimeMillis() + "]");	
							
							// The reply maps description text to an item code. Lines are edited in
							// place inside extractedData, so each line whose descr is a key gains
							// extr_item_code.
							JSONObject respObj = new JSONObject(vLookUpresult);
							for (int i = 0; i < extJsonArray.length(); i++) {								
								JSONObject tempObject = extJsonArray.optJSONObject(i);
								String description = tempObject.optString("descr");
								if (respObj.has(description)) {
									tempObject.put("extr_item_code", respObj.optString(description));
								}
							}
							procTrailObj.put(currentProcessMtd, docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), queryString, ""));
							
						}
						// A trailing "UC" step only adds a trail entry holding the current data.
						if ("UC".equalsIgnoreCase(procMethods[procMethods.length - 1])) {
							procTrailObj.put("UC", docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
						}
					} else {
						// Without an AI step, the full "result" object, including any OCR and
						// template fields, becomes the output.
						extractedData = jsonObject.getJSONObject("result");
					}
					BaseLogger.log("3", null, null, new StringBuilder("InvoiceReader.readInvoice() extractedData[")
							.append(extractedData).append("]").toString());
					String dataJsonStr = extractedData.toString();
					// This return skips the final block. The doc and entity keys are not added,
					// the trail is not stored and the status is not set to "C".
					if (!itemCodeRequired) {
						BaseLogger.log("3", null, null,
								new StringBuilder("InvoiceReader.readInvoice() hanse itemcode not required returning dataJsonStr:: ").append(dataJsonStr).append("]").toString());
						return dataJsonStr;
					}
					// The configured engine name is only logged; the choice of engine comes from
					// the step at index 2.
					String AIEngineStr = CommonConstants.AI_ENGINE;
					BaseLogger.log("3", null, null, "postdata dataJsonStr[" + dataJsonStr + "]" + "AIEngineStr["
							+ AIEngineStr + "]");
					// ADW takes result.itemCodeList from the Wit engine reply, while ADR below
					// uses the whole Rasa reply as itemCodeList. In both cases an "IL" fourth step
					// then runs the item lookup, and the "UC" entry is recorded only inside that
					// branch.
					if (procMethods.length > 2 && "ADW".equalsIgnoreCase(procMethods[2])) {
						WitAIEngine aiEngine = new WitAIEngine();
						currentProcessMtd = "ADW";
						result = aiEngine.getItemCodeList(dataJsonStr, userInfo);
						currentReqParamTrail =  aiEngine.getProcTrailObj().optString("REQUEST_PARAM");
						procTrailObj.put("ADW", aiEngine.getProcTrailObj());
						BaseLogger.log("3", null, null, "readInvoice GET_ITEM_CODE_LIST WitAIEngine result[" + result + "]");
						JSONObject jsonItemCodes = new JSONObject(result);
						jsonItemCodes = jsonItemCodes.getJSONObject("result");
						jsonItemCodes = jsonItemCodes.getJSONObject("itemCodeList");
						BaseLogger.log("3", null, null, "result jsonItemCodes[" + jsonItemCodes + "]");
						extractedData.put("itemCodeList", jsonItemCodes);

						if ((procMethods.length > 3) && ("IL".equalsIgnoreCase(procMethods[3]))) {
							ItemLookUp itemLookup = new ItemLookUp();
							extractedData = itemLookup.itemCodeLookUp(extractedData, procMethods, userInfo);
							procTrailObj.put("IL", docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
							if ("UC".equalsIgnoreCase(procMethods[procMethods.length - 1])) {
								procTrailObj.put("UC", docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
							}
						}
					} else if (procMethods.length > 2 && "ADR".equalsIgnoreCase(procMethods[2])) {// RASA AI
						RasaAIEngine aiEngine = new RasaAIEngine();
						currentProcessMtd = "ADR";
						result = aiEngine.getItemCodeList(dataJsonStr, userInfo);
						currentReqParamTrail =  aiEngine.getProcTrailObj().optString("REQUEST_PARAM");
						JSONObject jsonItemCodes = new JSONObject(result);
						procTrailObj.put("ADR", aiEngine.getProcTrailObj());
						BaseLogger.log("3", null, null, " rasa result jsonItemCodes[" + jsonItemCodes + "]");
						extractedData.put("itemCodeList", jsonItemCodes);

						if ((procMethods.length > 3) && ("IL".equalsIgnoreCase(procMethods[3]))) {
							ItemLookUp itemLookup = new ItemLookUp();
							extractedData = itemLookup.itemCodeLookUp(extractedData, procMethods, userInfo);
							procTrailObj.put("IL", docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
							if ("UC".equalsIgnoreCase(procMethods[procMethods.length - 1])) {
								procTrailObj.put("UC", docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
							}
						}
					}
					// Reached even when index 2 names no engine, so "C" means extraction
					// succeeded, not that item codes were found.
					setProcStatus("C");
				} else {
					// When mandatory fields are missing, a recognised template still updates the
					// entity and AI settings in the config. No second request is made; the
					// settings only reach the caller through the final block.
					if(extractedData.has("EXTRACT_TEMPLATE_DATA")) {
						 String templateData = extractedData.optString("EXTRACT_TEMPLATE_DATA");
						 if ((!"false".equalsIgnoreCase(templateData)) && (!"".equalsIgnoreCase(templateData))) {
							 JSONObject templateObj = new JSONObject(templateData);
							 String isTempExtracted = templateObj.optString("isTemplateExtracted");
							 if ("true".equalsIgnoreCase(isTempExtracted)) {
								 String exEntCode = templateObj.optString("ent_code");
								 String exEntType = templateObj.optString("ent_type");
								 String exEntName = templateObj.optString("ent_name");
								 JSONObject exdocTypeProcObj = docTypeProcDAO.getDocTypeProcParams(userInfo,docType, exEntType, exEntCode, fileType.toUpperCase());
								 docTypeProcObj.put("ent_type", exEntType);
								 docTypeProcObj.put("ent_code", exEntCode);
								 docTypeProcObj.put("ent_name", exEntName);
								 docTypeProcObj.put("proc_mtd", exdocTypeProcObj.optString("proc_mtd"));
								 docTypeProcObj.put("ai_proc_templ", exdocTypeProcObj.optString("ai_proc_templ"));
								 if(!exdocTypeProcObj.optString("ai_proc_variables").isEmpty()){
									 String aiProcVariables = exdocTypeProcObj.optString("ai_proc_variables");
									 JSONObject aiProcVariablesObj = new JSONObject(aiProcVariables);
									 JSONArray aiProcVariableArr = aiProcVariablesObj.optJSONArray("Details");
									 
									 for(int i=0;i<aiProcVariableArr.length();i++) {
										 JSONObject variableObj = aiProcVariableArr.optJSONObject(i);
										 if(templateObj.has(variableObj.optString("name"))) {
											 String value = templateObj.optString(variableObj.optString("name"));
											 variableObj.put("defaultValue", value); 
										 }
									}
									 docTypeProcObj.put("ai_proc_variables", aiProcVariablesObj);
								 }
							 }
						 }
					}
					extractedData = null;
				}
			} else {
				// A non-1 status stores the full raw reply as the first step's error entry.
				procTrailObj.put(procMethods[0],
						docProcTrail.setProcTrailJSON(procApiName, "", currentReqParamTrail, result));
				setProcStatus("E");
				BaseLogger.log("3", null, "InvoiceReader.readInvoice()",
						"Error occurred while extracting data [" + jsonObject.get("error") + "]");
			}
		} catch (Exception ex) {
			// The nested try makes sure a failure while writing the trail still leaves the status
			// set to "E".
			try {
				procTrailObj.put(currentProcessMtd, docProcTrail.setProcTrailJSON(procApiName, "", currentReqParamTrail,
						genericUtility.writePrintStacktrace(ex)));
			} catch (Exception e) {
			}
			setProcStatus("E");
			BaseLogger.log("0", null, "InvoiceReader.readInvoice()", "Exception in readInvoice : " + ex);
		}	   
		try {
			if (docTypeProcObj != null) {
				// It is null when mandatory data was missing. An empty object takes
				// its place so the caller still gets the doc and entity keys.
				if (extractedData == null) {
					extractedData = new JSONObject();
				}
				// These keys replace any of the same name in the extracted data with config
				// values; after a template match they describe the matched entity.
				extractedData.put("doc_type", E12GenericUtility.checkNull(docTypeProcObj.optString("doc_type")));
				extractedData.put("ent_type", E12GenericUtility.checkNull(docTypeProcObj.optString("ent_type")));
				extractedData.put("ent_code", E12GenericUtility.checkNull(docTypeProcObj.optString("ent_code")));
				extractedData.put("ent_name", E12GenericUtility.checkNull(docTypeProcObj.optString("ent_name")));
				extractedData.put("file_type", E12GenericUtility.checkNull(docTypeProcObj.optString("file_type")));
				extractedData.put("proc_mtd", E12GenericUtility.checkNull(docTypeProcObj.optString("proc_mtd")));
				extractedData.put("ai_proc_templ",
						E12GenericUtility.checkNull(docTypeProcObj.optString("ai_proc_templ")));
				extractedData.put("ai_proc_variables",
						E12GenericUtility.checkNull(docTypeProcObj.optString("ai_proc_variables")));
			}
			// An exception while stamping the keys makes the result "", though the trail is still
			// stored below.
			extData = String.valueOf(extractedData);
		} catch (Exception e) {
			extData = "";
			BaseLogger.log("0", null, "InvoiceReader.readInvoice()", "catch block : [" + e.getMessage() + "]");
		}
		// Stored only on paths that reach this point, for callers to read after the call.
		setDocProcTrailData(procTrailObj.toString());
		BaseLogger.log("3", null, "InvoiceReader.readInvoice()", "Extracted data : [" + extData + "]");
		return extData;
	}
	
	public String getDataExtractorServiceURL() {
		String dataExtractorServiceURL = null;
		Map<String, Map<String, String>> pythonServicesMap = CommonConstants.EXTRACTION_PYTHON_SERVICES;
		
		BaseLogger.log("3", null, null,  new StringBuilder("InvoiceReader readInvoice() getDataExtractorServiceURL pythonServicesMap::").append(pythonServicesMap).toString());
		
		if (pythonServicesMap != null) {
			Map<String, String> proteusSenseServiceDetails = pythonServicesMap.get("DATA_EXTRACTOR");
			String protocol = proteusSenseServiceDetails.get("PROTOCOL");
			String host = proteusSenseServiceDetails.get("HOST");
			String port = E12GenericUtility.checkNull(proteusSenseServiceDetails.get("PORT"));
			String path = proteusSenseServiceDetails.get("ENDPOINT");
			dataExtractorServiceURL = String.format("%s://%s%s/%s", protocol, host, port, path);
		}
		return dataExtractorServiceURL;
		
	}

}
