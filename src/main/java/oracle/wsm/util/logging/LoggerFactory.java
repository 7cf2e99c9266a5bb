package oracle.wsm.util.logging;

import java.util.logging.Logger;

/**
 * Creates the debug loggers of the WSM classes.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	/**
	 * Returns a debug logger over the <code>java.util.logging</code> logger named after the given class.
	 */
	public static DebugLogger getDebugLogger(Class<?> type) {
		return new DebugLogger(Logger.getLogger(type.getName()), type.getName());
	}

}
