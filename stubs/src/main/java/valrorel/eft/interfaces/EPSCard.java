package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host's API: the card of a request or result. The host's card range lookup
 * is not stood in for, so setName keeps the name alone.
 */
public class EPSCard {

	private String name;
	private String pan;
	private String expiryMMYY;
	private String hash;
	private String token;
	private String transactionReference;
	private int entryMode;

	/**
	 * @param skipRangeLookup true when no card range lookup is to be made
	 */
	public void setName(String name, boolean skipRangeLookup) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getExpiryMMYY() {
		return expiryMMYY;
	}

	public void setExpiryMMYY(String expiryMMYY) {
		this.expiryMMYY = expiryMMYY;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTransactionReference() {
		return transactionReference;
	}

	public void setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}

	public int getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(int entryMode) {
		this.entryMode = entryMode;
	}
}
