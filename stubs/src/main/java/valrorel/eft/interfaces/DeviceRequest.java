package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host's API: a request for operator input (type 5 text, 6 numeric).
 */
public class DeviceRequest {

	private int type;
	private String text;
	private int maxLength;
	private int decimalPlaces;

	public DeviceRequest(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getDecimalPlaces() {
		return decimalPlaces;
	}

	public void setDecimalPlaces(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}
}
