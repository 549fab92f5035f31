/*
 * Codes for the transaction type, a field that IRequest and IResponse both give tag 2. The values
 * are sparse, and the gift card types are grouped from 51 to 55.
 */
package valrorel.eft.worldpay;

/** Transaction types. */
public interface ITransType {

    // Static ints defining the type of transaction requested
    public static final int SALE = 0;
    public static final int PRE_AUTH = 1;
    public static final int SALE_COMPLETION = 2;
    public static final int CANCEL_TRANSACTION = 3;
    public static final int TAXFREE_VOUCHER = 8;
    public static final int SALE_WITH_CASHBACK = 9;
    public static final int VOID_TRANSACTION = 10;
    public static final int CREATE_MERCHANT_SUBSCRIPTION_WALLET = 11;
    public static final int SALE_WITH_MERCHANT_SUBSCRIPTION_WALLET = 12;
    public static final int REFUND_WITH_MERCHANT_SUBSCRIPTION_WALLET = 13;
    public static final int RETURNS = 20;
    public static final int PRINT_DUPLICATE_MERCHANT_RECEIPT = 22;
    public static final int PRINT_DUPLICATE_CUSTOMER_RECEIPT = 23;
    /**
     * The value 24 also names IRequest.CHECK_PINPAD_CONNECTION, a field tag; the two constants
     * share only the number.
     */
    public static final int CHECK_PINPAD_CONNECTION = 24;
    public static final int GET_STORED_OFFLINE_TRANS_COUNT = 25;
    public static final int GET_PINPAD_SERIAL_NUMBER = 26;
    public static final int EPOS_RECEIPT_DATA_PRINTING = 27;
    public static final int CHECK_CARD = 30;
    public static final int CHECK_STATUS = 34;
    public static final int LAST_TRANSACTION_RESULT = 35;
    public static final int X_REPORT = 36;
    public static final int Z_REPORT = 37;
    public static final int GIFT_CARD_SALE = 51;
    public static final int GIFT_CARD_REFUND = 52;
    public static final int GIFT_CARD_LOAD = 53;
    public static final int GIFT_CARD_ACTIVATION = 54;
    public static final int GIFT_CARD_BALANCE_ENQUIRY = 55;
    public static final int PURCHASE_E_TOP_UP = 61;
    public static final int HIDE_EVT_WINDOW = 90;
    /**
     * Derived as HIDE_EVT_WINDOW + 1, so it is 91 and moves if HIDE_EVT_WINDOW changes.
     */
    public static final int SHOW_EVT_WINDOW = HIDE_EVT_WINDOW + 1;
    /**
     * Here 99 is a type code, not the end-of-message tag 99 in IRequest and IResponse.
     */
    public static final int CLOSE_EVT = 99;

} // end ITransType interface
