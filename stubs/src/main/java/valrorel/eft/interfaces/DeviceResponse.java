package valrorel.eft.interfaces;

import java.math.BigDecimal;

/**
 * Stand-in for the EFT host's API: the operator's answer to a DeviceRequest.
 */
public class DeviceResponse {

	private boolean successful;
	private String operatorInput;

	public DeviceResponse(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getOperatorInput() {
		return operatorInput;
	}

	public void setOperatorInput(String operatorInput) {
		this.operatorInput = operatorInput;
	}

	/** @throws NumberFormatException for input that is no number */
	public BigDecimal getOperatorInputDecimal() {
		return new BigDecimal(operatorInput.trim());
	}
}
