/*
 * Loads invoice-reader.properties from the classpath root once, when the class is first used, into
 * static fields that other classes read. AI_ENGINE and JDBC_URL hold the keys of those names, and
 * every dotted key is also grouped by its prefix; an IOException while loading is rethrown as
 * ExceptionInInitializerError.
 */
package ibase.utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings read once from invoice-reader.properties on the classpath. A key "SERVICE.NAME" goes into
 * EXTRACTION_PYTHON_SERVICES under SERVICE.
 */
public class CommonConstants {

	public static Map<String, Map<String, String>> EXTRACTION_PYTHON_SERVICES = new HashMap<>();
	public static String AI_ENGINE;
	public static String JDBC_URL;

	static {
		Properties props = new Properties();
		try (InputStream in = CommonConstants.class.getResourceAsStream("/invoice-reader.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		for (String key : props.stringPropertyNames()) {
			// Only the first dot splits, so "extract.url.path" is stored as service "extract", key
			// "url.path"; keys without a dot or starting with one stay out of the map.
			int dot = key.indexOf('.');
			if (dot > 0) {
				String service = key.substring(0, dot);
				if (!EXTRACTION_PYTHON_SERVICES.containsKey(service)) {
					EXTRACTION_PYTHON_SERVICES.put(service, new HashMap<String, String>());
				}
				EXTRACTION_PYTHON_SERVICES.get(service).put(key.substring(dot + 1), props.getProperty(key));
			}
		}
		AI_ENGINE = props.getProperty("AI_ENGINE");
		JDBC_URL = props.getProperty("JDBC_URL");
	}

	public static String getBIHOME() {
		return System.getenv("BIHOME");
	}
}
