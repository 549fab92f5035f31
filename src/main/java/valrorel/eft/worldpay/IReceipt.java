package valrorel.eft.worldpay;

/**
 * Indexes into receipt messages.
 */
public class IReceipt {

    /** Index of the receipt line. */
    static final int LINE = 0;

} // end IReceipt class
