/*
 * Integer tags of the fields in a standard response, where each line has the form tag=value.
 * ClientSocket's BUSY_MARKER, 3=42, is tag 3, TRANSACTION_RESULT, carrying
 * ITransResult.STATUS_BUSY, 42. Its END_MARKER, 99=0, is tag 99 with value 0. Tags with the same
 * name in IRequest do not always share a number, so look each one up here.
 */
package valrorel.eft.worldpay;

public interface IResponse {

    // Static ints indicating the fields to be returned in a standard response from WorldPayCore
    public static final int POS_ENTRY_MODE = 1;
    public static final int TRANSACTION_TYPE = 2;
    public static final int TRANSACTION_RESULT = 3;
    public static final int AUTHORISATION_CODE = 4;
    public static final int MASKED_PAN = 5;
    public static final int APPLICATION_LABEL = 6;
    public static final int APPLICATION_EFFECTIVE_DATE = 7;
    public static final int TRANSACTION_DATE = 8;
    public static final int TRANSACTION_TIME = 9;
    public static final int CARDHOLDER_NAME = 10;
    public static final int CARDHOLDER_NAME_EXTENDED = 11;
    public static final int MID = 12;
    public static final int TID = 13;
    public static final int CARD_VERIFICATION_METHOD = 14;
    public static final int START_DATE = 15;
    public static final int TOTAL_NUMBER_OF_SALE_COUNTS = 16;
    public static final int TOTAL_NUMBER_OF_REFUND_COUNTS = 17;
    public static final int TOTAL_SALE_AMOUNT = 18;
    public static final int TOTAL_REFUND_AMOUNT = 19;
    /**
     * Tags 20 and 24 have no constant here, so 21 follows 19 and 25 follows 23.
     */
    public static final int EFT_SEQUENCE_NUMBER = 21;
    public static final int MERCHANT_ADDRESS = 22;
    public static final int MERCHANT_NAME = 23;
    public static final int BATCH_NUMBER = 25;
    public static final int REFERRAL_PHONE_NUMBER_1 = 26;
    public static final int REFERRAL_PHONE_NUMBER_2 = 27;
    public static final int PGTR = 28;
    public static final int AID = 29;
    public static final int PAN_SEQUENCE_NUMBER = 30;
    public static final int TRANSACTION_STATUS_INFORMATON = 31;
    public static final int TERMINAL_VERIFICATION_RESULTS = 32;
    public static final int RETENTION_REMINDER = 33;
    public static final int CUSTOMER_DECLARATION = 34;
    public static final int ADDITIONAL_RESPONSE_DATA = 35;
    public static final int RECEIPT_NUMBER = 36;
    public static final int CARD_EXPIRY_DATE = 37;
    public static final int TOTAL_AMOUNT = 38;
    public static final int CASH_AMOUNT = 39;
    public static final int GRATUITY_AMOUNT = 40;
    public static final int FUEL_CARD = 41;
    /**
     * The numbers jump from 41 to 48 and then to 59; the tags between them have no constant here.
     */
    public static final int XML_REPORT = 48;
    public static final int SHA1_HASH_VALUE = 59;
    public static final int CARD_ISSUER_CODE = 60;
    public static final int MERCHANT_SUBSCRIPTION_WALLET_REFERENCE = 61;
    public static final int LOYALTY_CODE = 62;
    public static final int ACCOUNT_TYPE = 63;
    public static final int CONVERTED_CURRENCY_NAME = 70;
    public static final int AMOUNT_CONVERTED = 71;
    public static final int CURRENCY_CONVERSION_RATE = 72;
    public static final int GIFT_CARD_BALANCE_AMOUNT = 73;
    public static final int PENNIES_DONATION_AMOUNT = 74;
    public static final int STORED_OFFLINE_TRANS_COUNT = 75;
    public static final int PINPAD_SERIAL_NUMBER = 76;
    /**
     * These differ from IRequest, which uses 16 for the retrieval reference and 1 for the
     * transaction reference, so a field's tag in a request does not give its tag in a response.
     */
    public static final int RETRIEVAL_REFERENCE_NUMBER = 80;
    public static final int TRANSACTION_REFERENCE = 98;
    /**
     * Tag 99 with value 0 forms the END_MARKER line, which ClientSocket.receive keeps as the last
     * line of the returned Message.
     */
    public static final int END_OF_MESSAGE_INDICATOR = 99;
} // end IResponse interface
