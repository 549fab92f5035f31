/*
 * Numeric result codes. Fields without modifiers are still public, static and final because they
 * are declared in an interface, so the mixed modifiers change nothing.
 */
package valrorel.eft.worldpay;

/** Transaction results. */
public interface ITransResult {

    // Static ints indicating all possible transaction results
    // The result of the last operation completed by WorldPayCore
    static final int APPROVED_ONLINE = 1;
    static final int APPROVED_OFFLINE = 2;
    static final int APPROVED_MANUAL = 3;
    static final int DECLINED_ONLINE = 4;
    static final int DECLINED_OFFLINE = 5;
    /**
     * Codes 6 to 8 have no constant here, so CANCELLED follows 5 as 9.
     */
    static final int CANCELLED = 9;
    /**
     * Codes 10 to 15 and 17 to 18 are likewise unassigned here.
     */
    static final int CAPTURE_CARD = 16;
    static final int TRANSACTION_ABORTED = 19;
    static final int PRE_SALES_COMPLETED = 20;
    static final int PRE_SALES_REJECTED = 21;
    static final int CARD_NUMBER_NOT_MATCHED = 22;
    static final int EXPIRY_DATE_NOT_MATCHED = 23;
    static final int INVALID_TRANSACTION_STATE = 24;
    static final int INVALID_TRANSACTION_FOR_OPERATION = 25;
    static final int INVALID_PGTR = 26;
    static final int INVALID_MERCHANT = 27;
    static final int INVALID_TERMINAL = 28;
    static final int INVALID_MERCHANT_STATUS = 29;
    static final int INVALID_CARD_NUMBER = 30;
    static final int EXPIRED_CARD = 31;
    static final int PRE_VALID_CARD = 32;
    static final int INVALID_ISSUE_NUMBER = 33;
    static final int INVALID_EXPIRY_DATE = 34;
    static final int INVALID_START_DATE = 35;
    static final int CARD_NOT_ACCEPTED = 36;
    static final int TRANSACTION_NOT_ALLOWED = 37;
    static final int CASHBACK_NOT_ALLOWED = 38;
    /**
     * ClientSocket's BUSY_MARKER, 3=42, is this code in response tag 3, and receiving it ends
     * ClientSocket.receive just as the 99=0 end marker does.
     */
    public static final int STATUS_BUSY = 42;
    public static final int STATUS_NOT_BUSY = 43;
    /**
     * Code 44 is unassigned here, so 45 follows 43.
     */
    public static final int PINPAD_CONNECTED = 45;
    public static final int AVS_DETAILS_REQUIRED = 50;
    /**
     * Gift card outcomes form the run 60 to 65 with no gaps.
     */
    static final int GIFT_CARD_ACTIVATED = 60;
    static final int GIFT_CARD_ALREADY_ACTIVE = 61;
    static final int GIFT_CARD_NOT_ACTIVATED = 62;
    static final int GIFT_CARD_HOT_LISTED = 63;
    static final int GIFT_CARD_INSUFFICIENT_BALANCE = 64;
    static final int GIFT_CARD_INVALID_SECURITY_CODE = 65;

} // end ITransResult interface
