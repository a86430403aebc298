/*
 * Drives the client end to end against a terminal started on the default port for each test: a
 * test calls one client job, then blocks on the Recorder's queue for the typed result and checks
 * it, along with what the terminal logged as received. setUp builds a fresh terminal and client,
 * and tearDown stops the client, waits for its thread and closes the terminal, in that order.
 * Checks that depend on timing poll through waitFor with a 10 s limit. One test also starts a
 * local web server so the client's relay path can be read back from the server.
 */
package com.sylavex.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylavex.MessageProxy;
import com.sylavex.NepWebClient;
import com.sylavex.XpdeRequestFactory;
import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.allpos.AllPosTerminal;
import standin.nepweb.NepWebServer;

/** The AllPosClient jobs, driven as a caller does, against the stand-in terminal on 127.0.0.1:8888. */
@RunWith(RobolectricTestRunner.class)
public class AllPosClientTest {

	/**
	 * Two decimal places, so amounts are in minor units: 1250 is 12,50 EUR and 250000 is 2500,00
	 * EUR.
	 */
	private static final Currency EUR = new Currency("EUR", 2, 978);

	/**
	 * Shared by every client a test creates, so results from a replaced client still reach the
	 * same queue.
	 */
	private final Recorder recorder = new Recorder();
	private final Logger logger = Logger.getLogger("allpos-test");
	private AllPosTerminal terminal;
	private AllPosClient client;

	@Before
	public void setUp() throws Exception {
		// A new terminal per test, so its counters, flags and received log start empty each time.
		terminal = new AllPosTerminal(AllPosTerminal.DEFAULT_PORT);
		// Level OFF keeps the client's logging out of the test output.
		logger.setLevel(Level.OFF);
		client = new AllPosClient(recorder, logger, RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void tearDown() throws Exception {
		// shutdown alone does not wait, so join bounds the wait for the client thread to 2 s
		// before the terminal goes away under it.
		client.shutdown();
		client.join(2000);
		terminal.close();
	}

	/**
	 * Blocks up to 10 s for the login callback, so a test that calls this starts from a logged-in
	 * client or fails here.
	 */
	private LoginResponse logIn() throws InterruptedException {
		LoginRequest request = new LoginRequest("alice", "secret", null, new String[] { "x" }, LoadBalancingAlgorithm.FIRST_ALIVE, "127.0.0.1", "acme");
		request.setMerchantId("M1");
		client.login(request);
		return recorder.next(LoginResponse.class);
	}

	@Test
	public void login() throws Exception {
		// The currency list in the response carries the terminal's currency, checked by both its
		// alpha and numeric code.
		LoginResponse response = logIn();
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertNotNull(response.getToken());
		assertEquals("EUR", response.getCurrencyList().get(0).getAlphaCode());
		assertEquals(978, response.getCurrencyList().get(0).getNumericalCode());
		// the app acknowledged the terminal's response with a PosStatus
		waitFor(() -> terminal.received.contains("PosStatus/Login"));
	}

	@Test
	public void debitAndCredit() throws Exception {
		// The sequence numbers 000001 then 000002 on the tickets show that the terminal counts
		// transactions across one session.
		logIn();
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 1250, EUR, false, "T1"));
		TransactionResponse debit = recorder.next(TransactionResponse.class);
		assertEquals(GlobalStatus.SUCCESS, debit.getGlobalStatus());
		assertEquals("Debit 1250 EUR AUTO 000001", debit.getCustomerTicket());

		client.startTransaction(new TransactionRequest(TransactionType.CREDIT, 300, EUR, false, "T2"));
		TransactionResponse credit = recorder.next(TransactionResponse.class);
		assertEquals(GlobalStatus.SUCCESS, credit.getGlobalStatus());
		assertEquals("Refund 300 EUR AUTO 000002", credit.getCustomerTicket());
	}

	@Test
	public void loginAndDebitRelayedToTheServer() throws Exception {
		// The server is stopped in the finally block so a failed assertion does not leave it
		// running for later tests.
		NepWebServer server = new NepWebServer();
		server.start();
		try {
			String[] urls = { server.url() };
			// A wrong password must come back REFUSED before the correct one is tried on the same
			// client.
			client.login(new LoginRequest("caissier1", "wrong", null, urls, LoadBalancingAlgorithm.FIRST_ALIVE, "127.0.0.1", "acme"));
			assertEquals(GlobalStatus.REFUSED, recorder.next(LoginResponse.class).getGlobalStatus());
			client.login(new LoginRequest("caissier1", "Caisse#1", null, urls, LoadBalancingAlgorithm.FIRST_ALIVE, "127.0.0.1", "acme"));
			LoginResponse login = recorder.next(LoginResponse.class);
			assertEquals(GlobalStatus.SUCCESS, login.getGlobalStatus());

			client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 2750, EUR, false, "R1"));
			assertEquals(GlobalStatus.SUCCESS, recorder.next(TransactionResponse.class).getGlobalStatus());
			// Zero offline transactions means the accepted debit was not kept on the terminal for
			// later upload.
			assertEquals(0, terminal.offlineCount);
			// above the merchant's maximum (2000,00 EUR)
			client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 250000, EUR, false, "R2"));
			assertEquals(GlobalStatus.REFUSED, recorder.next(TransactionResponse.class).getGlobalStatus());

			// the server holds the accepted debit in the session the terminal opened
			List<Row> rows = new NepWebClient(urls, LoadBalancingAlgorithm.FIRST_ALIVE.code, null, false).callWebMethod(XpdeRequestFactory
					.createGetDataRequest("caissier1", login.getToken(), "View_Transaction", 1, 1, 1, 10, null)).responseBody.getDataResponse.body.rowList;
			assertEquals(1, rows.size());
			assertEquals("R1", rows.get(0).fieldList.get(0).val);
			assertEquals("ACCEPTED", rows.get(0).fieldList.get(3).val);
		} finally {
			server.stop();
		}
	}

	@Test
	public void terminalInformation() throws Exception {
		logIn();
		client.getTerminalInformation();
		TerminalInformation information = recorder.next(TerminalInformation.class);
		// The expected serial is built from the port, so it follows the terminal if DEFAULT_PORT
		// changes.
		assertEquals("SI" + AllPosTerminal.DEFAULT_PORT, information.getSerialNumber());
		assertEquals("1.0", information.getClientVersion());
	}

	@Test
	public void localTransactionList() throws Exception {
		// Set before login so the terminal already holds two offline transactions when the count
		// is fetched.
		terminal.offlineCount = 2;
		logIn();
		client.fetchLocalTransactionList();
		assertEquals(Integer.valueOf(2), recorder.next(Integer.class));
		assertTrue(terminal.received.contains("PosRequest/Logout"));
	}

	@Test
	public void sendUiRequest() throws Exception {
		logIn();
		// The call itself returns null; the terminal's reaction is checked afterwards by polling.
		assertNull(client.sendUiRequest(new UIRequest(ActionType.MESSAGE, "BIENVENUE")));
		waitFor(() -> "BIENVENUE".equals(terminal.shownText));
		// the terminal's answer replaced the placeholder the watchdog would deliver
		waitFor(() -> terminal.received.contains("PosStatus/EftDisplay") && AllPosClient.getPendingResponse(client) == null);
	}

	@Test
	public void terminalQuestionAnsweredThroughCallback() throws Exception {
		// With questionText set, the terminal asks this question during the debit; the Recorder's
		// answer of NON must turn the debit into REFUSED.
		terminal.questionText = "TRANSACTION EN DOUBLE\nCONTINUER ?";
		recorder.answer = "NON";
		logIn();
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 500, EUR, false, "T3"));
		assertEquals(GlobalStatus.REFUSED, recorder.next(TransactionResponse.class).getGlobalStatus());
		UIRequest question = recorder.uiRequests.get(0);
		assertEquals(ActionType.QUESTION, question.getActionType());
		assertEquals("TRANSACTION EN DOUBLE\nCONTINUER ?", question.getMessage());
		// The question reaches the callback with both choices as labels, in the order given here.
		assertArrayEquals(new String[] { "OUI", "NON" }, question.getLabelList());
		assertEquals(MessageCode.REFERRAL_NUMBER, question.getCode());
	}

	@Test
	public void abortEndsTheTransactionTheTerminalHolds() throws Exception {
		logIn();
		// Silent after login, so the debit stays pending; waiting for a pending response makes
		// sure abort hits a transaction in progress.
		terminal.silent = true;
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 700, EUR, false, "T4"));
		waitFor(() -> AllPosClient.getPendingResponse(client) != null);
		client.abort();
		assertEquals(GlobalStatus.REFUSED, recorder.next(TransactionResponse.class).getGlobalStatus());
		assertTrue(terminal.received.contains("PosAbort/PosAbort"));
	}

	@Test
	public void logoffAndShutdown() throws Exception {
		logIn();
		assertTrue(terminal.isConnected());
		client.logoff();
		// logoff returns before the link is dropped, hence the poll instead of a direct check.
		waitFor(() -> !terminal.isConnected());
		client.shutdown();
		client.join(2000);
		assertFalse(client.isAlive());
	}

	@Test
	public void watchdogAnswersWhenTerminalStaysSilent() throws Exception {
		// a shut-down client cannot be restarted: the caller makes a new one, which the watchdog serves
		client.shutdown();
		// Replacing the field makes tearDown shut down this new client rather than the old one.
		client = new AllPosClient(recorder, logger, RuntimeEnvironment.getApplication(), false);
		terminal.silent = true;
		LoginRequest request = new LoginRequest("alice", "secret", null, new String[] { "x" }, LoadBalancingAlgorithm.FIRST_ALIVE, "127.0.0.1", "acme");
		client.login(request);
		waitFor(() -> AllPosClient.getPendingResponse(client) != null);
		// 95 s of silence since the terminal acknowledged the request
		MessageProxy.lastActivityTime = System.currentTimeMillis() - 95000;
		LoginResponse response = recorder.next(LoginResponse.class);
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		assertEquals(Arrays.asList(104), response.getExtendedResultList());
	}

	@Test
	public void loginWithoutTerminalGivesConnectionError() throws Exception {
		// With the terminal closed before login, the client cannot connect and must still deliver
		// a LoginResponse, with ERROR and 105, rather than no callback at all.
		terminal.close();
		LoginResponse response = logIn();
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		assertEquals(Arrays.asList(105), response.getExtendedResultList());
	}

	/**
	 * Polls every 10 ms and fails with a message once 10 s pass, so a condition that never holds
	 * ends the test instead of hanging it.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The caller's callback: records what comes back, answers questions with {@link #answer}. */
	static final class Recorder implements UICallback {
		/**
		 * Holds every callback result in arrival order, whatever its type; next takes them off one
		 * at a time.
		 */
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		/**
		 * A copy-on-write list, so the test can read it while callbacks may still be adding to it.
		 */
		final List<UIRequest> uiRequests = new CopyOnWriteArrayList<UIRequest>();
		/**
		 * Volatile because the test sets it and postUIRequest reads it; null when a test sets no
		 * answer.
		 */
		volatile String answer;

		<T> T next(Class<T> type) throws InterruptedException {
			// A timeout gives null, which fails the isInstance check with a message naming the
			// type that was expected.
			Object result = results.poll(10, TimeUnit.SECONDS);
			assertTrue("expected a " + type.getSimpleName() + ", got " + result, type.isInstance(result));
			return type.cast(result);
		}

		@Override
		public String postUIRequest(UIRequest uiRequest) {
			uiRequests.add(uiRequest);
			return answer;
		}

		@Override
		public void loginEnded(LoginResponse loginResponse) {
			results.add(loginResponse);
		}

		@Override
		public void transactionEnded(TransactionResponse transactionResponse) {
			results.add(transactionResponse);
		}

		@Override
		public void getTerminalInformationEnded(TerminalInformation terminalInformation) {
			results.add(terminalInformation);
		}

		@Override
		public void fetchLocalTransactionListEnded(int localTransactionsCount) {
			// The int is boxed into an Integer, which is why tests take it with
			// next(Integer.class).
			results.add(localTransactionsCount);
		}
	}
}
