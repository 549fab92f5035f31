package valrorel.eft.worldpay;

import valrorel.eft.common.log.EPSLogger;

/**
 * Encapsulates the logging and prefixes the Payport log messages with a unique log prefix.
 */
public class CoreLogger {

	/** The prefix for the log message. */
	private String title;

	/** The actual logger. */
	private EPSLogger log;

	/**
	 * Creates a new instance with the title (prefix) and encapsulates the wrapped logger with the specified class.
	 * 
	 * @param clazz the class
	 * @param prefix unique prefix for the log messages
	 */
	public CoreLogger(Class clazz, String prefix) {
		// With the prefix "WorldPayCore", every message starts "WorldPayCore: ".
		title = prefix + ": ";
		log = EPSLogger.getEPSLogger(clazz);
	}

	/**
	 * Logs an info message.
	 * 
	 * @param message the message to log
	 */
	public void info(String message) {
		log.info(title + message);
	}

	/**
	 * Logs a warning message.
	 * 
	 * @param message the message to log
	 */
	public void warn(String message) {
		log.warn(title + message);
	}

	/**
	 * Logs a debug message.
	 * 
	 * @param message the message to log
	 */
	public void debug(String message) {
		log.debug(title + message);
	}

	/**
	 * Logs an error message only.
	 * 
	 * @param message the message to log
	 */
	public void error(String message) {
		log.error(title + message);
	}

	/**
	 * Logs the message and exception trace.
	 * 
	 * @param message the message to log
	 * @param e the exception to trace
	 */
	public void error(String message, Exception e) {
		// A null exception falls back to the message-only overload.
		if (e != null) {
			log.error(title + message, e);
		} else {
			error(message);
		}
	}

	/**
	 * Logs the exception message and trace.
	 * 
	 * @param e the exception to log the message and stack trace
	 */
	public void error(Exception e) {
		// This overload logs without the title prefix.
		log.error(e);
	}
} // end CoreLogger class
