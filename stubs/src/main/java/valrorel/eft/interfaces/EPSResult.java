/*
 * Holds a core's result as plain properties; text lines sit in one list and a parallel list keeps,
 * at the same index, the targets array passed with each line, so appending three lines with one
 * targets array stores that same array three times.
 */
package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the EFT host's API: the result a core gives back to the host. Each text line keeps
 * the targets (for example "Journal") it was given with.
 */
public class EPSResult {

	private boolean successful;
	private EPSCard card;
	private List<String> text = new ArrayList<>();
	private List<String[]> textTargets = new ArrayList<>();
	private String authorisationCode;
	private String terminalID;
	private String merchantID;
	private String acquirerTransactionReference;
	private String deviceID;
	private Map<String, String> miscellaneousData = new LinkedHashMap<>();
	private BigDecimal tender;
	private BigDecimal cashback;

	public EPSResult(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}

	/** Replaces the text. */
	public void setText(String[] lines, String[] targets) {
		text.clear();
		textTargets.clear();
		appendText(lines, targets);
	}

	/** Adds to the text. */
	public void appendText(String[] lines, String[] targets) {
		text.addAll(Arrays.asList(lines));
		for (int i = 0; i < lines.length; i++) {
			textTargets.add(targets);
		}
	}

	public List<String> getText() {
		return text;
	}

	/** The targets of line i, null for none. */
	public String[] getTextTargets(int i) {
		return textTargets.get(i);
	}

	public String getAuthorisationCode() {
		return authorisationCode;
	}

	public void setAuthorisationCode(String authorisationCode) {
		this.authorisationCode = authorisationCode;
	}

	public String getTerminalID() {
		return terminalID;
	}

	public void setTerminalID(String terminalID) {
		this.terminalID = terminalID;
	}

	public String getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}

	public String getAcquirerTransactionReference() {
		return acquirerTransactionReference;
	}

	public void setAcquirerTransactionReference(String acquirerTransactionReference) {
		this.acquirerTransactionReference = acquirerTransactionReference;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public Map<String, String> getMiscellaneousData() {
		return miscellaneousData;
	}

	public void putMiscellaneousData(String name, String value) {
		miscellaneousData.put(name, value);
	}

	public BigDecimal getTender() {
		return tender;
	}

	public void setTender(BigDecimal tender) {
		this.tender = tender;
	}

	public BigDecimal getCashback() {
		return cashback;
	}

	public void setCashback(BigDecimal cashback) {
		this.cashback = cashback;
	}
}
