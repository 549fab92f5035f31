package valrorel.eft.interfaces;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import valrorel.eft.common.log.EPSLogger;

/**
 * Stand-in for the EFT host's API: settings loaded from a properties file. A file that cannot be
 * read is logged and leaves the settings empty, so the callers' defaults apply.
 */
public class EPSFileProperties extends EPSProperties {

	private static final EPSLogger log = EPSLogger.getEPSLogger(EPSFileProperties.class);

	/** Loads the file from the working directory. */
	public EPSFileProperties(String filename) {
		try (InputStream in = new FileInputStream(filename)) {
			load(in);
		} catch (IOException e) {
			log.warn("cannot read " + filename + " (" + e.getMessage() + ") - defaults apply");
		}
	}

	public EPSFileProperties(URL url) {
		try (InputStream in = url.openStream()) {
			load(in);
		} catch (IOException e) {
			log.warn("cannot read " + url + " (" + e.getMessage() + ") - defaults apply");
		}
	}

	/** The default when the key is absent or its value is no number. */
	public int getInteger(String name, int defaultValue) {
		String value = getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			log.warn(name + "=" + value + " is no number - using " + defaultValue);
			return defaultValue;
		}
	}

	/** The default when the key is absent. */
	public boolean getBoolean(String name, boolean defaultValue) {
		String value = getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
