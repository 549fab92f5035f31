/*
 * Holds a payment request's fields as plain properties with no checks, plus a name-to-value map of
 * extra data that gives null for any name never put.
 */
package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the EFT host's API: a payment request the host hands to a core.
 */
public class EPSRequest {

	private int action;
	private BigDecimal value;
	private EPSCard card;
	private EPSResult originalTransaction;
	private boolean reversal;
	private boolean customerNotPresent;
	private long transactionNumber;
	private Map<String, String> miscellaneousData = new HashMap<>();

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}

	public EPSResult getOriginalTransaction() {
		return originalTransaction;
	}

	public void setOriginalTransaction(EPSResult originalTransaction) {
		this.originalTransaction = originalTransaction;
	}

	public boolean isReversal() {
		return reversal;
	}

	public void setReversal(boolean reversal) {
		this.reversal = reversal;
	}

	public boolean isCustomerNotPresent() {
		return customerNotPresent;
	}

	public void setCustomerNotPresent(boolean customerNotPresent) {
		this.customerNotPresent = customerNotPresent;
	}

	public long getTransactionNumber() {
		return transactionNumber;
	}

	public void setTransactionNumber(long transactionNumber) {
		this.transactionNumber = transactionNumber;
	}

	public String getMiscellaneousData(String name) {
		return miscellaneousData.get(name);
	}

	public void putMiscellaneousData(String name, String value) {
		miscellaneousData.put(name, value);
	}

	@Override
	public String toString() {
		return "EPSRequest action=" + action + " value=" + value;
	}
}
