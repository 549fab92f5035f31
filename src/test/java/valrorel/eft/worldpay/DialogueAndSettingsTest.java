/*
 * Drives sales through the core against a Payport started with a list of dialogue types and with
 * core settings given as key=value strings. Each test then checks what the scripted host was
 * shown, asked and printed, and what result came back. Each start call shuts down the previous
 * core and Payport and creates a fresh host, so the host's records after a start belong only to
 * the sales made since. Answers are queued before each sale and taken in the order the core asks
 * for them.
 */
package valrorel.eft.worldpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/** The jobs on the message and receipt channels and the settings that steer them. */
public class DialogueAndSettingsTest extends PayportTestBase {

	/**
	 * An empty dialogue list: the Payport runs a plain chip sale with no questions.
	 */
	private static final List<Integer> NONE = Collections.<Integer>emptyList();

	@Test
	public void statusKeysAreShownTranslatedWithTheirDataOrAsTheyAre() throws Exception {
		// The Payport sends the status keys AMOUNT with its data, INSERT_CARD and REMOVE_CARD;
		// with this folder the core shows them as translated text, with the amount appended.
		start(0, false, NONE, "yeseft.folder=stubs/yeseft");
		sale("12.50");
		assertTrue(host.of("display").containsAll(Arrays.asList("Amount 12.50", "Insert card", "Remove card")));

		// With a language that has no translations, the keys come through as they are and the data
		// follows the key with no space, as in "AMOUNT12.50".
		start(0, false, NONE, "yeseft.folder=stubs/yeseft", "language=xx_XX");
		sale("12.50");
		assertTrue(host.of("display").containsAll(Arrays.asList("AMOUNT12.50", "INSERT_CARD")));
	}

	@Test
	public void cashbackWithinTheLimitsIsAddedAndOutsideThemAskedAgain() throws Exception {
		start(0, false, Arrays.asList(IStatus.CASHBACK), "min.cashback=1", "max.cashback=50", "currency.symbol=$");
		// The answers run: yes to cashback, then 60, which is above max.cashback, so the core
		// shows the range and asks again; then yes, then 5.00. The tender is 12.50 plus 5.00,
		// which is 17.50.
		EPSResult result = sale("12.50", "y", "60", "y", "5.00");

		assertTrue(host.of("display").contains("Cashback out of range, minimum $1, maximum $50"));
		assertEquals(0, new BigDecimal("5").compareTo(result.getCashback()));
		assertEquals(0, new BigDecimal("17.50").compareTo(result.getTender()));
	}

	@Test
	public void suppressedCashbackAsksNothing() throws Exception {
		start(IStatus.CASHBACK);
		EPSRequest request = request(1, "12.50");
		// Set on the request rather than in the settings: the host is asked nothing and no
		// cashback is returned.
		request.putMiscellaneousData("suppress.cashback", "true");
		EPSResult result = core.authorise(request);

		assertTrue(result.isSuccessful());
		assertTrue(host.of("ask").isEmpty());
		assertNull(result.getCashback());
	}

	@Test
	public void signatureAcceptedPrintsTheMerchantReceiptOnceBeforeTheQuestion() throws Exception {
		start(IStatus.SIGNATURE);
		assertTrue(sale("12.50", "y").isSuccessful());

		List<String> calls = host.calls;
		// The Payport writes the merchant receipt, then asks about the signature, then writes the
		// customer receipt; the position of that print in the call log shows it came before the
		// question.
		int merchant = calls.indexOf("print:" + host.of("print").get(0));
		assertTrue(host.of("print").get(0).startsWith("MERCHANT COPY"));
		assertTrue(merchant < calls.indexOf("ask:Signature OK?"));
		assertEquals(2, host.of("print").size());
		assertEquals(Collections.singletonList("SIGNATURE"), host.of("event"));

		// Answering no makes the Payport decline the sale.
		assertFalse("declined", sale("12.50", "n").isSuccessful());
	}

	@Test
	public void signatureReprintPromptPrintsTheReceiptAgain() throws Exception {
		start(0, false, Arrays.asList(IStatus.SIGNATURE), "signature.reprint.prompt=Reprint?");
		// With a reprint prompt set, the merchant receipt is printed a second time before the
		// customer copy, which gives three prints.
		assertTrue(sale("12.50", "n", "y", "y").isSuccessful());
		assertEquals(host.of("print").get(0), host.of("print").get(1));
		assertEquals(3, host.of("print").size());
	}

	@Test
	public void referralCodeIsCheckedAndUpperCased() throws Exception {
		start(IStatus.REFERRAL);
		// The first code is refused because of its hyphen, so the core asks again; the second is
		// accepted, returned upper-cased and given the MANUAL status.
		EPSResult result = sale("80.00", "ab-12", "ab12");

		assertTrue(host.of("display").contains("Please enter letters and numbers only."));
		assertEquals(2, host.of("ask").size());
		assertTrue(host.of("ask").get(0).contains("MID: "));
		assertTrue(result.isSuccessful());
		assertEquals("AB12", result.getAuthorisationCode());
		assertEquals("MANUAL", result.getMiscellaneousData().get("Status"));

		// An empty code is still a successful host answer, and the core declines on it.
		assertFalse("blank code declines", sale("80.00", "").isSuccessful());
	}

	@Test
	public void fallbackAcceptedGivesTheSwipedEntryModeAndCancelledFails() throws Exception {
		start(IStatus.FALLBACK);
		EPSResult swiped = sale("10.00", "y");
		assertTrue(swiped.isSuccessful());
		// The Payport reports a swiped read after the chip fails; the core gives it entry mode 2,
		// where a chip sale gets 3.
		assertEquals(2, swiped.getCard().getEntryMode());

		assertFalse(sale("10.00", "n").isSuccessful());
	}

	@Test
	public void customerNotPresentAsksConfirmationAddressAndPostcode() throws Exception {
		start();
		// The answers are the confirmation, then the address line, then the postcode, which the
		// core asks for one at a time for the Payport's single address dialogue.
		host.answers.addAll(Arrays.asList("y", "1 High Street", "AB1 2CD"));
		EPSRequest request = request(1, "12.50");
		request.setCustomerNotPresent(true);
		EPSResult result = core.authorise(request);

		assertEquals(Arrays.asList("CNP confirmation\n12.50", "Please enter first address line",
				"Please enter postcode"), host.of("ask"));
		assertTrue(result.isSuccessful());
		assertEquals(1, result.getCard().getEntryMode());

		// With a fresh answer of no, the same request fails at the confirmation.
		host.answers.add("n");
		assertFalse("confirmation refused", core.authorise(request).isSuccessful());
	}

	@Test
	public void receiptSettingsStoreEmbedOrSuppressTheReceipts() throws Exception {
		start(0, false, NONE, "store.merchant.receipt=true");
		EPSResult stored = sale("12.50");
		// A stored merchant receipt comes back as the result's first text, targeted at the
		// Journal, instead of being printed.
		assertEquals("MERCHANT COPY", stored.getText().get(0));
		assertEquals(Collections.singletonList("Journal"), Arrays.asList(stored.getTextTargets(0)));
		assertEquals(1, host.of("print").size());
		assertTrue(host.of("print").get(0).startsWith("CUSTOMER COPY"));

		start(0, false, NONE, "embed.customer.receipt=true");
		EPSResult embedded = sale("12.50");
		assertEquals("CUSTOMER COPY", embedded.getText().get(0));
		assertEquals(1, host.of("print").size());
		assertTrue(host.of("print").get(0).startsWith("MERCHANT COPY"));

		start(0, false, NONE, "suppress.merchant.receipt=true");
		// A suppressed merchant receipt is neither printed nor returned.
		assertTrue(sale("12.50").getText().isEmpty());
		assertEquals(1, host.of("print").size());
		assertTrue(host.of("print").get(0).startsWith("CUSTOMER COPY"));
	}

	@Test
	public void responseTimeoutAnsweredNoFailsAndTheNextRequestWorks() throws Exception {
		// The Payport waits 300 ms plus the 1500 ms delay before answering, longer than the 300 ms
		// response timeout, so the core asks whether to keep waiting; the answer 2 is read as a
		// selection and the sale fails.
		start(1500, false, NONE, "response.timeout=300");
		EPSResult result = sale("12.50", "2");

		assertFalse(result.isSuccessful());
		assertTrue(host.of("ask").contains("A timeout occurred waiting for the PED.\nKeep waiting?"));
		// The logon still gets the PIN pad serial, so the abandoned wait does not spoil the next
		// request.
		assertEquals("PP-STANDIN-0042", core.logon("1", "7").getDeviceID());
	}

	@Test(expected = RuntimeException.class)
	public void anActionTheCoreDoesNotTakeThrows() throws Exception {
		start();
		// Action 4 is not one the core handles, and a RuntimeException is expected rather than a
		// failed result.
		core.authorise(request(4, "1.00"));
	}

	@Test
	public void reversalWithoutACardFails() throws Exception {
		start();
		EPSRequest reversal = request(1, "1.00");
		reversal.setReversal(true);
		// A reversal needs the original card; without one the core fails it.
		assertFalse(core.authorise(reversal).isSuccessful());
	}

	@Test
	public void requestClosedWithoutAnAnswerFailsTheSaleAndTheZReport() throws Exception {
		// This request port is used instead of the Payport's: it reads each request and closes the
		// connection without answering.
		ServerSocket server = requestPortAnswering(null);
		try {
			start(0, false, NONE, "request.port=" + server.getLocalPort());
			assertFalse(sale("1.00").isSuccessful());
			// The Z report fails on the unanswered connection just as the sale does.
			assertFalse(core.reconciliation(1).isSuccessful());
		} finally {
			server.close();
		}
	}
}
