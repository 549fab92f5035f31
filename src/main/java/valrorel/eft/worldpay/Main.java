package valrorel.eft.worldpay;

/**
 * Main class for {@link WorldPayCore}.
 */
public class Main {

	/** The name of the core. */
	public static final String CORE_NAME = "WorldPayCore";

	/** The core description: name and build version. */
	public static final String DESCRIPTION = CORE_NAME + " " + Version.BUILD_VERSION;

	/**
	 * Prints the usage for the core.
	 */
	public static void printUsage() {
		System.out.println();
		System.out.println("Usage: " + CORE_NAME);
		System.out.println();
		System.out.println("-v\tDisplay the version obtained from the manifest file and exits.");
		System.out.println();
	}

	/**
	 * Prints the description for -v, otherwise the usage.
	 * 
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		try {
			// Only a single two-character option starting with '-' is accepted. No arguments,
			// "-verbose" or "v" all print the usage.
			if (args.length == 0 || args[0].length() != 2 || '-' != args[0].charAt(0)) {
				printUsage();
				return;
			}
			// Lowercased, so "-V" also prints the description.
			switch (args[0].toLowerCase().charAt(1)) {
			case 'v':
				System.out.println(DESCRIPTION);
				break;
			default:
				printUsage();
			}
		} catch (Exception e) {
			// Errors are printed and main returns normally.
			e.printStackTrace();
		}
	}
}
