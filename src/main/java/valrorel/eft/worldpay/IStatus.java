package valrorel.eft.worldpay;

/**
 * Indexes and dialogue types of status messages.
 */
public interface IStatus {

	/** Index of the info text. */
	int INFO = 0;

	/** Index of the data. */
	int DATA = INFO + 1;

	/** Index of the dialogue type. */
	int DIALOGUE_TYPE = INFO + 2;

	/** Dialogue type for a referral. */
	final static int REFERRAL = 400;

	/** Dialogue type for a signature. */
	final static int SIGNATURE = REFERRAL + 1;

	/** Dialogue type for a fallback. */
	final static int FALLBACK = REFERRAL + 2;

	/** Dialogue type for CNP. */
	final static int CNP = REFERRAL + 3;

	/** Dialogue type for DCC. */
	final static int DCC = REFERRAL + 4;

	/** Dialogue type for cashback. */
	final static int CASHBACK = REFERRAL + 5;

	/**
	 * Continues the sequence from REFERRAL: 400 + 6 = 406.
	 */
	final static int GIFT_CARD_SECURITY_CODE = REFERRAL + 6;

	/**
	 * 400 + 7 = 407. Changing REFERRAL shifts every dialogue type.
	 */
	final static int ADDRESS_ZIP = REFERRAL + 7;
}
