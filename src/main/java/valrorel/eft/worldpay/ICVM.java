package valrorel.eft.worldpay;

public interface ICVM {

    // Static ints telling the POS system how the Cardholder was Authenticated
    public static final int SIGNATURE_VERIFIED = 1;
    public static final int PIN_VERIFIED = 2;
    public static final int CARDHOLDER_NOT_PRESENT = 7;
    public static final int NO_CVM = 8;
    /**
     * 10 is a code of its own, not 1 and 2 combined as bits, which would give 3.
     */
    public static final int SIGNATURE_AND_PIN_VERIFIED = 10;

} // end ICVM interface
