package com.sylavex.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.sylavex.mpos.lib.SylavexModule;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.ITiAppInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.nepweb.NepWebServer;

/**
 * The module's jobs as Titanium drives them: JS arguments arrive as Object[] holding a Map, results come
 * back as events fired on the module; this test plays the app's JS and answers each postUIRequest.
 */
@RunWith(RobolectricTestRunner.class)
public class SylavexModuleTest {
    private NepWebServer server;
    private SylavexModule module = new SylavexModule();
    /**
     * Unbounded queue of {eventName, data} pairs: the listener adds to it and next() takes from
     * it.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    /**
     * Scripted replies keyed by a piece of the prompt message; entries added before a job stay for
     * the rest of the test.
     */
    private final Map<String, String> answers = new HashMap<String, String>();

    @Before
    public void startHost() throws Exception {
        server = new NepWebServer();
        server.start();
        // The jdc app shell is set up as an activity before any test body runs; a test may build
        // another shell on top of it.
        Robolectric.buildActivity(com.sylavex.mposapp.jdc.MposJdcActivity.class).setup();
        // Every event is recorded first, so a postUIRequest also lands in the queue, where next()
        // skips it while looking for a result event.
        module.setEventListener((source, event, data) -> {
            events.add(new Object[]{event, data});
            if (event.equals("postUIRequest")) {
                try {
                    // The reply is sent back from inside the listener; a checked failure is
                    // rethrown unchecked because the lambda cannot declare it.
                    module.postUIRequestResult(answer((KrollDict) data));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** JS's answer: a scripted one by a piece of the message, else nothing for a message, else the first button. */
    private String answer(KrollDict request) {
        String message = request.getString("message");
        // HashMap order is not defined, so if several keys occur in one message any of them may
        // win; each key should match its own prompt.
        for (Map.Entry<String, String> e : answers.entrySet()) {
            if (message.contains(e.getKey())) return e.getValue();
        }
        String[] labels = (String[]) request.get("labelList");
        // Plain messages and requests without a labelList get an empty reply; otherwise the first
        // label is picked, e.g. labels {"A","B"} give "A".
        return request.getInt("actionType") == SylavexModule.ACTIONTYPE_MESSAGE || labels == null ? "" : labels[0];
    }

    /** The data of the next event with this name (the response proxy for responses); other events are skipped. */
    private KrollDict next(String name) throws InterruptedException {
        // Waits up to 60 seconds for each event; non-matching events are removed and lost, so
        // results must be asked for in the order the module fires them.
        for (Object[] e; (e = events.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (e[0].equals(name)) {
                KrollDict data = (KrollDict) e[1];
                // Result events carry their payload under "response"; unwrapping it lets callers
                // read fields such as globalStatus directly.
                return data.containsKey("response") ? (KrollDict) data.get("response") : data;
            }
        }
        // Reached only when the queue stays empty for 60 seconds.
        throw new AssertionError("no " + name + " event");
    }

    private static Object[] js(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException at the
        // last key.
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return new Object[]{map};
    }

    private KrollDict login() throws Exception {
        module.login(js("username", "caissier1", "password", "Caisse#1", "nepWebUrlList", new Object[]{server.url()},
                "loadBalancingAlgorithm", SylavexModule.LOADBALANCING_FIRST_ALIVE, "supplierName", "test"));
        return next("loginEnded");
    }

    private Object[] getData(KrollDict login, int view, String id) {
        Map<String, Object> filter = new HashMap<String, Object>();
        // Filter of 7 day-long periods, first page, 20 entries per page.
        filter.put("periodCount", 7);
        filter.put("timePeriod", SylavexModule.TIMEPERIOD_DAY);
        filter.put("page", 1);
        filter.put("perPage", 20);
        // Authenticates with the login's permanent token instead of the password; a null id asks
        // for a list, a non-null id for one item.
        return js("username", "caissier1", "permanentToken", login.getString("token"), "nepWebUrlList",
                new Object[]{server.url()}, "loadBalancingAlgorithm", 0, "viewName", view, "objectIdentifier", id,
                "requestFilter", filter);
    }

    @Test
    public void callsBeforeInitAreRefused_initTakesOneKnownCallbackTypeOnce() throws Exception {
        // start() stands for every entry point: each one refuses with the same message until init
        // has run.
        try {
            module.start(); // every call checks the same way
            fail("start before init");
        } catch (Exception expected) {
            assertEquals("Module not initialised: call init first", expected.getMessage());
        }
        try {
            // Callback type 2 is outside the known types and surfaces as
            // ArrayIndexOutOfBoundsException, not as the module's own message.
            module.init(2, false);
            fail("unknown callback type");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        module.init(SylavexModule.UICALLBACKTYPE_STANDARD, false);
        assertEquals("2.0.6-a-REV9269", module.getVersion());
        // A second init is refused even with a different callback type, so the first type stays in
        // force.
        try {
            module.init(SylavexModule.UICALLBACKTYPE_EXTENDED, false);
            fail("second init");
        } catch (Exception expected) {
            assertEquals("module already initialised", expected.getMessage());
        }
    }

    @Test
    public void appShellsStartAsRootActivityAndInitUsesIt() throws Exception {
        // This second shell is built after the jdc activity from startHost, and the client created
        // by init must hold this newer activity as its context.
        Activity jdc2 = Robolectric.buildActivity(com.sylavex.mposapp.jdc2.MposJdcActivity.class).setup().get();
        module.init(SylavexModule.UICALLBACKTYPE_STANDARD, false);
        // Both fields are private, so reflection reads the module's client and then that client's
        // context.
        Field client = SylavexModule.class.getDeclaredField("mMposClient");
        client.setAccessible(true);
        Field context = com.sylavex.common.client.controller.NepClientExtended.class.getDeclaredField("context");
        context.setAccessible(true);
        assertSame(jdc2, context.get(client.get(module)));

        ITiAppInfo jdc = new com.sylavex.mposapp.jdc.MposJdcAppInfo(null);
        ITiAppInfo two = new com.sylavex.mposapp.jdc2.MposJdcAppInfo(null);
        assertEquals("com.sylavex.mposapp.jdc", jdc.getId());
        assertEquals("com.sylavex.mposapp.jdc2", two.getId());
    }

    @Test
    public void standardCallback_startServesQueue_loginTerminalDevicesPrintClose() throws Exception {
        module.init(SylavexModule.UICALLBACKTYPE_STANDARD, false);
        // Before start the request only waits, so no event is fired yet.
        module.getTerminalInformation();
        assertTrue(events.isEmpty());
        module.start();
        // Terminal information is a fixed placeholder, checked here through the serial number.
        assertEquals("Non disponible", next("getTerminalInformationEnded").getString("serialNumber"));

        KrollDict login = login();
        assertEquals("Success", login.getString("globalStatus"));
        assertTrue(login.getBoolean("isSuccessful"));
        assertEquals(SylavexModule.GLOBALSTATUS_SUCCESS, (int) login.getInt("globalStatusEnum"));
        assertEquals("EUR", ((KrollDict[]) login.get("currencyList"))[0].getString("alphaCode"));
        assertTrue(login.getString("token").length() > 0);

        assertEquals("Device@Device;", module.getPairedDevices());
        // With a null first argument, an address and a ticket text, the print command reports
        // false.
        assertEquals(false, module.sendPrintCommand(new Object[]{null, "00:11:22:33:44:55", "TICKET"}));
        // close leaves getVersion still answering.
        module.close();
        assertEquals("2.0.6-a-REV9269", module.getVersion());
    }

    @Test
    public void extendedCallback_paymentAnsweredByJs_readBackAndNotified() throws Exception {
        module.init(SylavexModule.UICALLBACKTYPE_EXTENDED, false);
        module.start();
        KrollDict login = login();
        assertEquals("Success", login.getString("globalStatus"));

        Map<String, Object> eur = new HashMap<String, Object>();
        eur.put("alphaCode", "EUR");
        eur.put("fraction", 2);
        eur.put("numericalCode", 978);
        // 1250 with fraction 2 is 12,50 EUR, the figure checked in the detail below.
        Object[] debit = js("type", SylavexModule.TRANSACTIONTYPE_DEBIT, "amount", 1250, "currency", eur,
                "forceCall", false, "merchantTransactionId", "M1");
        // Answering the acquirer choice with "Retour" backs out of the payment, which then ends
        // with globalStatus Error.
        answers.put("Choix Accepteur", "Retour");
        module.startTransaction(debit);
        assertEquals("Error", next("transactionEnded").getString("globalStatus"));

        // The second attempt scans a QR code and confirms the scripted code; the same key replaces
        // the earlier "Retour" entry.
        answers.put("Choix Accepteur", "Scan code QR");
        answers.put("Identifiant / Code", "VALIDER;2876543210987654");
        module.startTransaction(debit);
        KrollDict payment = next("transactionEnded");
        assertEquals("Success", payment.getString("globalStatus"));
        assertNotNull(payment.getString("customerTicket"));

        module.getTransactionList(getData(login, SylavexModule.VIEWNAME_Transaction_View, null));
        KrollDict[] list = (KrollDict[]) next("getTransactionListEnded").get("transactionList");
        // Only the successful payment is listed; the backed-out attempt leaves no entry.
        assertEquals(1, list.length);
        // amountInCents comes back as a Long, hence 1250L.
        assertEquals(1250L, list[0].get("amountInCents"));
        // JS names one transaction as "<identifier>_<dateTime>" (the factory splits it on "_")
        module.getTransaction(getData(login, SylavexModule.VIEWNAME_Transaction_View,
                list[0].getString("identifier") + "_" + list[0].getString("dateTime")));
        // The formatted amount uses a comma: 1250 cents with fraction 2 gives "12,50 EUR".
        assertEquals("12,50 EUR", ((KrollDict[]) next("getTransactionEnded").get("transactionList"))[0].getString("amountAlpha"));

        module.getReconciliationList(getData(login, SylavexModule.VIEWNAME_Reconciliation_View, null));
        KrollDict[] sessions = (KrollDict[]) next("getReconciliationListEnded").get("reconciliationList");
        // The session counts the single successful debit.
        assertEquals("1", sessions[0].getString("debitCount"));
        module.getReconciliation(getData(login, SylavexModule.VIEWNAME_Reconciliation_View, sessions[0].getString("identifier")));
        assertNotNull(((KrollDict[]) next("getReconciliationEnded").get("reconciliationList"))[0].getString("report"));

        module.sendNotification(js("username", "caissier1", "permanentToken", login.getString("token"),
                "nepWebUrlList", new Object[]{server.url()}, "loadBalancingAlgorithm", 0,
                "notificationContact", "client@example.com", "notificationContent", "transaction;0",
                "notificationMode", SylavexModule.NOTIFICATIONMODE_EMAIL));
        assertTrue(next("sendNotificationEnded").getBoolean("isSuccessful"));
        assertTrue(server.outbox().toString(), server.outbox().get(server.outbox().size() - 1).contains("client@example.com"));
    }
}
