/*
 * Integer tags that name the fields of a request. The constants are declared out of numeric order,
 * and some numbers, such as 20 to 23 and 26 to 28, have no request field here.
 */
package valrorel.eft.worldpay;

public interface IRequest {

    // Field tags of a request to WorldPayCore
    public static final int TRANSACTION_REFERENCE = 1;
    public static final int TRANSACTION_TYPE = 2;
    public static final int TRANSACTION_AMOUNT = 3;
    // Credit card details tags
    public static final int PAN = 5;
    public static final int CARD_EXPIRY_DATE = 6;
    public static final int CARD_VERIFICATION_VALUE = 7;
    public static final int ADDRESS = 8;
    public static final int POST_CODE = 9;
    public static final int START_DATE = 10;
    public static final int ISSUE_NUMBER = 11;
    public static final int CNP_INDICATOR = 12;
    public static final int REQUEST_REFERENCE = 13;
    public static final int SURCHARGE_AMOUNT = 15;
    public static final int RETRIEVAL_REFERENCE_NUMBER = 16;
    public static final int TRANSACTION_TYPE_TO_VOID = 17;
    public static final int KEYED_TRANSACTION_INDICATOR = 18;
    public static final int MERCHANT_SUBSCRIPTION_WALLET_REFERENCE = 19;
    /**
     * Has the same number, 24, as ITransType.CHECK_PINPAD_CONNECTION, but it is a field tag rather
     * than a transaction type; the two constants are independent.
     */
    public static final int CHECK_PINPAD_CONNECTION = 24;
    public static final int REMOVE_CARD_FLAG = 25;
    public static final int PAYMENT_DESCRIPTION = 29;
    // Product info tags
    public static final int PRODUCT_INFO_1 = 31;
    public static final int PRODUCT_INFO_2 = 32;
    public static final int PRODUCT_INFO_3 = 33;
    public static final int PRODUCT_INFO_4 = 34;
    public static final int PRODUCT_INFO_5 = 35;
    public static final int PRODUCT_INFO_6 = 36;
    public static final int PRODUCT_INFO_7 = 37;
    public static final int PRODUCT_INFO_8 = 38;
    public static final int PRODUCT_INFO_9 = 39;
    public static final int PRODUCT_INFO_10 = 40;

    /**
     * Matches the tag of the 99=0 end marker that ClientSocket.receive waits for.
     */
    public static final int END_OF_MESSAGE_INDICATOR = 99;
    /**
     * These two are declared after 99 but fill the free slots 4 and 14 in the run above.
     */
    public static final int CASHBACK_AMOUNT = 4;
    public static final int SECURITY_CODE_GIFT_CARD = 14;
} // end IRequest interface
