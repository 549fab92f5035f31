package stubs;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import valrorel.eft.common.Utils;
import valrorel.eft.worldpay.ClientSocket;
import valrorel.eft.worldpay.ICVM;
import valrorel.eft.worldpay.IPosEntryMode;
import valrorel.eft.worldpay.IPropertyDefault;
import valrorel.eft.worldpay.IReport;
import valrorel.eft.worldpay.IRequest;
import valrorel.eft.worldpay.IResponse;
import valrorel.eft.worldpay.IStatusRequest;
import valrorel.eft.worldpay.IStatusResponse;
import valrorel.eft.worldpay.ITransResult;
import valrorel.eft.worldpay.ITransType;
import valrorel.eft.worldpay.Message;

/**
 * Stand-in for the Payport, the local program that drives the PIN pad and the link to the acquirer.
 * It is not the real thing: a plain stand-in whose PIN pad holds one test card, and which computes
 * each answer from the request (a new PGTR and auth code per approved transaction, the amounts, the
 * report totals), so that the core's jobs can run. It listens on 127.0.0.1 only.
 *
 * <pre>java -cp target/worldpay-core.jar stubs.Payport [--delay MS] [--ped-off] [DIALOGUE...]</pre>
 */
public class Payport {

	// device input: the PIN pad's serial number and the one test card it holds
	private static final String SERIAL = "PP-STANDIN-0042";
	private static final String PAN = "4111111111111111";
	private static final String EXPIRY = "1229";
	private static final String SCHEME = "VISA";
	private static final String HASH = "5c2a6f0e71b3d9e48a07c1f2b6d34e9a8f10c75b";
	private static final String TOKEN = "TK8841C0FFEE4111";
	// the merchant's account at the acquirer
	private static final String MID = "21460011";
	private static final String TID = "22160042";
	private static final String REFERRAL_PHONE = "0800 555 0142";

	private static final DateTimeFormatter RECEIPT_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

	/** An approved transaction, kept to check refunds and cancels against and for the reports. */
	private static class Transaction {
		int type;
		BigDecimal total;
		boolean cancelled;
	}

	private final ServerSocket requestServer;
	private final ServerSocket receiptServer;
	private final ServerSocket messageServer;
	private final int delay;
	private final boolean pedOff;
	private final List<Integer> dialogues;

	// the latest receipt and message connections of the core
	private volatile PrintWriter receiptOut;
	private volatile PrintWriter messageOut;
	private ClientSocket messageIn;

	private final List<Thread> listeners = new ArrayList<>();
	private final Object messageLock = new Object();
	private final Map<String, Transaction> approved = new HashMap<>();
	private final List<Transaction> sinceDayEnd = new ArrayList<>();
	private long lastPgtr = System.currentTimeMillis();
	private int authSequence = 0;
	private int fcr = 1;

	/**
	 * Listens on the three ports (0: any free one).
	 *
	 * @param delay milliseconds more before each payment's answer
	 * @param pedOff the PIN pad is disconnected
	 * @param dialogues the dialogue types a card-present sale runs, in that order
	 */
	public Payport(int requestPort, int receiptPort, int messagePort, int delay, boolean pedOff,
			List<Integer> dialogues) throws IOException {
		requestServer = server(requestPort);
		receiptServer = server(receiptPort);
		messageServer = server(messagePort);
		this.delay = delay;
		this.pedOff = pedOff;
		this.dialogues = dialogues;
		listen(receiptServer, socket -> receiptOut = writer(socket));
		listen(messageServer, socket -> {
			synchronized (messageLock) {
				messageOut = writer(socket);
				messageIn = client(socket);
			}
		});
		listen(requestServer, socket -> {
			Thread thread = new Thread(() -> serve(socket), "PayportRequest");
			thread.setDaemon(true);
			thread.start();
		});
	}

	public int getRequestPort() {
		return requestServer.getLocalPort();
	}

	public int getReceiptPort() {
		return receiptServer.getLocalPort();
	}

	public int getMessagePort() {
		return messageServer.getLocalPort();
	}

	/** Stops listening, once the ports are free, and closes the core's receipt and message connections. */
	public void close() throws IOException, InterruptedException {
		requestServer.close();
		receiptServer.close();
		messageServer.close();
		for (Thread listener : listeners) {
			listener.join();
		}
		// closing a socket's output stream closes the socket
		for (PrintWriter out : new PrintWriter[] { receiptOut, messageOut }) {
			if (out != null) {
				out.close();
			}
		}
	}

	/** A port on 127.0.0.1 that may be bound again while its last connections close. */
	private static ServerSocket server(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		return server;
	}

	private void listen(ServerSocket server, Consumer<Socket> accepted) {
		Thread listener = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					accepted.accept(server.accept());
				} catch (IOException e) {
					// closed
				}
			}
		}, "PayportListener" + server.getLocalPort());
		listener.start();
		listeners.add(listener);
	}

	private static PrintWriter writer(Socket socket) {
		try {
			return new PrintWriter(socket.getOutputStream(), true);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the core's requests and dialogue replies: lines up to "99=0", which ends no line. */
	private static ClientSocket client(Socket socket) {
		try {
			return new ClientSocket(socket);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One request connection: the request, the answer, then close. */
	private void serve(Socket socket) {
		try (Socket connection = socket) {
			Message request = client(connection).receiveStatus();
			System.out.println("request: " + request.toUnmaskedString().replace('\n', ' '));
			Message answer = answer(request);
			System.out.println("answer:  " + answer.toUnmaskedString().replace('\n', ' '));
			// a core that has stopped waiting has closed the connection; the answer is then lost
			PrintWriter out = writer(connection);
			out.print(answer.toUnmaskedString() + '\n');
			out.flush();
		} catch (Exception e) {
			System.out.println("request failed: " + e);
		}
	}

	private Message answer(Message request) throws InterruptedException {
		int type = Integer.parseInt(request.get(IRequest.TRANSACTION_TYPE, false));
		Message answer = new Message();
		answer.addInt(IResponse.TRANSACTION_TYPE, type);
		switch (type) {
		case ITransType.GET_PINPAD_SERIAL_NUMBER:
			answer.addString(IResponse.PINPAD_SERIAL_NUMBER, SERIAL);
			break;
		case ITransType.CHECK_PINPAD_CONNECTION:
			answer.addInt(IResponse.TRANSACTION_RESULT, pedOff ? ITransResult.TRANSACTION_ABORTED
					: ITransResult.PINPAD_CONNECTED);
			break;
		case ITransType.X_REPORT:
		case ITransType.Z_REPORT:
			answer.addInt(IResponse.TRANSACTION_RESULT, ITransResult.APPROVED_ONLINE);
			answer.addString(IResponse.XML_REPORT, report(type == ITransType.Z_REPORT));
			break;
		case ITransType.SALE:
		case ITransType.RETURNS:
		case ITransType.REFUND_WITH_MERCHANT_SUBSCRIPTION_WALLET:
		case ITransType.CANCEL_TRANSACTION:
			if (pedOff) {
				answer.addInt(IResponse.TRANSACTION_RESULT, ITransResult.TRANSACTION_ABORTED);
			} else {
				pay(type, request, answer);
			}
			break;
		default:
			answer.addInt(IResponse.TRANSACTION_RESULT, ITransResult.INVALID_TRANSACTION_FOR_OPERATION);
		}
		answer.addInt(IResponse.END_OF_MESSAGE_INDICATOR, 0);
		return answer;
	}

	private void pay(int type, Message request, Message answer) throws InterruptedException {
		// the core connects its receipt and message channels at start-up: give it a few seconds
		for (int i = 0; i < 50 && (receiptOut == null || messageOut == null); i++) {
			Thread.sleep(100);
		}
		BigDecimal amount = new BigDecimal(request.get(IRequest.TRANSACTION_AMOUNT, false)).setScale(2, RoundingMode.HALF_UP);
		BigDecimal cashback = BigDecimal.ZERO;
		boolean cnp = "1".equals(request.get(IRequest.CNP_INDICATOR, false));
		int entryMode = cnp ? IPosEntryMode.CNP_TRANSACTION : IPosEntryMode.CHIP_TRANSACTION;
		int cvm = cnp ? ICVM.CARDHOLDER_NOT_PRESENT : ICVM.PIN_VERIFIED;
		int result = ITransResult.APPROVED_ONLINE;
		String authCode = null;
		Transaction original = null;
		Message reply;

		status("AMOUNT", amount.toPlainString());
		if (type == ITransType.REFUND_WITH_MERCHANT_SUBSCRIPTION_WALLET || type == ITransType.CANCEL_TRANSACTION) {
			// no card is read: the token or the PAN stands for it
			entryMode = IPosEntryMode.CNP_TRANSACTION;
			cvm = ICVM.NO_CVM;
			synchronized (this) {
				original = approved.get(request.get(IRequest.REQUEST_REFERENCE, false));
				boolean valid = original != null && (type == ITransType.CANCEL_TRANSACTION
						? !original.cancelled && panMatches(request.get(IRequest.PAN, false))
						: TOKEN.equals(request.get(IRequest.MERCHANT_SUBSCRIPTION_WALLET_REFERENCE, false)));
				if (!valid) {
					result = ITransResult.INVALID_PGTR;
				}
			}
		} else if (cnp) {
			reply = dialogue(IStatusRequest.CNP, amount.toPlainString(), null);
			if (accepted(reply)) {
				reply = dialogue(IStatusRequest.ADDRESS_ZIP, "address,zipcode", null);
			}
			if (!accepted(reply)) {
				result = ITransResult.CANCELLED;
			}
		} else {
			status("INSERT_CARD", null);
			for (int i = 0; type == ITransType.SALE && i < dialogues.size() && isApproved(result); i++) {
				int dialogue = dialogues.get(i);
				switch (dialogue) {
				case IStatusRequest.REFERRAL:
					reply = dialogue(dialogue, "Referral - call the card issuer", MID);
					result = accepted(reply) ? ITransResult.APPROVED_MANUAL : ITransResult.DECLINED_ONLINE;
					authCode = accepted(reply) ? reply.get(IStatusResponse.AUTH_CODE, false) : null;
					break;
				case IStatusRequest.FALLBACK:
					reply = dialogue(dialogue, "Chip read failed - swipe the card?", null);
					entryMode = IPosEntryMode.STRIPE_TRANSACTION;
					result = accepted(reply) ? result : ITransResult.CANCELLED;
					break;
				case IStatusRequest.CASHBACK:
					reply = dialogue(dialogue, "Cashback?", null);
					cashback = accepted(reply) ? new BigDecimal(reply.get(IStatusResponse.CASHBACK_AMOUNT, false))
							: cashback;
					break;
				case IStatusRequest.SIGNATURE:
					// asked after the merchant receipt
					break;
				default:
					dialogue(dialogue, "Dialogue " + dialogue, null);
				}
			}
			if (entryMode == IPosEntryMode.CHIP_TRANSACTION && isApproved(result)) {
				status("ENTER_PIN", null);
			}
		}

		String pgtr = null;
		if (isApproved(result)) {
			status("AUTHORISING", null);
			synchronized (this) {
				pgtr = String.valueOf(++lastPgtr);
				authCode = authCode != null ? authCode : String.format("A%05d", ++authSequence);
			}
		}
		BigDecimal total = amount.add(cashback);
		receipt("MERCHANT:", type, amount, cashback, result, authCode, pgtr);
		if (type == ITransType.SALE && !cnp && isApproved(result) && dialogues.contains(IStatusRequest.SIGNATURE)) {
			if (accepted(dialogue(IStatusRequest.SIGNATURE, "Signature OK?", null))) {
				cvm = ICVM.SIGNATURE_VERIFIED;
			} else {
				result = ITransResult.DECLINED_ONLINE;
			}
		}
		receipt("CUSTOMER:", type, amount, cashback, result, authCode, pgtr);
		if (!cnp && (type == ITransType.SALE || type == ITransType.RETURNS)) {
			status("REMOVE_CARD", null);
		}
		record(type, total, result, pgtr, original);

		// let the core read the receipt lines and the status before the answer
		Thread.sleep(300 + delay);
		answer.addInt(IResponse.POS_ENTRY_MODE, entryMode);
		answer.addInt(IResponse.TRANSACTION_RESULT, result);
		if (isApproved(result)) {
			answer.addString(IResponse.AUTHORISATION_CODE, authCode);
		}
		answer.addString(IResponse.MASKED_PAN, masked());
		answer.addString(IResponse.APPLICATION_LABEL, SCHEME);
		LocalDateTime now = LocalDateTime.now();
		answer.addString(IResponse.TRANSACTION_DATE, now.format(DateTimeFormatter.ofPattern("ddMMyy")));
		answer.addString(IResponse.TRANSACTION_TIME, now.format(DateTimeFormatter.ofPattern("HHmmss")));
		answer.addString(IResponse.MID, MID);
		answer.addString(IResponse.TID, TID);
		answer.addInt(IResponse.CARD_VERIFICATION_METHOD, cvm);
		if (pgtr != null) {
			answer.addString(IResponse.PGTR, pgtr);
		}
		answer.addString(IResponse.CARD_EXPIRY_DATE, EXPIRY);
		answer.addString(IResponse.TOTAL_AMOUNT, total.movePointRight(2).toPlainString());
		if (cashback.signum() > 0) {
			answer.addString(IResponse.CASH_AMOUNT, cashback.movePointRight(2).toPlainString());
		}
		answer.addString(IResponse.SHA1_HASH_VALUE, HASH);
		answer.addString(IResponse.MERCHANT_SUBSCRIPTION_WALLET_REFERENCE, TOKEN);
	}

	private static boolean isApproved(int result) {
		return result == ITransResult.APPROVED_ONLINE || result == ITransResult.APPROVED_MANUAL;
	}

	private static boolean accepted(Message reply) {
		return reply != null
				&& String.valueOf(IStatusResponse.ACCEPTED).equals(reply.get(IStatusResponse.DIALOGUE_RESPONSE, false));
	}

	private static String masked() {
		return Utils.maskString(PAN, '*', 4);
	}

	/** The PAN the core sends for a cancel, X for a masked digit. */
	private static boolean panMatches(String pan) {
		if (pan == null || pan.length() != PAN.length()) {
			return false;
		}
		for (int i = 0; i < pan.length(); i++) {
			if (pan.charAt(i) != 'X' && pan.charAt(i) != PAN.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private synchronized void record(int type, BigDecimal total, int result, String pgtr, Transaction original) {
		if (!isApproved(result)) {
			return;
		}
		if (type == ITransType.CANCEL_TRANSACTION) {
			original.cancelled = true;
			sinceDayEnd.remove(original);
		} else {
			Transaction transaction = new Transaction();
			transaction.type = type;
			transaction.total = total;
			approved.put(pgtr, transaction);
			sinceDayEnd.add(transaction);
		}
	}

	/** The report of the approved transactions since the last Z report; a Z report then clears them. */
	private synchronized String report(boolean dayEnd) {
		int sales = 0;
		int refunds = 0;
		BigDecimal salesTotal = BigDecimal.ZERO.setScale(2);
		BigDecimal refundsTotal = salesTotal;
		for (Transaction transaction : sinceDayEnd) {
			if (transaction.type == ITransType.SALE) {
				sales++;
				salesTotal = salesTotal.add(transaction.total);
			} else {
				refunds++;
				refundsTotal = refundsTotal.add(transaction.total);
			}
		}
		StringBuilder xml = new StringBuilder("<Reports>");
		element(xml, IReport.FCR, String.valueOf(fcr));
		element(xml, IReport.REPORT_DATE, LocalDateTime.now().format(RECEIPT_DATE));
		// the PIN pad holds one card, so there is one scheme to report
		if (!sinceDayEnd.isEmpty()) {
			xml.append('<').append(IReport.REPORT).append('>');
			element(xml, "Scheme", SCHEME);
			element(xml, "SaleCount", String.valueOf(sales));
			element(xml, "SaleTotal", salesTotal.toPlainString());
			element(xml, "RefundCount", String.valueOf(refunds));
			element(xml, "RefundTotal", refundsTotal.toPlainString());
			xml.append("</").append(IReport.REPORT).append('>');
		}
		if (dayEnd) {
			sinceDayEnd.clear();
			fcr++;
		}
		return xml.append("</Reports>").toString();
	}

	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
	}

	private void receipt(String copy, int type, BigDecimal amount, BigDecimal cashback, int result,
			String authCode, String pgtr) {
		PrintWriter out = receiptOut;
		if (out == null) {
			return;
		}
		StringBuilder lines = new StringBuilder(copy).append(copy.startsWith("M") ? "MERCHANT COPY" : "CUSTOMER COPY");
		lines.append("\nMID ").append(MID).append(" TID ").append(TID);
		lines.append('\n').append(type == ITransType.SALE ? "SALE"
				: type == ITransType.CANCEL_TRANSACTION ? "CANCELLATION" : "REFUND");
		lines.append('\n').append(SCHEME).append(' ').append(masked()).append(' ').append(EXPIRY);
		lines.append("\nAMOUNT ").append(amount.toPlainString());
		if (cashback.signum() > 0) {
			lines.append("\nCASHBACK ").append(cashback.toPlainString());
		}
		lines.append("\nTOTAL ").append(amount.add(cashback).toPlainString());
		lines.append('\n').append(isApproved(result) ? "AUTH CODE " + authCode
				: result == ITransResult.CANCELLED ? "CANCELLED"
				: result == ITransResult.INVALID_PGTR ? "INVALID PGTR" : "DECLINED");
		if (pgtr != null) {
			lines.append("\nPGTR ").append(pgtr);
		}
		lines.append('\n').append(LocalDateTime.now().format(RECEIPT_DATE)).append('\n');
		// one write, so that the core sees the rest of the receipt waiting while it reads each line
		out.print(lines);
		out.flush();
	}

	private void status(String key, String data) {
		synchronized (messageLock) {
			if (messageOut != null) {
				messageOut.print(ClientSocket.INFO_MARKER + key + (data == null ? "" : " " + data) + ClientSocket.END_MARKER);
				messageOut.flush();
			}
		}
	}

	/** Sends a dialogue and waits for the core's reply; null with no message channel or no reply. */
	private Message dialogue(int type, String prompt, String mid) {
		Message dialogue = new Message();
		dialogue.addInt(IStatusRequest.DIALOGUE_TYPE, type);
		dialogue.addString(IStatusRequest.DIALOGUE_PROMPT, prompt);
		if (mid != null) {
			dialogue.addString(IStatusRequest.MID, mid);
			dialogue.addString(IStatusRequest.PHONE_NUMBERS, REFERRAL_PHONE);
		}
		dialogue.addInt(IResponse.END_OF_MESSAGE_INDICATOR, 0);
		synchronized (messageLock) {
			if (messageOut == null) {
				return null;
			}
			messageOut.print(dialogue.toUnmaskedString());
			messageOut.flush();
			try {
				return messageIn.receiveStatus();
			} catch (IOException e) {
				return null;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int delay = 0;
		boolean pedOff = false;
		List<Integer> dialogues = new ArrayList<>();
		try {
			for (int i = 0; i < args.length; i++) {
				if ("--delay".equals(args[i])) {
					delay = Integer.parseInt(args[++i]);
				} else if ("--ped-off".equals(args[i])) {
					pedOff = true;
				} else {
					dialogues.add(Integer.valueOf(args[i]));
				}
			}
		} catch (RuntimeException e) {
			System.out.println("Usage: stubs.Payport [--delay MS] [--ped-off] [DIALOGUE...]");
			System.out.println("DIALOGUE: 400 referral, 401 signature, 402 fallback, 404, 405 cashback, 406");
			return;
		}
		Payport payport = new Payport(IPropertyDefault.DEFAULT_REQUEST_PORT, IPropertyDefault.DEFAULT_RECEIPT_PORT,
				IPropertyDefault.DEFAULT_MESSAGE_PORT, delay, pedOff, dialogues);
		System.out.println("Payport stand-in listening on 127.0.0.1: request " + payport.getRequestPort() + ", receipt "
				+ payport.getReceiptPort() + ", message " + payport.getMessagePort() + (pedOff ? ", PED off" : "")
				+ ", dialogues " + dialogues);
	}
}
