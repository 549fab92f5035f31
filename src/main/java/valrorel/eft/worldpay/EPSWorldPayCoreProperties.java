package valrorel.eft.worldpay;

import java.math.BigDecimal;
import java.net.URL;

import valrorel.eft.interfaces.EPSFileProperties;

/**
 * Property file reader that extends the {@link EPSFileProperties base} implementation with {@link BigDecimal}
 * lookups.
 */
public class EPSWorldPayCoreProperties extends EPSFileProperties {
	/** Standard logger class. */
	private static final CoreLogger log = new CoreLogger(EPSWorldPayCoreProperties.class, Main.CORE_NAME);

	/**
	 * Creates a new instance with the property file name.
	 * 
	 * @param filename property file name
	 */
	public EPSWorldPayCoreProperties(String filename) {
		super(filename);
	}

	/**
	 * Creates a new instance with the specified URL.
	 * 
	 * @param url URL
	 */
	public EPSWorldPayCoreProperties(URL url) {
		super(url);
	}

	/**
	 * Looks for a {@link BigDecimal} with the given name in the property sheet.
	 * 
	 * @param name name to look up
	 * @param defaultValue default value if name not found
	 * @return the amount as a {@link BigDecimal}, or null if missing or not a number
	 */
	public BigDecimal getBigDecimal(String name, String defaultValue) {
		BigDecimal result = null;
		// The default is parsed like a configured value, so a non-numeric default also yields
		// null.
		String number = getProperty(name, defaultValue);
		if (number != null) {
			try {
				// "12.50" gives 12.50 with scale 2; the scale of the text is kept.
				result = new BigDecimal(number);
			} catch (NumberFormatException ex) {
				// Logged and left null rather than thrown to the caller.
				log.error("Could not convert " + number + " to BigDecimal", ex);
			}
		}
		return result;
	}

} // end EPSWorldPayCoreProperties class
