package valrorel.eft.worldpay;

/** Listener for a runnable socket. */
public interface IRunnableSocketListener {

	/**
	 * Notifies the listener that a complete message has been received.
	 * 
	 * @param socket the {@code IRunnableSocket} receiving the message
	 * @param message the {@code Message} that has been received
	 * @return optionally a response {@code Message}
	 */
	Message notify(IRunnableSocket socket, Message message);

	/**
	 * Signals that the socket has stopped.
	 * 
	 * @param socket the stopped socket
	 */
	void notifyStop(IRunnableSocket socket);

} // end IRunnableSocketListener interface
