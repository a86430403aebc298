/*
 * Drives AllPosClient through a login, a debit and a terminal-information request against an
 * AllPosTerminal run in-process, printing each answer. The client reports results through the
 * UICallback, whose end methods put each answer on one shared blocking queue. The test thread
 * polls that queue after each request, so the requests run one at a time, each sent only after the
 * previous answer arrived or 10 s passed. The client is shut down and joined before
 * try-with-resources closes the terminal.
 */
package allpos;

import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.allpos.AllPosTerminal;

/**
 * A caller of AllPosClient: logs in to the terminal at 127.0.0.1 (the stand-in AllPos terminal,
 * started here on port 8888), makes a debit and asks for the terminal information.
 * Run: mvn -q -B test -Dtest=AllPosExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AllPosExample {

	@Test
	public void run() throws Exception {
		// Try-with-resources closes the terminal whenever the block exits, including when a print
		// throws.
		try (AllPosTerminal terminal = new AllPosTerminal(AllPosTerminal.DEFAULT_PORT)) {
			terminal.displayText = "INSEREZ CARTE";
			// The client's callback thread adds to this queue and the test thread polls it; being
			// unbounded, add never blocks the client.
			final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
			UICallback callback = new UICallback() {
				// Only prints the request and answers it with null.
				public String postUIRequest(UIRequest request) {
					System.out.println("terminal shows: " + request.getMessage() + " (" + request.getCode() + ")");
					return null;
				}

				public void loginEnded(LoginResponse response) {
					results.add(response);
				}

				public void transactionEnded(TransactionResponse response) {
					results.add(response);
				}

				public void getTerminalInformationEnded(TerminalInformation information) {
					results.add(information);
				}

				public void fetchLocalTransactionListEnded(int count) {
					// The int is boxed to Integer before it is queued, since the queue holds
					// objects.
					results.add(count);
				}
			};
			Logger logger = Logger.getLogger("allpos-example");
			// Level.OFF silences the client's logging, so the output holds only the println lines.
			logger.setLevel(Level.OFF);
			AllPosClient client = new AllPosClient(callback, logger, RuntimeEnvironment.getApplication(), false);

			LoginRequest login = new LoginRequest("alice", "secret", null, new String[] { "x" }, LoadBalancingAlgorithm.FIRST_ALIVE, "127.0.0.1", "acme");
			login.setMerchantId("M1");
			client.login(login);
			// poll returns null after 10 s without an answer, and the following print would then
			// throw NullPointerException; the cast holds because only one request is pending at a
			// time.
			LoginResponse loginResponse = (LoginResponse) results.poll(10, TimeUnit.SECONDS);
			System.out.println("login: " + loginResponse.getGlobalStatus() + ", token " + loginResponse.getToken() + ", currencies " + loginResponse.getCurrencyList());

			client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 1250, new Currency("EUR", 2, 978), false, "ORDER-1"));
			TransactionResponse debit = (TransactionResponse) results.poll(10, TimeUnit.SECONDS);
			System.out.println("debit: " + debit.getGlobalStatus() + ", ticket \"" + debit.getCustomerTicket() + "\"");

			client.getTerminalInformation();
			TerminalInformation information = (TerminalInformation) results.poll(10, TimeUnit.SECONDS);
			System.out.println("terminal: serial number " + information.getSerialNumber() + ", client version " + information.getClientVersion());

			// join(2000) waits at most 2000 ms for the client to stop before the terminal is
			// closed.
			client.shutdown();
			client.join(2000);
		}
	}
}
