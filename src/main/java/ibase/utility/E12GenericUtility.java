/*
 * Static helpers send a file as a multipart POST, or any GET or POST, through HttpURLConnection
 * and return the whole response body as bytes. Instance helpers turn plain comma-separated text
 * into {"lines":[...]} and render an exception's stack trace as text. Each HTTP call opens its own
 * connection and reads the response only after the request body has been written and its stream
 * closed.
 */
package ibase.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP requests and small text helpers shared by the ERP's classes.
 */
public class E12GenericUtility {

	/**
	 * Posts the file as multipart/form-data in one part named "file" and returns the response body.
	 */
	public static byte[] makeMultipartRequest(String url, File file) throws IOException {
		// The receiver splits parts at this boundary, so it must not occur inside the file's
		// bytes.
		String boundary = "----InvoiceReader" + System.currentTimeMillis();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = con.getOutputStream()) {
			out.write(new StringBuilder("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName())
					.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").toString()
					.getBytes(StandardCharsets.UTF_8));
			out.write(Files.readAllBytes(file.toPath()));
			// The delimiter followed by two dashes closes the body and tells the receiver no part
			// follows.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// For an error status (400 and above) getInputStream throws an IOException, so in both
		// request helpers a failed call reaches the caller as an exception, not as a body.
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Posts postData, or sends a GET when it is null, and returns the response body. A timeout of
	 * 0 waits without limit.
	 */
	public static byte[] makeRequest(String url, InputStream postData, int timeout, Map<String, String> headers,
			String contentType) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				con.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (postData != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			if (contentType != null) {
				con.setRequestProperty("Content-Type", contentType);
			}
			try (OutputStream out = con.getOutputStream()) {
				postData.transferTo(out);
			}
		}
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}

	public static String checkNull(String input) {
		return input == null ? "" : input.trim();
	}

	/**
	 * The first row names the columns; every later row becomes one object in "lines".
	 */
	public JSONObject convertCSVToJSON(String csv, UserInfoBean userInfo) {
		JSONArray lines = new JSONArray();
		// Null input becomes "", which splits into one empty header row and no data rows, giving
		// {"lines":[]}.
		String[] rows = checkNull(csv).split("\\r?\\n");
		String[] columns = rows[0].split(",");
		for (int i = 1; i < rows.length; i++) {
			if (rows[i].trim().isEmpty()) {
				continue;
			}
			// The -1 limit keeps trailing empty fields; the loop below stops at the shorter of
			// header and row, so with header "descr,qty,rate" the row "Oak plank,4" gives
			// {"descr":"Oak plank","qty":"4"} and an extra fourth value would be dropped.
			String[] values = rows[i].split(",", -1);
			JSONObject line = new JSONObject();
			for (int j = 0; j < columns.length && j < values.length; j++) {
				line.put(columns[j].trim(), values[j].trim());
			}
			lines.put(line);
		}
		return new JSONObject().put("lines", lines);
	}

	public String writePrintStacktrace(Exception ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}
