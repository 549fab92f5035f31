package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host's API: the entry points the host calls on a payment core.
 */
public interface EPSCore_1_4 {

	void init(EPSHost host, String[] args, EPSProperties properties);

	EPSResult logon(String posID, String operatorID);

	EPSResult logon(String posID, String storeID, String operatorID);

	EPSResult logoff();

	EPSResult authorise(EPSRequest request);

	EPSResult reconciliation(int messageType);

	void abort();

	void maintenance();

	DeviceResponse deviceAccess(DeviceRequest request);

	void posTransactionInProgress(boolean inProgress);

	void posTransactionInProgress(long transactionNumber);

	boolean getCapCancellation();

	boolean getCapManualPAN();

	boolean getCapReversal();

	String getId();

	String getReference(EPSRequest request);

	void shutdown();
}
