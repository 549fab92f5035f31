package valrorel.eft.common;

/**
 * Stand-in for the EFT host's utilities: a small working replacement with the members the core calls.
 */
public class Utils {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Replaces every character but the last n with the mask; null stays null.
	 */
	public static String maskString(String value, char mask, int n) {
		if (value == null) {
			return null;
		}
		StringBuilder masked = new StringBuilder(value);
		for (int i = 0; i < value.length() - n; i++) {
			masked.setCharAt(i, mask);
		}
		return masked.toString();
	}
}
