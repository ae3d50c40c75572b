package ibase.utility;

/**
 * Writes one log line per call to System.err.
 */
public class BaseLogger {

	public static void log(String level, UserInfoBean userInfo, String source, String message) {
		System.err.println(new StringBuilder("[").append(level).append("] ").append(source == null ? "" : source + " ")
				.append(message).toString());
	}
}
