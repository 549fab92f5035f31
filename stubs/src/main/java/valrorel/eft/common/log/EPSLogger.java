package valrorel.eft.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the EFT host's logger: a small working replacement that hands each message on to
 * java.util.logging (debug at FINE).
 */
public class EPSLogger {

	private final Logger logger;

	private EPSLogger(Logger logger) {
		this.logger = logger;
	}

	public static EPSLogger getEPSLogger(Class<?> clazz) {
		return new EPSLogger(Logger.getLogger(clazz.getName()));
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warning(message);
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(String message, Throwable thrown) {
		logger.log(Level.SEVERE, message, thrown);
	}

	public void error(Throwable thrown) {
		logger.log(Level.SEVERE, String.valueOf(thrown), thrown);
	}
}
