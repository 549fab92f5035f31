/*
 * Runs the real WorldPayCore from the console. Arguments of the form key=value become property
 * overrides for init. Commands are then read line by line until quit or end of input; sale sends
 * action 1 and refund action 2, each with the next transaction number. Each successful authorise
 * is kept, so that reverse and the last option can reuse its card and result. The host callbacks
 * print to standard output and read their answers from the same reader as the commands. A
 * selection that is no number gives 0. A RuntimeException from a command is printed, and the loop
 * goes on.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.Arrays;

import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.worldpay.IDialogueResponse;
import valrorel.eft.worldpay.WorldPayCore;

/**
 * Stand-in for the EFT host program that loads the core: the shortest host that creates the real
 * WorldPayCore, calls init and its entry points on commands read from standard input, and answers
 * the core's prompts on the console. Commands and answers share one reader, so a piped script works.
 *
 * <pre>java -cp target/worldpay-core.jar stubs.ConsoleHost [key=value...]</pre>
 */
public class ConsoleHost implements EPSHost {

	private static final String COMMANDS = "commands: logon | logoff | sale AMOUNT [cnp] [key=value...]"
			+ " | refund AMOUNT [last] [cnp] | reverse | xreport | zreport | quit";

	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	private final EPSCore_1_4 core = new WorldPayCore();
	private long transactionNumber = 0;
	private EPSRequest lastRequest;
	private EPSResult lastResult;

	public static void main(String[] args) {
		new ConsoleHost().run(args);
	}

	private void run(String[] args) {
		EPSProperties overrides = new EPSProperties();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			if (equals > 0) {
				overrides.setProperty(arg.substring(0, equals), arg.substring(equals + 1));
			}
		}
		core.init(this, args, overrides);
		System.out.println(core.getId() + " - " + COMMANDS);
		String line;
		while ((line = readLine()) != null && !"quit".equals(line.trim())) {
			String[] words = line.trim().split("\\s+");
			try {
				switch (words[0]) {
				case "logon":
					show(core.logon("1", "1"));
					break;
				case "logoff":
					show(core.logoff());
					break;
				case "sale":
					show(authorise(request(1, new BigDecimal(words[1]), words)));
					break;
				case "refund":
					show(authorise(request(2, new BigDecimal(words[1]), words)));
					break;
				case "reverse":
					if (lastResult == null) {
						System.out.println("no approved transaction to reverse");
						break;
					}
					EPSRequest reversal = request(lastRequest.getAction(), lastRequest.getValue(), words);
					reversal.setReversal(true);
					reversal.setCard(lastResult.getCard());
					reversal.setOriginalTransaction(lastResult);
					show(authorise(reversal));
					break;
				case "xreport":
					show(core.reconciliation(0));
					break;
				case "zreport":
					show(core.reconciliation(1));
					break;
				case "":
					break;
				default:
					System.out.println(COMMANDS);
				}
			} catch (RuntimeException e) {
				System.out.println("failed: " + e + "\n" + COMMANDS);
			}
		}
		core.shutdown();
	}

	/** A request for the next transaction number; the command's options follow its amount in words. */
	private EPSRequest request(int action, BigDecimal value, String[] words) {
		EPSRequest request = new EPSRequest();
		request.setAction(action);
		request.setValue(value);
		request.setTransactionNumber(++transactionNumber);
		for (int i = 2; i < words.length; i++) {
			int equals = words[i].indexOf('=');
			if ("cnp".equals(words[i])) {
				request.setCustomerNotPresent(true);
			} else if ("last".equals(words[i]) && lastResult != null) {
				request.setCard(lastResult.getCard());
				request.setOriginalTransaction(lastResult);
			} else if (equals > 0) {
				request.putMiscellaneousData(words[i].substring(0, equals), words[i].substring(equals + 1));
			}
		}
		return request;
	}

	private EPSResult authorise(EPSRequest request) {
		EPSResult result = core.authorise(request);
		if (result.isSuccessful()) {
			lastRequest = request;
			lastResult = result;
		}
		return result;
	}

	private static void show(EPSResult result) {
		System.out.println("RESULT: successful=" + result.isSuccessful() + ", auth code="
				+ result.getAuthorisationCode() + ", MID=" + result.getMerchantID() + ", TID=" + result.getTerminalID()
				+ ", PGTR=" + result.getAcquirerTransactionReference() + ", device ID=" + result.getDeviceID()
				+ ", tender=" + result.getTender() + ", cashback=" + result.getCashback());
		EPSCard card = result.getCard();
		if (card != null) {
			System.out.println("  card: PAN=" + card.getPan() + ", expiry=" + card.getExpiryMMYY() + ", token="
					+ card.getToken() + ", entry mode=" + card.getEntryMode());
		}
		System.out.println("  misc: " + result.getMiscellaneousData());
		for (int i = 0; i < result.getText().size(); i++) {
			System.out.println("  text " + Arrays.toString(result.getTextTargets(i)) + ": " + result.getText().get(i));
		}
	}

	private String readLine() {
		try {
			return in.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void display(String text) {
		System.out.println("DISPLAY: " + text);
	}

	@Override
	public void display(String text, boolean wait) {
		display(text);
	}

	@Override
	public DeviceResponse deviceAccess(DeviceRequest request) {
		System.out.println(request.getText());
		String line = readLine();
		DeviceResponse response = new DeviceResponse(line != null && !"cancel".equals(line.trim()));
		response.setOperatorInput(line == null ? null : line.trim());
		return response;
	}

	@Override
	public int getOperatorConfirmation(String prompt) {
		System.out.println(prompt + " (y/n)");
		String line = readLine();
		return line != null && "y".equalsIgnoreCase(line.trim()) ? IDialogueResponse.YES_RESPONSE
				: IDialogueResponse.NO_RESPONSE;
	}

	@Override
	public int getOperatorSelection(String prompt, String[] options) {
		System.out.println(prompt);
		for (int i = 0; i < options.length; i++) {
			System.out.println((i + 1) + ") " + options[i]);
		}
		try {
			return Integer.parseInt(readLine().trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	@Override
	public void print(String text) {
		System.out.println("PRINT:\n" + text);
	}

	@Override
	public void deviceEvent(DeviceEvent event) {
		System.out.println("EVENT: " + event.getEventType());
	}
}
