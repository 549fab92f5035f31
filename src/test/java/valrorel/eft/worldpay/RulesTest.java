/*
 * Checks three parsing rules directly, without a Payport: Message key lookup, how ClientSocket
 * splits a raw stream into status messages, and how a number setting that is missing or not a
 * number is read.
 */
package valrorel.eft.worldpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The parsing rules the jobs rest on. */
public class RulesTest {

	@Test
	public void getMatchesTheWholeKey() {
		Message message = new Message();
		message.add("12=1");
		message.add("1=ref");
		// A lookup of key 1 must not match key 12.
		assertEquals("ref", message.get(1));
		message = new Message();
		message.add("12=1");
		assertFalse(message.hasKey(1));
	}

	@Test
	public void statusIsSplitIntoInfoAndDataAndDialoguesKeepTheirLines() throws Exception {
		// A backlog of one is enough: the client connects before accept, and accept then takes
		// that connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket payport = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket core = server.accept()) {
			OutputStream out = payport.getOutputStream();
			// Three messages with nothing between them, each ended by 99=0: two info statuses,
			// then a dialogue whose lines are kept as they are.
			out.write("info:PROMPT Remove card99=0info:PROMPT ClearInstruction99=02=401\n3=Sign\n99=0".getBytes());
			ClientSocket socket = new ClientSocket(core);

			Message status = socket.receiveStatus();
			// The info text is split at its first space into the key PROMPT and the data "Remove
			// card"; when there is no space, there is no data field.
			assertEquals("PROMPT", status.get(IStatus.INFO));
			assertEquals("Remove card", status.get(IStatus.DATA));
			status = socket.receiveStatus();
			assertEquals("PROMPT", status.get(IStatus.INFO));
			assertFalse(status.hasKey(IStatus.DATA));
			assertEquals("2=401\n3=Sign\n99=0", socket.receiveStatus().toUnmaskedString());
		}
	}

	@Test
	public void bigDecimalSettingThatIsNoNumberIsNull() {
		// The file does not exist, so only the values set here and the defaults count.
		EPSWorldPayCoreProperties properties = new EPSWorldPayCoreProperties("no-such-file.properties");
		properties.setProperty("min.cashback", "five");
		assertNull(properties.getBigDecimal("min.cashback", null));
		// An unset key falls back to the default string, which is parsed.
		assertEquals("5", properties.getBigDecimal("max.cashback", "5").toString());
	}
}
