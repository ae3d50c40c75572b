/*
 * Serves four JSON endpoints on one JDK HttpServer at localhost:8086, reloading item and supplier
 * rows from stubs/catalogue.txt at each start. The extractor splits leading "key: value" lines
 * from a CSV block, and the vector, Wit and Rasa endpoints match text to the catalogue item
 * sharing the most words.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the outside services that the invoice reader calls, on one JDK HttpServer at
 * localhost:8086: the data extractor, the vector look-up, and the Wit and Rasa NLU engines. Each
 * answers from its input and the small catalogue of items and suppliers in stubs/catalogue.txt.
 */
public class StandInServer {

	public static final int PORT = 8086;
	private static final Pattern FIELD = Pattern.compile("([A-Za-z_ ]+):\\s*(.*)");
	private static final List<String[]> ITEMS = new ArrayList<>();
	private static final List<String[]> SUPPLIERS = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stand-ins listening on http://localhost:" + PORT);
	}

	public static HttpServer start() throws IOException {
		ITEMS.clear();
		SUPPLIERS.clear();
		for (String row : Files.readAllLines(Paths.get("stubs", "catalogue.txt"))) {
			String[] cols = row.split(",");
			if (cols.length == 3) {
				("item".equals(cols[0]) ? ITEMS : SUPPLIERS).add(new String[] { cols[1], cols[2] });
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/proteusservices/dataExtractor/extract", StandInServer::extract);
		server.createContext("/proteusservices/OpenAI_PineConeVector/lookUpData", StandInServer::vectorLookUp);
		server.createContext("/message", StandInServer::witMessage);
		server.createContext("/model/parse", StandInServer::rasaParse);
		server.start();
		return server;
	}

	/**
	 * Data extractor: reads the uploaded file, or OCR_DATA of jsonData when IS_OCR_EXIST is
	 * "true"; leading "key: value" lines are fields, the lines after them the layout CSV.
	 */
	static void extract(HttpExchange ex) throws IOException {
		String jsonData = queryParam(ex, "jsonData");
		JSONObject params = new JSONObject(jsonData == null ? "{}" : jsonData);
		String text = "true".equals(params.optString("IS_OCR_EXIST")) ? params.optString("OCR_DATA") : uploadedFile(ex);
		if (text.trim().isEmpty()) {
			send(ex, 200, new JSONObject().put("status", 0).put("error", "No text found in the document"));
			return;
		}
		JSONObject result = new JSONObject().put("OCR_DATA", text);
		JSONObject fields = new JSONObject();
		String[] rows = text.trim().split("\\r?\\n");
		int row = 0;
		for (Matcher m; row < rows.length && (m = FIELD.matcher(rows[row].trim())).matches(); row++) {
			fields.put(m.group(1).trim(), m.group(2).trim());
			result.put(m.group(1).trim(), m.group(2).trim());
		}
		StringBuilder csv = new StringBuilder();
		int csvRows = 0;
		for (; row < rows.length; row++) {
			if (!rows[row].trim().isEmpty()) {
				csv.append(rows[row].trim()).append("\n");
				csvRows++;
			}
		}
		result.put("EXTRACT_LAYOUT_DATA", csv.toString());
		result.put("isMandatoryExtracted", String.valueOf(csvRows > 1));
		result.put("EXTRACT_TEMPLATE_DATA", "false");
		for (String[] supplier : SUPPLIERS) {
			if (text.contains(supplier[1])) {
				fields.put("isTemplateExtracted", "true").put("ent_type", "S").put("ent_code", supplier[0])
						.put("ent_name", supplier[1]);
				result.put("EXTRACT_TEMPLATE_DATA", fields.toString());
				break;
			}
		}
		send(ex, 200, new JSONObject().put("status", 1).put("result", result));
	}

	/**
	 * Vector look-up: body "jsonData=<json>"; answers {descr: item_code} for each queryList entry
	 * that shares a word with a catalogue item.
	 */
	static void vectorLookUp(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONArray queryList = new JSONObject(body.substring(body.indexOf('=') + 1)).getJSONArray("queryList");
		JSONObject answer = new JSONObject();
		for (int i = 0; i < queryList.length(); i++) {
			JSONObject match = closestItem(queryList.getString(i));
			if (match != null) {
				answer.put(queryList.getString(i), match.getString("name"));
			}
		}
		send(ex, 200, answer);
	}

	static void witMessage(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) {
			send(ex, 401, new JSONObject().put("error", "Bad auth, check token"));
			return;
		}
		String text = queryParam(ex, "q");
		JSONObject match = closestItem(text);
		JSONArray intents = new JSONArray();
		if (match != null) {
			// Wit's own intents also carry an id beside name and confidence; these have only name
			// and confidence.
			intents.put(match);
		}
		send(ex, 200, new JSONObject().put("text", text).put("intents", intents).put("entities", new JSONObject()));
	}

	static void rasaParse(HttpExchange ex) throws IOException {
		String text = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				.getString("text");
		JSONObject match = closestItem(text);
		// Rasa's own reply also carries intent_ranking, which this one leaves out.
		send(ex, 200, new JSONObject().put("text", text).put("intent", match == null ? new JSONObject() : match)
				.put("entities", new JSONArray()));
	}

	/**
	 * The catalogue item sharing most words with the text, as {"name": code, "confidence"}; null
	 * when none shares a word.
	 */
	static JSONObject closestItem(String text) {
		List<String> words = List.of(text.toLowerCase().split("\\W+"));
		JSONObject best = null;
		int bestShared = 0;
		for (String[] item : ITEMS) {
			String[] itemWords = item[1].toLowerCase().split("\\W+");
			int shared = 0;
			for (String word : itemWords) {
				if (!word.isEmpty() && words.contains(word)) {
					shared++;
				}
			}
			if (shared > bestShared) {
				bestShared = shared;
				best = new JSONObject().put("name", item[0]).put("confidence", (double) shared / itemWords.length);
			}
		}
		return best;
	}

	static String uploadedFile(HttpExchange ex) throws IOException {
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"file\"")) + 4;
		String content = body.substring(start, body.indexOf(boundary, start));
		return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	static String queryParam(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
