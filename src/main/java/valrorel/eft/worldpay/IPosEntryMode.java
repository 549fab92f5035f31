package valrorel.eft.worldpay;

/**
 * Indicates the method used to enter the PAN (Primary Account Number).
 */
public interface IPosEntryMode {

    /** Indicates that a chip card based {@link ITransType transaction} is performed. */
    public static final int CHIP_TRANSACTION = 5;

    /** Indicates that a card stripe based {@link ITransType transaction} is performed. */
    public static final int STRIPE_TRANSACTION = 2;

    /** Indicates that a keyed in manually {@link ITransType transaction} is performed. */
    public static final int KEYED_TRANSACTION = 1;

    /** Indicates that a {@link ITransType transaction} is a CNP (Card Not Present). */
    public static final int CNP_TRANSACTION = 81;

    /** Indicates a contactless chip payment. */
    public static final int CTL_CHIP_TRANSACTION = 7;

    /** Indicates a contactless payment with magnetic stripe. */
    public static final int CTL_STRIPE_TRANSACTION = 91;

    /** Indicates a contactless payment on device. */
    public static final int CTL_ON_DEVICE_TRANSACTION = 92;

} // end IPosEntryMode interface
