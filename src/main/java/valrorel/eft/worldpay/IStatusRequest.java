package valrorel.eft.worldpay;

/** Indexes of status request messages. */
public interface IStatusRequest extends IStatus {

	/** The dialogue text displayed to the user. */
	final static int DIALOGUE_PROMPT = IStatus.DIALOGUE_TYPE + 1;

	/** Index of the address. */
	final static int ADDRESS = 7;

	/** Index of the zip code. */
	final static int ZIP = 8;

	/** Index of the MID. */
	final static int MID = 11;

	/** Index of the phone numbers. */
	final static int PHONE_NUMBERS = 12;
}
