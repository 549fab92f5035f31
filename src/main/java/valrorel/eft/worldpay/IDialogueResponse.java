/*
 * Two numeric codes, 1 and 2, telling yes from no.
 */
package valrorel.eft.worldpay;

public interface IDialogueResponse {

    public static final int YES_RESPONSE = 1;
    public static final int NO_RESPONSE = 2;

} // end IDialogueResponse interface
