/*
 * Starts a Payport on free loopback ports and a WorldPayCore pointed at them, with a scripted host
 * that logs each display, question, print and device event as "kind:text" and answers questions
 * from a queue. Tests call start, then request or sale, and read the log through of. stop runs
 * after each test and before each new start, shutting down the core before closing the Payport.
 */
package valrorel.eft.worldpay;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;

import stubs.Payport;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/** Runs WorldPayCore as a host does, against the Payport stand-in on free ports. */
public abstract class PayportTestBase {

	/** A host that records what it was shown, asked, printed and told, and answers from a script. */
	static class ScriptedHost implements EPSHost {
		/**
		 * The log and the answer queue are thread-safe because the core may call the host from
		 * other threads while the test reads them.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<>();

		public void display(String text) {
			calls.add("display:" + text);
		}

		public void display(String text, boolean wait) {
			display(text);
		}

		public DeviceResponse deviceAccess(DeviceRequest request) {
			calls.add("ask:" + request.getText());
			String answer = answers.poll();
			// An empty script or the answer "cancel" gives an unsuccessful response; any other
			// text, even an empty one, succeeds and is passed on as the input.
			DeviceResponse response = new DeviceResponse(answer != null && !"cancel".equals(answer));
			response.setOperatorInput(answer);
			return response;
		}

		public int getOperatorConfirmation(String prompt) {
			calls.add("ask:" + prompt);
			// Only "y" counts as yes; any other answer, or none left, is no.
			return "y".equals(answers.poll()) ? IDialogueResponse.YES_RESPONSE : IDialogueResponse.NO_RESPONSE;
		}

		public int getOperatorSelection(String prompt, String[] options) {
			calls.add("ask:" + prompt);
			String answer = answers.poll();
			// With no answer left this returns 0; an answer that is not a number throws
			// NumberFormatException back into the core.
			return answer == null ? 0 : Integer.parseInt(answer);
		}

		public void print(String text) {
			calls.add("print:" + text);
		}

		public void deviceEvent(DeviceEvent event) {
			calls.add("event:" + event.getEventType());
		}

		/** The calls of one kind, without their prefix. */
		List<String> of(String kind) {
			List<String> found = new ArrayList<>();
			// Iterating a synchronized list needs its lock held, or a call added meanwhile could
			// throw ConcurrentModificationException.
			synchronized (calls) {
				for (String call : calls) {
					if (call.startsWith(kind + ":")) {
						// For example, "print:abc" with the kind "print" gives "abc".
						found.add(call.substring(kind.length() + 1));
					}
				}
			}
			return found;
		}
	}

	protected Payport payport;
	protected EPSCore_1_4 core;
	protected ScriptedHost host;
	/**
	 * Counts up across starts within one test, so each request a test makes has its own
	 * transaction number.
	 */
	private long transactionNumber;

	/** Starts the stand-in with the dialogue types given and the core with the settings given. */
	protected void start(int delay, boolean pedOff, List<Integer> dialogues, String... settings) throws Exception {
		// Stops the core and Payport of any earlier start, so a test can start again with other
		// settings.
		stop();
		payport = new Payport(0, 0, 0, delay, pedOff, dialogues);
		EPSProperties overrides = new EPSProperties();
		overrides.setProperty("request.port", String.valueOf(payport.getRequestPort()));
		overrides.setProperty("receipt.port", String.valueOf(payport.getReceiptPort()));
		overrides.setProperty("message.port", String.valueOf(payport.getMessagePort()));
		for (String setting : settings) {
			// Splits at the first '=', so a value may itself contain '='; a setting with no '='
			// throws.
			overrides.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		host = new ScriptedHost();
		core = new WorldPayCore();
		core.init(host, new String[0], overrides);
	}

	protected void start(Integer... dialogues) throws Exception {
		start(0, false, Arrays.asList(dialogues));
	}

	@After
	public void stop() throws Exception {
		// core is set to null, so the @After call that follows an explicit stop does nothing; the
		// Payport is closed only while a core is running.
		if (core != null) {
			core.shutdown();
			payport.close();
			core = null;
		}
	}

	/** A request port that reads each request, sends the answer given, if any, and closes the connection. */
	protected ServerSocket requestPortAnswering(final String answer) throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					// Serves connections until closing the server makes accept throw.
					while (true) {
						ClientSocket request = new ClientSocket(server.accept());
						// Reads the request up to its end marker before answering.
						request.receiveStatus();
						if (answer != null) {
							request.send(answer);
						}
						// With a null answer the connection closes at once, so the core gets no
						// reply.
						request.close();
					}
				} catch (IOException e) {
					// the server socket is closed
				}
			}
		}.start();
		return server;
	}

	protected EPSRequest request(int action, String value) {
		EPSRequest request = new EPSRequest();
		request.setAction(action);
		request.setValue(new BigDecimal(value));
		request.setTransactionNumber(++transactionNumber);
		return request;
	}

	protected EPSResult sale(String value, String... answers) {
		// The answers are queued before authorise, so they are waiting when the core asks, in the
		// order it asks.
		host.answers.addAll(Arrays.asList(answers));
		return core.authorise(request(1, value));
	}
}
