package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host's API: what the host program offers a core.
 */
public interface EPSHost {

	void display(String text);

	void display(String text, boolean wait);

	DeviceResponse deviceAccess(DeviceRequest request);

	/** @return 1 for yes, 2 for no */
	int getOperatorConfirmation(String prompt);

	/** @return the chosen option counted from 1, 0 for none */
	int getOperatorSelection(String prompt, String[] options);

	void print(String text);

	void deviceEvent(DeviceEvent event);
}
