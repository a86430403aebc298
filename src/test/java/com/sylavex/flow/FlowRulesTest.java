package com.sylavex.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sylavex.AmountFormatter2;
import com.sylavex.AppContext;
import com.sylavex.ByteFlagSet;
import com.sylavex.DataTag;
import com.sylavex.DefaultDeviceSupport;
import com.sylavex.ManualTransaction;
import com.sylavex.NepWebClient;
import com.sylavex.PaymentTransaction;
import com.sylavex.PaymentTransactionFlow;
import com.sylavex.TlvParser;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Rules the payment flows rest on: keyed card checks, amount formatting, the decisions taken from
 * the server's TVR flags, and the transaction result they lead to. The server side is a loopback
 * HTTP endpoint answering each call with the next scripted XPDE response.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowRulesTest {

    private static final int TVR = 14672642, RISK_BLOCK = 14672697, STATUS_FLAGS = 14672698,
            ALLOW_FORCE = 14672160, REFERRAL = 14672205, RESULT = 14672409;

    private final List<XPDEResponse> answers = new LinkedList<XPDEResponse>();
    private final List<String> calls = new ArrayList<String>();
    private HttpServer server;

    /** Answers UI requests whose text contains a key with its replies in turn (the last repeats). */
    static final class Ui implements UICallback {
        final Map<String, LinkedList<String>> script = new LinkedHashMap<String, LinkedList<String>>();
        final List<String> posted = new ArrayList<String>();

        Ui on(String text, String... replies) {
            script.put(text, new LinkedList<String>(Arrays.asList(replies)));
            return this;
        }

        @Override
        public String postUIRequest(UIRequest request) {
            posted.add(request.getMessage());
            for (Map.Entry<String, LinkedList<String>> e : script.entrySet()) {
                if (request.getMessage() != null && request.getMessage().contains(e.getKey())) {
                    return e.getValue().size() > 1 ? e.getValue().poll() : e.getValue().peek();
                }
            }
            return request.getActionType() == ActionType.MESSAGE ? "" : null;
        }

        int count(String text) {
            int n = 0;
            for (String m : posted) if (m != null && m.contains(text)) n++;
            return n;
        }

        @Override public void transactionEnded(TransactionResponse r) { }
        @Override public void loginEnded(LoginResponse r) { }
        @Override public void getTerminalInformationEnded(TerminalInformation r) { }
        @Override public void fetchLocalTransactionListEnded(int count) { }
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private NepWebClient client() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            calls.add(body.toString("UTF-8"));
            String xml;
            try {
                xml = NepWebClient.serialize2(answers.remove(0));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] answer = ("<Envelope><Body><R><xmlResponse>" + xml.replace("&", "&amp;").replace("<", "&lt;")
                    + "</xmlResponse></R></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        NepWebClient client = new NepWebClient(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/nepweb"},
                1, null, false);
        client.callback = new AppContext("caissier1", "SN1", "DEV1", "Android", "Sylavex", "1.0");
        return client;
    }

    /** A Success answer whose first transaction data carries the given app tags. */
    private static XPDEResponse answer(String result, TlvParser appTags) {
        XPDEResponse response = new XPDEResponse();
        response.responseBody = new ResponseBody();
        response.responseBody.globalStatus = new Status();
        response.responseBody.globalStatus.result = result;
        TransactionData data = new TransactionData();
        data.appTags = appTags.toString();
        response.responseBody.transactionDataList = new ArrayList<TransactionData>(Arrays.asList(data));
        return response;
    }

    private static TlvParser tags(DataTag... flags) {
        ByteFlagSet tvr = new ByteFlagSet();
        for (DataTag flag : flags) tvr.setTag(flag);
        TlvParser tags = new TlvParser();
        tags.put(TVR, tvr.toString());
        tags.put(STATUS_FLAGS, new ByteFlagSet().toString());
        return tags;
    }

    private static TlvParser completion(int result) {
        TlvParser tags = new TlvParser();
        tags.put(RESULT, result);
        return tags;
    }

    /** mode 1 debit, 2 credit, 3 void (PaymentTransaction's constructor modes). */
    private static PaymentTransaction transaction(int mode, long amount) {
        PaymentTransaction transaction = new PaymentTransaction(mode, amount, 2, "EUR", 978, "M-1", null, false, null, null);
        transaction.ephemeralKey = "QR-0123456789ABCDEF";
        return transaction;
    }

    private NepWebClient nepweb;

    private int pay(Ui ui, PaymentTransaction transaction) throws Exception {
        if (nepweb == null) nepweb = client();
        return new PaymentTransactionFlow(ui, transaction, new DefaultDeviceSupport(RuntimeEnvironment.getApplication()),
                nepweb, null).execute();
    }

    @Test
    public void amountsAreFormattedWithTheirCurrency() {
        assertEquals("123,45 \u20AC", AmountFormatter2.formatAmount(12345, new Currency("EUR", 2, 978)));
        assertEquals("0,05 \u20AC", AmountFormatter2.formatAmount(5, new Currency("EUR", 2, 978)));
        assertEquals("0,50 \u20AC", AmountFormatter2.formatAmount(50, null));
        assertEquals("1500 \u00A5", AmountFormatter2.formatAmount(1500, new Currency("JPY", 0, 392)));
        assertEquals("1,00 SEK", AmountFormatter2.formatAmount(100, new Currency("SEK", 2, 752)));
    }

    @Test
    public void keyedCardNeedsLuhnNumberAndMmaaExpiry() throws Exception {
        NepWebClient client = client();
        DefaultDeviceSupport device = new DefaultDeviceSupport(RuntimeEnvironment.getApplication());

        Ui ui = new Ui().on("Numero de carte", "VALIDER;4111111111111112", "VALIDER;4111111111111111")
                .on("(MMAA)", "VALIDER;1325", "VALIDER;0100", "VALIDER;0130");
        PaymentTransaction debit = transaction(1, 1000);
        assertEquals(1, new ManualTransaction(ui, debit, device, client, null).validate());
        assertEquals("4111111111111111", debit.cardEntry.label);
        assertEquals("0130", debit.cardEntry.value);
        assertEquals(1, ui.count("PAN INVALIDE"));
        assertEquals(2, ui.count("DATE INVALIDE"));

        ui = new Ui().on("Numero de carte", "VALIDER;4970100000000000", "VALIDER;4970100000000001", "VALIDER;12");
        assertEquals(-1, new ManualTransaction(ui, transaction(1, 1000), device, client, null).validate());
        assertEquals(3, ui.count("PAN INVALIDE"));
        assertEquals(0, ui.count("(MMAA)"));

        // a credit is keyed by card too; the cashier's cancel ends the entry
        ui = new Ui().on("Numero de carte", "ANNULER");
        assertEquals(-1, new ManualTransaction(ui, transaction(2, 1000), device, client, null).validate());
        assertEquals(1, ui.count("Numero de carte"));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void serverFlagsDecideAuthorizationForcingAndResult() throws Exception {
        // accepted at opening without referral: no authorization, completion 01 -> success
        answers.add(answer("Success", tags()));
        answers.add(answer("Success", completion(1)));
        PaymentTransaction ok = transaction(1, 1000);
        assertEquals(1, pay(new Ui(), ok));
        assertEquals(2, calls.size());
        assertEquals(0, ok.transactionResult);
        assertEquals("Success", ok.globalResult);

        // amount too high: declined before any authorization, the completion reports the refusal
        calls.clear();
        answers.add(answer("Success", tags(DataTag.AMOUNT_TOO_HIGH)));
        answers.add(answer("Success", completion(2)));
        PaymentTransaction tooHigh = transaction(1, 900000);
        assertEquals(1, pay(new Ui(), tooHigh));
        assertEquals(2, calls.size());
        assertEquals(1, tooHigh.transactionResult);
        assertTrue(calls.get(1).contains("Completion"));

        // referral -> authorization refused; forcing allowed and no risk bit in common: forced
        for (boolean riskHit : new boolean[]{false, true}) {
            calls.clear();
            TlvParser open = tags(DataTag.AMOUNT_ABOVE_FLOOR_LIMIT);
            open.put(REFERRAL, true);
            open.put(RISK_BLOCK, riskHit ? "0000008000" : "0000000000");
            TlvParser refused = tags(DataTag.AUTHORIZATION_REFUSED);
            refused.put(ALLOW_FORCE, true);
            answers.add(answer("Success", open));
            answers.add(answer("Refused", refused));
            answers.add(answer("Success", completion(riskHit ? 2 : 1)));
            Ui ui = new Ui().on("FORCAGE", "OUI");
            PaymentTransaction forced = transaction(1, 60000);
            assertEquals(1, pay(ui, forced));
            assertEquals(3, calls.size());
            assertTrue(calls.get(1).contains("Authorization"));
            assertEquals(riskHit ? 0 : 1, ui.count("FORCAGE"));
            assertEquals(riskHit, !forced.getTransactionTvr().hasTag(DataTag.FORCED_AFTER_CALL));
            assertEquals(riskHit ? 1 : 0, forced.transactionResult);
        }
    }

    @Test
    public void confirmationsAndFailuresMapToRefusedOrError() throws Exception {
        // a void the merchant does not confirm ("ANNULATION ?") is aborted
        answers.add(answer("Success", tags()));
        answers.add(answer("Success", completion(2)));
        Ui ui = new Ui().on("ANNULATION ?", "NON");
        PaymentTransaction voided = transaction(3, 1000);
        assertEquals(1, pay(ui, voided));
        assertEquals(0, ui.count("CREDIT ?"));
        assertEquals(1, voided.transactionResult);
        assertTrue(voided.getTransactionTvr().hasTag(DataTag.MERCHANT_ABORT));

        // a duplicate the cashier does not take on is an error: nothing more is sent
        calls.clear();
        answers.add(answer("Success", tags(DataTag.DUPLICATE_TRS)));
        PaymentTransaction duplicate = transaction(1, 1000);
        assertEquals(-1, pay(new Ui().on("en double", "ANNULER"), duplicate));
        assertEquals(1, calls.size());
        assertEquals("Error", duplicate.globalResult);
        assertEquals(1, duplicate.transactionResult);

        // no server: error without any result from it
        server.stop(0);
        PaymentTransaction unreachable = transaction(1, 1000);
        assertEquals(-1, pay(new Ui(), unreachable));
        assertEquals("Error", unreachable.globalResult);
        assertFalse(unreachable.transactionResult == 0);
        assertNull(unreachable.completionResponse);
    }

    @Test
    public void keyedIdentifierIsAskedAgainAfterAnEmptyEntry() throws Exception {
        PaymentTransaction keyed = transaction(1, 1000);
        keyed.ephemeralKey = null;
        keyed.entryMode = EntryModeEnumeration.ENTRY_MODE_KEYED;
        Ui ui = new Ui().on("Identifiant", "VALIDER", "VALIDER;ID-0123456789ABCDEF");
        assertEquals(1, new PaymentTransactionFlow(ui, keyed, new DefaultDeviceSupport(RuntimeEnvironment.getApplication()),
                client(), null).validate());
        assertEquals("ID-0123456789ABCDEF", keyed.ephemeralKey);
        assertEquals(1, ui.count("PAN INVALIDE"));
        assertEquals(2, ui.count("Identifiant"));
    }

    @Test
    public void terminalRiskBitsForbidForcing() throws Exception {
        TlvParser open = tags();
        open.put(REFERRAL, true);
        open.put(RISK_BLOCK, "0000008000");
        TlvParser refused = tags(DataTag.AUTHORIZATION_REFUSED);
        refused.put(ALLOW_FORCE, true);
        answers.add(answer("Success", open));
        answers.add(answer("Refused", refused));
        answers.add(answer("Success", completion(2)));
        Ui ui = new Ui().on("FORCAGE", "OUI");
        PaymentTransaction transaction = transaction(1, 60000);
        DefaultDeviceSupport device = new DefaultDeviceSupport(RuntimeEnvironment.getApplication()) {
            @Override
            public byte[] getRawData() {
                return new byte[]{0, 0, 0, (byte) 0x80, 0};
            }
        };
        assertEquals(1, new PaymentTransactionFlow(ui, transaction, device, client(), null).execute());
        assertEquals(0, ui.count("FORCAGE"));
        assertEquals(1, transaction.transactionResult);
    }
}
