package com.sylavex.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.NotificationMode;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.common.client.model.Reconciliation;
import com.sylavex.common.client.model.RequestFilter;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TimePeriod;
import com.sylavex.common.client.model.Transaction;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.client.model.ViewName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 and 12: transaction and reconciliation lists and details, notifications by e-mail and SMS. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest extends JobTestBase {
    /**
     * The login token, reused as the permanent token for every data and notification request.
     */
    String token;

    @Before
    public void payTwice() throws Exception {
        token = loginCashier().getToken();
        // Both payments choose the QR scan and answer the code prompt with the shared QR value
        // from PaymentJobsTest.
        ui.on("Choix Accepteur", "Scan code QR").on("Identifiant / Code", PaymentJobsTest.QR);
        run(TransactionType.DEBIT, 1100, "L-1");
        run(TransactionType.DEBIT, 2200, "L-2");
    }

    GetDataResponse get(ViewName view, String id) throws InterruptedException {
        GetDataRequest request = new GetDataRequest("caissier1", token, new String[]{server.url()}, LoadBalancingAlgorithm.FIRST_ALIVE,
                view, id, new RequestFilter(1, TimePeriod.DAY, 1, 10));
        if (view == ViewName.Transaction_View) {
            // A null id asks for the list; otherwise the id picks one item.
            if (id == null) client.getTransactionList(request); else client.getTransaction(request);
        } else {
            if (id == null) client.getReconciliationList(request); else client.getReconciliation(request);
        }
        // Blocks for the next GetDataResponse; the assert below makes every call through get
        // require SUCCESS.
        GetDataResponse response = ui.next(GetDataResponse.class);
        assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
        return response;
    }

    @Test
    public void transactionAndReconciliationListsAndDetails() throws Exception {
        java.util.List<Transaction> list = get(ViewName.Transaction_View, null).getTransactionList();
        assertEquals(2, list.size());
        // The list is newest first, so L-2 sits at position 0.
        Transaction newest = list.get(0);
        assertEquals("L-2", newest.getIdentifier());
        assertEquals(2200, newest.getAmountInCents());
        // One transaction is asked for by "<identifier>_<dateTime>" of a listed one; its ticket
        // shows 2200 cents as "22,00".
        Transaction one = get(ViewName.Transaction_View, newest.getIdentifier() + "_" + newest.getDateTime()).getTransactionList().get(0);
        assertTrue(one.getCustomerTicket(), one.getCustomerTicket().contains("22,00"));

        java.util.List<Reconciliation> sessions = get(ViewName.Reconciliation_View, null).getReconciliationList();
        assertEquals(1, sessions.size());
        // Both debits fall in one session: the count is 2, and the report totals 1100 + 2200 =
        // 3300 cents, shown as "33,00".
        assertEquals("2", sessions.get(0).getDebitCount());
        Reconciliation session = get(ViewName.Reconciliation_View, sessions.get(0).getIdentifier()).getReconciliationList().get(0);
        assertTrue(session.getReport(), session.getReport().contains("33,00"));
    }

    @Test
    public void notificationsOfTransactionsAndReconciliationByMailAndSms() throws Exception {
        // Position 1 is the older L-1 payment, whose mail must show "11,00".
        Transaction first = get(ViewName.Transaction_View, null).getTransactionList().get(1);
        String session = get(ViewName.Reconciliation_View, null).getReconciliationList().get(0).getIdentifier();
        notify("client@example.org", "transaction;" + first.getIdentifier() + "_" + first.getDateTime(), NotificationMode.EMAIL);
        // "transaction;0" must yield the 22,00 text, the same amount as the newest transaction at
        // position 0.
        notify("+33600000001", "transaction;0", NotificationMode.SMS);
        notify("compta@example.org", "reconciliation;" + session, NotificationMode.EMAIL);
        notify("+33600000002", "reconciliation;" + session, NotificationMode.SMS);
        java.util.List<String> sent = server.outbox();
        // The outbox holds exactly these four messages, in the order they were sent.
        assertEquals(4, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("EMAIL client@example.org") && sent.get(0).contains("11,00"));
        assertTrue(sent.get(1), sent.get(1).startsWith("SMS +33600000001") && sent.get(1).contains("22,00"));
        assertTrue(sent.get(2), sent.get(2).startsWith("EMAIL compta@example.org") && sent.get(2).contains("33,00"));
        assertTrue(sent.get(3), sent.get(3).startsWith("SMS +33600000002"));
    }

    void notify(String contact, String content, NotificationMode mode) throws InterruptedException {
        client.sendNotification(new NotificationRequest("caissier1", token, new String[]{server.url()}, LoadBalancingAlgorithm.FIRST_ALIVE,
                contact, content, mode));
        // A notification answers with a plain SylavexResponse, which must be SUCCESS.
        assertEquals(GlobalStatus.SUCCESS, ui.next(SylavexResponse.class).getGlobalStatus());
    }

    @Test
    public void aListRequestWithoutServerAddressEndsInError() throws Exception {
        // An empty URL array leaves no server to call; the job still answers, with ERROR and
        // extended code 108.
        client.getTransactionList(new GetDataRequest("caissier1", token, new String[0], LoadBalancingAlgorithm.FIRST_ALIVE,
                ViewName.Transaction_View, null, new RequestFilter(1, TimePeriod.DAY, 1, 10)));
        GetDataResponse response = ui.next(GetDataResponse.class);
        assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
        assertEquals(java.util.Arrays.asList(108), response.getExtendedResultList());
    }
}
