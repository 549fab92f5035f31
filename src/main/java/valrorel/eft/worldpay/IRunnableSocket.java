package valrorel.eft.worldpay;

/** A socket run in its own thread, notifying listeners of received messages. */
public interface IRunnableSocket extends Runnable {

	/** Type of socket as returned by {@link IRunnableSocket#getType()}. */
	static final int MESSAGE = 0;

	/** Type of socket as returned by {@link IRunnableSocket#getType()}. */
	static final int RECEIPT = MESSAGE + 1;

	/** Type of socket as returned by {@link IRunnableSocket#getType()}. */
	static final int STATUS = MESSAGE + 2;

	/** Gets the address of the socket. */
	String getAddress();

	/** Gets a descriptive target for the socket. */
	String getTarget();

	/** Signal shutdown of the receiver. */
	void stop();

	/** Gets the port of the socket. */
	int getPort();

	/** Gets the type of the socket, one of {@link #MESSAGE}, {@link #RECEIPT} or {@link #STATUS}. */
	int getType();

	/** To be notified of reception of a complete message. */
	void addListener(IRunnableSocketListener listener);

	/** To remove a listener once it has no further use. */
	void removeListener(IRunnableSocketListener listener);

	/**
	 * Checks whether there is more data to read.
	 * 
	 * @return <code>true</code> if more data to read
	 */
	boolean isMoreToRead();

}
