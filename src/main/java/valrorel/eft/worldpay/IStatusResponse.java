package valrorel.eft.worldpay;

/** Indexes and values of status response messages. */
public interface IStatusResponse extends IStatus {

	/** Index of the dialogue response. */
	final static int DIALOGUE_RESPONSE = IStatus.DIALOGUE_TYPE + 1;

	/** Index of the auth code. */
	final static int AUTH_CODE = DIALOGUE_RESPONSE + 1;

	/** Index of the cashback amount. */
	final static int CASHBACK_AMOUNT = DIALOGUE_RESPONSE + 2;

	/** Index of the security code. */
	final static int SECURITY_CODE = DIALOGUE_RESPONSE + 3;

	/**
	 * Accepted is 0 and rejected is 1, unlike IDialogueResponse, where yes is 1 and no is 2.
	 */
	final static int ACCEPTED = 0;
	final static int REJECTED = ACCEPTED + 1;
}
