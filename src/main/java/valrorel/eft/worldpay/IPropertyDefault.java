package valrorel.eft.worldpay;

import java.io.File;

/**
 * Default values for the properties used to configure the Payport.
 */
public interface IPropertyDefault {

	/** Folder name defaulted if not configured via the property sheet. */
	final public static String DEFAULT_YESEFT_FOLDER = File.separator + "YESEFT";

	/** Default port number on which this comms adaptor listens for requests. */
	final public static int DEFAULT_REQUEST_PORT = 10000;

	/** Default port number for receipt data. */
	final public static int DEFAULT_RECEIPT_PORT = 20000;

	/** Default port number for status messages. */
	final public static int DEFAULT_MESSAGE_PORT = 8000;

	/** Specifies whether the range lookup of card numbers is to be performed. */
	final public static boolean DEFAULT_PERFORM_CARD_RANGE_LOOKUP = false;

	/** Specifies whether the customer receipt is to be embedded within the merchant receipt. */
	final public static boolean DEFAULT_EMBED_CUSTOMER_RECEIPT = false;

	/**
	 * Specifies whether the merchant receipt is to be suppressed within the normal response (additional response data) and
	 * sent only as a receipt.
	 */
	final public static boolean DEFAULT_SUPPRESS_MERCHANT_RECEIPT = false;

	/** Specifies whether the merchant receipt is to be stored for later use. */
	final public static boolean DEFAULT_STORE_MERCHANT_RECEIPT = false;

	/** Default language, as a locale string. */
	final public static String DEFAULT_LANGUAGE = "en_GB";

	/** Signature prompt to REPRINT the customer receipt. */
	final public static String DEFAULT_SIGNATURE_REPRINT_PROMPT = null;

	/** The text displayed along with the MID. */
	final public static String DEFAULT_MID_TEXT = "MID: ";

	/** The text displayed along with the contact number. */
	final public static String DEFAULT_TEL_TEXT = "Tel: ";

	/** The prompt used when asking for authcode entry - this is configurable. */
	final public static String DEFAULT_AUTH_PROMPT = "Enter Auth Code (or blank to cancel)";

	/**
	 * Maximum number of characters for the authorisation code.
	 * 
	 * @see #DEFAULT_AUTH_PROMPT
	 */
	final public static int DEFAULT_MAX_AUTH_CODE_LENGTH = 9;

	/** Disable the prompt for cashback value. */
	final public static boolean DEFAULT_DISABLE_CASHBACK_PROMPT = false;

	/** Default cashback prompt. */
	final public static String DEFAULT_CASHBACK_PROMPT = "Cashback required?";

	/** Default text to put up as a prompt when cashback is accepted by the user. */
	final public static String DEFAULT_CASHBACK_AMOUNT_PROMPT = "Please enter cashback amount";

	/** Default min cashback value. */
	final public static String DEFAULT_MIN_CASHBACK = null;

	/** Default max cashback value. */
	final public static String DEFAULT_MAX_CASHBACK = null;

	/**
	 * Maximum number of characters for the cashback amount.
	 * 
	 * @see #DEFAULT_CASHBACK_AMOUNT_PROMPT
	 */
	final public static int DEFAULT_MAX_CASHBACK_LENGTH = 5;

	/** The prompt used when asking for cnp confirmation - this is configurable. */
	final public static String DEFAULT_CNP_PROMPT = "CNP confirmation";

	/** Allow the use of tokens in place of card details for subsequent transactions. */
	final public static boolean DEFAULT_ALLOW_TOKENS = true;

	/** Enables the use of the test mode. */
	final public static boolean DEFAULT_TEST_MODE = false;

	/** The time to wait for the end of a transaction. */
	final public static int DEFAULT_RESPONSE_TIMEOUT = 0;

	/** Print X reports when requested. */
	final public static boolean DEFAULT_PRINT_X_REPORT = false;

	/** Print Z reports when requested. */
	final public static boolean DEFAULT_PRINT_Z_REPORT = false;

	/**
	 * The trailing newline puts the report body on the line after the title.
	 */
	final public static String DEFAULT_X_REPORT_TITLE = "** EFT X REPORT **\n";

	/**
	 * Ends in a newline for the same reason as the X report title.
	 */
	final public static String DEFAULT_Z_REPORT_TITLE = "** EFT Z REPORT **\n";

	/** Enable this to print the message which prompts the user to hand back the PIN Pad for signature. */
	final public static boolean DEFAULT_NOTIFY_SIGNATURE_PRINT = true;

	/**
	 * Unicode escape for the pound sign. The escape keeps the value independent of the source file
	 * encoding.
	 */
	final public static String DEFAULT_CURRENCY_SYMBOL = "\u00A3";

	/** Default text to put up as a prompt when entering the first line of the address. */
	final public static String DEFAULT_ADDRESS_PROMPT = "Please enter first address line";

	/** Default text to put up as a prompt when entering the postcode. */
	final public static String DEFAULT_POSTCODE_PROMPT = "Please enter postcode";

	/** Enables input of alphanumeric characters for the address. */
	final public static boolean DEFAULT_ALPHANUMERIC_ADDRESS = true;

	/** Whether the PED connection is to be checked. */
	final public static boolean DEFAULT_CHECK_PED_CONNECTION = false;

	/**
	 * Message for a disconnected PED. It pairs with DEFAULT_CHECK_PED_CONNECTION, which is false
	 * by default.
	 */
	final public static String DEFAULT_PED_DISCONNECTED_MESSAGE = "Pinpad unavailable";

	/**
	 * Default for the property named by IPropertyName.USE_CARD_ISSUER_CODE. It is false, so the
	 * card issuer code is not used unless configured.
	 */
	final public static boolean DEFAULT_USE_CARD_ISSUER_CODE = false;

} // end IPropertyDefault interface
