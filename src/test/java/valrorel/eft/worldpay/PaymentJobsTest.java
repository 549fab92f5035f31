/*
 * Runs each payment job through the core as a host would, against a Payport that approves with its
 * one test card, and checks the result, the card details and the printed receipts. Sales, refunds
 * and reversals rely on the Payport's record of approved transactions, so later steps in a test
 * build on the PGTR and token of an earlier sale. Other tests cover the reports, reconnection
 * after the Payport restarts, shutdown while a channel is opening, and the PIN pad connection
 * check.
 */
package valrorel.eft.worldpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import stubs.Payport;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/** The payment jobs, through WorldPayCore as a host joins it, against the Payport stand-in. */
public class PaymentJobsTest extends PayportTestBase {

	@Test
	public void saleGivesTheHostTheApprovalTheCardAndBothReceipts() throws Exception {
		start();
		EPSResult result = sale("12.50");

		assertTrue(result.isSuccessful());
		assertEquals("ONLINE", result.getMiscellaneousData().get("Status"));
		assertEquals(0, new BigDecimal("12.50").compareTo(result.getTender()));
		assertNotNull(result.getAuthorisationCode());
		assertNotNull(result.getMerchantID());
		assertNotNull(result.getTerminalID());
		EPSCard card = result.getCard();
		assertEquals(result.getAcquirerTransactionReference(), card.getTransactionReference());
		assertNotNull(card.getTransactionReference());
		// The masked PAN keeps the last four digits and puts stars in place of the twelve before
		// them.
		assertTrue(card.getPan().matches("\\*{12}\\d{4}"));
		assertEquals(4, card.getExpiryMMYY().length());
		assertNotNull(card.getToken());
		// Entry mode 3 is what the core gives for the chip read the Payport reports on a
		// card-present sale.
		assertEquals(3, card.getEntryMode());
		List<String> printed = host.of("print");
		assertEquals(2, printed.size());
		assertTrue(printed.get(0).startsWith("MERCHANT COPY"));
		assertTrue(printed.get(1).startsWith("CUSTOMER COPY"));
	}

	@Test
	public void refundsWithAndWithoutTheSalesToken() throws Exception {
		start();
		EPSResult sale = sale("20.00");

		// A refund without the sale's card reads the card again, so it keeps the chip entry mode.
		EPSResult cardRefund = core.authorise(request(2, "5.00"));
		assertTrue(cardRefund.isSuccessful());
		assertEquals("chip", 3, cardRefund.getCard().getEntryMode());

		EPSRequest tokenRefund = request(2, "20.00");
		// With the sale's card and original transaction, the refund goes by the token and the
		// sale's PGTR, no card is read, and it gets a PGTR of its own.
		tokenRefund.setCard(sale.getCard());
		tokenRefund.setOriginalTransaction(sale);
		EPSResult refund = core.authorise(tokenRefund);
		assertTrue(refund.isSuccessful());
		assertEquals("token, no card", 1, refund.getCard().getEntryMode());
		assertNotEquals(sale.getAcquirerTransactionReference(), refund.getAcquirerTransactionReference());

		EPSRequest noPgtr = request(2, "20.00");
		// A card carrying only the token, with no original transaction, leaves no PGTR to check
		// against, so the refund fails.
		noPgtr.setCard(new EPSCard());
		noPgtr.getCard().setToken(sale.getCard().getToken());
		assertFalse(core.authorise(noPgtr).isSuccessful());
	}

	@Test
	public void reversalCancelsTheSaleOnceAndRefusesAnUnknownPgtr() throws Exception {
		start();
		EPSResult sale = sale("9.99");

		EPSRequest reversal = request(1, "9.99");
		reversal.setReversal(true);
		reversal.setCard(sale.getCard());
		reversal.setOriginalTransaction(sale);
		// The Payport marks the sale as cancelled, so the same reversal sent a second time is
		// refused.
		assertTrue(core.authorise(reversal).isSuccessful());
		assertFalse("already cancelled", core.authorise(reversal).isSuccessful());

		EPSRequest unknown = request(1, "9.99");
		unknown.setReversal(true);
		unknown.setCard(sale.getCard());
		// A PGTR that the Payport never approved is refused.
		unknown.getCard().setTransactionReference("12345");
		assertFalse(core.authorise(unknown).isSuccessful());
	}

	@Test
	public void logonGivesThePinpadSerialAndLogoffSucceeds() throws Exception {
		start();
		// The device ID is the serial the Payport returns for its PIN pad.
		assertEquals("PP-STANDIN-0042", core.logon("1", "7").getDeviceID());
		assertTrue(core.logoff().isSuccessful());
	}

	@Test
	public void reportsArePrintedUnderTheirTitleAndTheZReportClosesTheDay() throws Exception {
		start(0, false, Collections.<Integer>emptyList(), "print.x.report=true", "print.z.report=true");
		sale("12.50");
		// Clearing the log drops the sale's two receipts, so the X report becomes the first print.
		host.calls.clear();

		assertTrue(core.reconciliation(0).isSuccessful());
		String xReport = host.of("print").get(0);
		assertTrue(xReport.startsWith("** EFT X REPORT **\n"));
		// Each field is printed as its name padded to twelve columns followed by ": ", and the
		// counts cover the single 12.50 sale.
		assertTrue(xReport.contains("FCR         : 1\n"));
		assertTrue(xReport.contains("SaleCount   : 1\n"));
		assertTrue(xReport.contains("SaleTotal   : 12.50\n"));

		// A Z report clears the Payport's transactions and raises the FCR, so the next X report
		// shows FCR 2 and has no scheme section.
		assertTrue(core.reconciliation(1).isSuccessful());
		assertTrue(host.of("print").get(1).startsWith("** EFT Z REPORT **\n"));
		core.reconciliation(0);
		String afterDayEnd = host.of("print").get(2);
		assertTrue(afterDayEnd.contains("FCR         : 2\n"));
		assertFalse(afterDayEnd.contains("SaleCount"));
	}

	@Test
	public void reportFieldsWithWhiteSpaceBetweenThemArePrinted() throws Exception {
		// A hand-written answer whose report XML has a space and a tab between its elements.
		ServerSocket server = requestPortAnswering("3=1\n48=<Reports><FCR>7</FCR><ReportDate>17/12/2026</ReportDate>"
				+ "<Report> <Scheme>VISA</Scheme>\t<SaleCount>2</SaleCount> </Report></Reports>\n99=0\n");
		try {
			start(0, false, Collections.<Integer>emptyList(), "request.port=" + server.getLocalPort());
			assertTrue(core.reconciliation(0).isSuccessful());
			// The white space is skipped, and the Scheme line, padded to twelve columns, is
			// followed directly by the SaleCount line.
			assertTrue(host.of("print").get(0).contains("\nScheme      : VISA\nSaleCount   : 2\n"));
		} finally {
			server.close();
		}
	}

	@Test
	public void xReportIsNotPrintedWhenSwitchedOff() throws Exception {
		start(0, false, Collections.<Integer>emptyList(), "print.x.report=false");
		// The report still succeeds; only its printing is switched off.
		assertTrue(core.reconciliation(0).isSuccessful());
		assertTrue(host.of("print").isEmpty());
	}

	@Test
	public void receiptAndStatusChannelsReconnectToARestartedPayport() throws Exception {
		start();
		sale("1.00");
		payport.close();
		// The new Payport binds the same three ports, which the old one allows through address
		// reuse; getLocalPort still gives a port number after its server socket has been closed.
		payport = new Payport(payport.getRequestPort(), payport.getReceiptPort(), payport.getMessagePort(), 0, false,
				Collections.<Integer>emptyList());
		host.calls.clear();

		assertTrue(sale("1.00").isSuccessful());
		// The amount status shows that the message channel reconnected, and the two receipts show
		// that the receipt channel did.
		assertTrue(host.of("display").contains("Amount 1.00"));
		assertEquals(2, host.of("print").size());
		assertTrue(host.of("print").get(0).startsWith("MERCHANT COPY"));
	}

	@Test
	public void shutdownWhileTheStatusChannelIsBeingOpenedClosesIt() throws Exception {
		// A plain socket takes the message port, so the test accepts the core's status connection
		// itself.
		ServerSocket messagePort = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Logger logger = Logger.getLogger(RunnableSocket.class.getName());
		Handler shutdownWhileOpening = new Handler() {
			public void publish(LogRecord record) {
				// Shuts the core down from inside the logging call, right after the status
				// connector reports that its socket is open; the core field is already set,
				// because start assigns it before calling init.
				if (record.getMessage().endsWith("StatusConnector has opened its socket")) {
					core.shutdown();
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		logger.addHandler(shutdownWhileOpening);
		try {
			start(0, false, Collections.<Integer>emptyList(), "message.port=" + messagePort.getLocalPort());
			// The backlog lets the core's connect complete before this accept, so the core may
			// already have opened and shut the socket.
			Socket statusChannel = messagePort.accept();
			statusChannel.setSoTimeout(5000);
			// End of stream shows that the core closed the connection; the five-second timeout
			// turns a socket left open into an exception instead of a hang.
			assertEquals(-1, statusChannel.getInputStream().read());
		} finally {
			// The logger is shared by name, so the handler is removed to keep other tests from
			// shutting down their core on the same message.
			logger.removeHandler(shutdownWhileOpening);
			messagePort.close();
		}
	}

	@Test
	public void pedCheckLetsTheSaleGoOnWhenConnected() throws Exception {
		start(0, false, Collections.<Integer>emptyList(), "check.ped.connection=true");
		// With the PIN pad connected, the check passes and the sale goes ahead.
		assertTrue(sale("1.00").isSuccessful());
	}

	@Test
	public void pedCheckStopsTheSaleWhenDisconnected() throws Exception {
		start(0, true, Collections.<Integer>emptyList(), "check.ped.connection=true");
		assertFalse(sale("1.00").isSuccessful());
		// The Payport aborts the connection check, and this message is the only thing the host is
		// shown.
		assertEquals(Collections.singletonList("Pinpad unavailable"), host.of("display"));
	}
}
