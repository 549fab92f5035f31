package valrorel.eft.worldpay;

/** Property names used with the {@link valrorel.eft.interfaces.EPSFileProperties} implementation. */
public interface IPropertyName {

    /** The folder name used to support the WorldPayCore package/system. */
    final public static String YESEFT_FOLDER = "yeseft.folder";

    /** The port number on which this WorldPayCore Comms adaptor listens for requests. */
    final public static String REQUEST_PORT = "request.port";

    /** The port number for receipt data. */
    final public static String RECEIPT_PORT = "receipt.port";

    /** The port number for intermediate status data. */
    final public static String MESSAGE_PORT = "message.port";

    /** Specifies whether the range lookup of card numbers is to be performed. */
    final public static String PERFORM_CARD_RANGE_LOOKUP = "perform.card.range.lookup";

    /** Specifies whether the customer receipt is to be embedded within the merchant receipt. */
    final public static String EMBED_CUSTOMER_RECEIPT = "embed.customer.receipt";

    /**
     * Specifies whether the merchant receipt is to be suppressed within the normal response (additional response data) and sent only as a
     * receipt.
     */
    final public static String SUPPRESS_MERCHANT_RECEIPT = "suppress.merchant.receipt";

    /** Specifies whether the merchant receipt is to be stored for later use. */
    final public static String STORE_MERCHANT_RECEIPT = "store.merchant.receipt";

    /** The language, as a locale string. */
    final public static String LANGUAGE = "language";

    /** Signature prompt to REPRINT the customer receipt. */
    final public static String SIGNATURE_REPRINT_PROMPT = "signature.reprint.prompt";

    /** The text displayed along with the MID. */
    final public static String MID_TEXT = "mid.text";

    /** The text displayed along with the contact number. */
    final public static String TEL_TEXT = "tel.text";

    /** The prompt used when asking for authcode entry - this is configurable. */
    final public static String AUTH_PROMPT = "auth.prompt";

    /**
     * Maximum number of characters for the authorisation code.
     * 
     * @see #AUTH_PROMPT
     */
    final public static String MAX_AUTH_CODE_LENGTH = "max.auth.code.length";

    /** Disables the prompt for cashback value. */
    final public static String DISABLE_CASHBACK_PROMPT = "disable.cashback.prompt";

    /** The text used to prompt the user for cashback. */
    final public static String CASHBACK_PROMPT = "cashback.prompt";

    /** The text to put up as a prompt when cashback is accepted by the user. */
    final public static String CASHBACK_AMOUNT_PROMPT = "cashback.amount.prompt";

    /** The minimum allowed cash back amount. */
    final public static String MIN_CASHBACK = "min.cashback";

    /** The maximum allowed cash back amount. */
    final public static String MAX_CASHBACK = "max.cashback";

    /**
     * Maximum number of characters for the cashback amount.
     * 
     * @see #CASHBACK_AMOUNT_PROMPT
     */
    final public static String MAX_CASHBACK_LENGTH = "max.cashback.length";

    /** The prompt used when asking for cnp confirmation - this is configurable. */
    final public static String CNP_PROMPT = "cnp.prompt";

    /** Allow the use of tokens in place of card details for subsequent transactions. */
    final public static String ALLOW_TOKENS = "allow.tokens";

    /** Enables the use of the test mode. */
    final public static String TEST_MODE = "test.mode";

    /** The time to wait for the end of a transaction. */
    public static final String RESPONSE_TIMEOUT = "response.timeout";

    /** Print X reports when requested. */
    final public static String PRINT_X_REPORT = "print.x.report";

    /** Print Z reports when requested. */
    final public static String PRINT_Z_REPORT = "print.z.report";

    /** The title to print for an X report. */
    final public static String X_REPORT_TITLE = "x.report.title";

    /** The title to print for an Z report. */
    final public static String Z_REPORT_TITLE = "z.report.title";

    /** Enable this to print the message which prompts the user to hand back the PED for signature. */
    final public static String NOTIFY_SIGNATURE_PRINT = "notify.signature.print";

    /** Currency symbol to be displayed. */
    final public static String CURRENCY_SYMBOL = "currency.symbol";

    /** Enter the text to put up as a prompt for the first line of the address. */
    final public static String ADDRESS_PROMPT = "address.prompt";

    /** Enter the text to put up as a prompt for the postcode. */
    final public static String POSTCODE_PROMPT = "postcode.prompt";

    /** Enables input of alphanumeric characters for the first line of address. */
    final public static String ALPHANUMERIC_ADDRESS = "alphanumeric.address";

    /** Whether the PED connection is to be checked. */
    final public static String CHECK_PED_CONNECTION = "check.ped.connection";

    /** The message shown when the PED is disconnected. */
    final public static String PED_DISCONNECTED_MESSAGE = "ped.disconnected.message";

    /**
     * Keys are matched exactly as written against the property file, so renaming one stops
     * existing files from setting it. The default is DEFAULT_USE_CARD_ISSUER_CODE, which is false.
     */
    final public static String USE_CARD_ISSUER_CODE = "use.card.issuer.code";

} // end IPropertyName interface
