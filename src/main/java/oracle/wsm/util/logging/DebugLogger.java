package oracle.wsm.util.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traces the entry and exit points of one class, and the calls it delegates, over <code>java.util.logging</code>.
 */
public class DebugLogger {

	private final Logger logger;

	private final String className;

	DebugLogger(Logger logger, String className) {
		this.logger = logger;
		this.className = className;
	}

	/**
	 * Logs the entry into a method with its parameters (FINER).
	 */
	public void entering(String method, Object... params) {
		logger.entering(className, method, params);
	}

	/**
	 * Logs the exit from a method with its result (FINER), and hands the result back.
	 */
	public <T> T exiting(String method, T result) {
		logger.exiting(className, method, result);
		return result;
	}

	/**
	 * Logs a message with the throwable that caused it (FINE).
	 */
	public void fine(Throwable thrown, String message) {
		logger.logp(Level.FINE, className, null, message, thrown);
	}

	/**
	 * Returns a new logger for one delegated call.
	 */
	public CallLogger getCallLogger() {
		return new CallLogger();
	}

	/**
	 * Logs one delegated call: its arguments when it starts, its result and duration when it finishes (FINEST).
	 */
	public class CallLogger {

		private long started;

		/**
		 * Logs the start of a call and notes its time.
		 */
		public void start(Object target, String method, Object... params) {
			started = System.nanoTime();
			logger.logp(Level.FINEST, className, method, "Calling {0}.{1}{2}", new Object[] { target, method, Arrays.toString(params) });
		}

		/**
		 * Logs the result of a call and the time it took.
		 */
		public void finish(Object result, Object target, String method) {
			long micros = (System.nanoTime() - started) / 1000L;
			logger.logp(Level.FINEST, className, method, "Called {0}.{1} = {2} in {3} us", new Object[] { target, method, result, Long.valueOf(micros) });
		}

	}

}
