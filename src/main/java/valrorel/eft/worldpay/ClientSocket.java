package valrorel.eft.worldpay;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Wraps a client socket and the streams used to talk to the Payport. Can be constructed from an existing client socket
 * for convenience, or built from an address and port.
 */
public class ClientSocket {

	/** The end marker to indicate full message receipt from the Payport. */
	public static String END_MARKER = "99=0";

	/** The busy marker to indicate full message receipt from the Payport. */
	public static String BUSY_MARKER = "3=42";

	/** The info marker - ignored for purposes of parsing up to the colon. */
	public static final String INFO_MARKER = "info:";

	/** The clear instruction - the displayed instruction will be replaced with nothing. */
	public static final String CLEAR_INSTRUCTION = "ClearInstruction";

	/** The client socket wrapped by this class. */
	private Socket socket;

	/** The output stream used to send data from this socket to the Payport. */
	private PrintWriter out;

	/** The reading stream used to read a response from the Payport. */
	private BufferedReader in;

	/** Standard logger class. */
	private static final CoreLogger log = new CoreLogger(ClientSocket.class, Main.CORE_NAME);

	/**
	 * Creates a new instance given an existing socket.
	 * 
	 * @param socket {@link Socket} ready to use
	 * @throws IOException on any I/O error
	 */
	public ClientSocket(Socket socket) throws IOException {
		// The socket must already be connected, since both streams are taken from it here.
		this.socket = socket;

		// Autoflush only acts on println, printf and format, so send() flushes by hand after
		// print.
		out = new PrintWriter(socket.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	/**
	 * Creates a new instance with the address and port specified.
	 * 
	 * @param address EPS IP address
	 * @param port EPS port number
	 * @throws IOException on any I/O error
	 */
	public ClientSocket(String address, int port) throws IOException {
		// The Socket constructor connects at once, so an unknown host or refused port fails here
		// with an IOException.
		this(new Socket(address, port));
	}

	/**
	 * Gets the incoming message from the stream and returns a {@link Message message} object. These messages are based on
	 * newline characters delineating one element of data from the next. The receipt of an end marker (99=0, EOM if you
	 * prefer) or a busy marker indicates that the Payport has finished responding, at which point the loop terminates,
	 * returning the {@link Message message}. The end of the stream before either marker throws an {@link EOFException}.
	 * 
	 * @return {@link Message Message}
	 * @throws IOException on any I/O errors
	 */
	public Message receive() throws IOException {
		Message message = new Message();
		String line;
		boolean messageComplete = false;

		while (!messageComplete) {
			line = in.readLine();
			// the Payport has closed the connection without a full answer
			if (line == null) {
				throw new EOFException("end of request stream");
			}
			// Every line is kept, including the terminating marker.
			message.add(line);
			// Markers match only as whole lines, so "99=0" ends the message but " 99=0" does not.
			messageComplete = END_MARKER.equals(line) || BUSY_MARKER.equals(line);
		}

		return message;
	}

	/**
	 * Splits an "info:" status into INFO and optional DATA, then appends the end marker so the
	 * result ends like a full message. For "info:PROMPT Remove card99=0", INFO is "PROMPT" and
	 * DATA is "Remove card".
	 */
	private Message parseInfoStatus(String text) {
		Message message = new Message();
		try {
			text = text.substring(text.indexOf(':') + 1);
			if (text.endsWith(ClientSocket.END_MARKER)) {
				text = text.substring(0, text.indexOf(ClientSocket.END_MARKER));
			}
			int idx = text.indexOf(' ');
			String data = null;
			if (idx >= 0) {
				data = text.substring(idx + 1).trim();
				text = text.substring(0, idx);
			}
			message.addString(IStatus.INFO, text);
			// The clear instruction leaves only INFO, so nothing is shown as data.
			if (ClientSocket.CLEAR_INSTRUCTION.equals(data)) {
				data = null;
			}
			if (data != null) {
				message.addString(IStatus.DATA, data);
			}
			message.add(ClientSocket.END_MARKER);
		} catch (Exception e) {
			log.error("Failed to parse " + text, e);
			// INFO gets the text as cut down so far, which may already lack the "info:" prefix.
			message.addString(IStatus.INFO, text);
		}
		return message;
	}

	/**
	 * Each nonblank line becomes one element. Only "\n" splits, so a "\r" from CRLF stays on the
	 * line, and the end marker stays as the last element.
	 */
	private Message parseDialogueStatus(String text) {
		Message message = new Message();
		String lines[] = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() > 0) {
				message.add(lines[i]);
			}
		}
		return message;
	}

	public Message receiveStatus() throws IOException {
		int chr;
		StringBuilder buffer = new StringBuilder();
		boolean messageComplete = false;
		while (!messageComplete) {
			// One character at a time, so nothing past the end marker is consumed and the rest
			// stays in the reader for the next call.
			chr = in.read();
			if (chr >= 0) {
				buffer.append((char)chr);
			} else {
				// the Payport has closed the connection: the socket's thread stops and is reconnected
				throw new EOFException("end of status stream");
			}
			// Unlike receive(), the marker is found anywhere in the text, not only as a whole
			// line, and the busy marker does not end a status.
			messageComplete = buffer.indexOf(END_MARKER) >= 0;
		}
		String text = buffer.toString().trim();
		Message message;
		if (text.startsWith(INFO_MARKER)) {
			message = parseInfoStatus(text);
		} else {
			message = parseDialogueStatus(text);
		}
		return message;
	}

	public Message receiveReceiptLine() throws IOException {
		Message message = new Message();
		String line = in.readLine();
		// At end of stream the Payport has closed the connection: the socket's thread stops and is
		// reconnected.
		if (line == null) {
			throw new EOFException("end of receipt stream");
		}
		message.addString(IReceipt.LINE, line);
		return message;
	}

	/**
	 * Sends the message.
	 * 
	 * @param message the message to send
	 */
	public void send(String message) {
		// After close() the writer is null, and sending only logs a warning.
		if (out != null) {
			out.print(message);
			out.flush();
			log.info("message sent");
		} else {
			log.warn("cannot send - output stream is null");
		}
	}

	/**
	 * Helper to see if there is more data to read.
	 * 
	 * @return true if more data to read, false otherwise
	 */
	public boolean isMoreToRead() {
		boolean result = false;
		try {
			// ready() only says a read would not block. False does not mean the stream has ended,
			// and an I/O failure also gives false.
			result = in.ready();
		} catch (IOException ex) {
			// ignore
		}
		return result;
	}

	/**
	 * Closes down the instance, cascading the close down through the socket streams and the socket. The stream references
	 * are then nullified, as is the socket reference.
	 * 
	 * @throws IOException on any I/O errors
	 */
	public void close() throws IOException {
		// References are cleared after closing, so a second close() does nothing.
		if (out != null) {
			out.close();
			out = null;
		}

		if (in != null) {
			in.close();
			in = null;
		}

		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

} // end ClientSocket class
