package com.sylavex.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sylavex.AppContext;
import com.sylavex.MessageConstants;
import com.sylavex.NepWebClient;
import com.sylavex.XpdeRequestFactory;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.nepweb.NepWebServer;

/**
 * The login job of the protocol layer: a login built by XpdeRequestFactory goes through NepWebClient
 * (SOAP over HTTP) to the NepWeb stand-in, and the session is read back through AppContext.
 */
public class NepWebLoginTest {

    private NepWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new NepWebServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String closedLoopbackUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/nepweb";
        }
    }

    private static XPDEResponse login(NepWebClient client, String user, String password) throws Exception {
        XPDEResponse response = client.callWebMethod(
                XpdeRequestFactory.createLoginRequest(client.callback, user, password, "fr", null, "DEV-1", "PosMate"));
        client.callback.updateAppContext(response);
        return response;
    }

    @Test
    public void loginFillsTheSession() throws Exception {
        // the first URL refuses the connection: FIRST_ALIVE goes on to the stand-in
        NepWebClient client = new NepWebClient(new String[] { closedLoopbackUrl(), server.url() },
                LoadBalancingAlgorithm.FIRST_ALIVE.code, null, true);
        client.callback = new AppContext("caissier1", "SN-1", "DEV-1", null, null, null);

        login(client, "caissier1", "wrong");
        assertEquals("Refused", client.callback.getGlobalResult());
        assertEquals(Arrays.asList(64), client.callback.getExtendedResults());

        login(client, "caissier1", "Caisse#1");
        AppContext session = client.callback;
        assertEquals("Success", session.getGlobalResult());
        assertTrue(session.getUserToken().matches("[0-9a-f]{32}"));
        assertEquals("1000123", session.getMerchantIdentifier());
        assertEquals("S1", session.getStoreIdentifier());
        assertNotNull(session.getPosNumber());
        assertEquals("EUR:2:978;USD:2:840", session.getCurrencyList());
        assertEquals(978, session.getCurrencyCode());
        assertEquals(2, session.getAccessLevel());
        assertEquals("Boulangerie du Centre", session.getAppLabel());
        assertEquals(100, session.getMinAmount());
        assertEquals(200000, session.getMaxAmount());
        // transaction types (bit mask on TransactionType2 codes), flags and payment options
        assertEquals("1", session.getAppFlags().get("DEBIT"));
        assertEquals("1", session.getAppFlags().get("CREDIT"));
        assertEquals("1", session.getAppFlags().get("REVERSAL_DEBIT"));
        assertEquals("60", session.getAppFlags().get("CLI_AVT"));
        assertTrue(session.isAlipayEnabled() && session.isPlbsEnabled() && session.isNxsEnabled());
        assertEquals(0x0250, session.getEmvTagValue());

        // the session survives the stored form (serialize2/deserialize)
        AppContext restored = new AppContext("caissier1", null, "DEV-1", null, null, null);
        restored.updateAppContext(NepWebClient.deserialize(NepWebClient.serialize2(session.getResponse())));
        assertEquals(session.getUserToken(), restored.getUserToken());
        assertEquals("EUR:2:978;USD:2:840", restored.getCurrencyList());
    }

    @Test
    public void islandsAreListedThenLoggedInOneByOne() throws Exception {
        NepWebClient client = new NepWebClient(new String[] { server.url() }, LoadBalancingAlgorithm.ROUND_ROBIN.code, null, true);
        client.callback = new AppContext("ilots", "SN-2", "DEV-2", null, null, null);

        login(client, "ilots", "Ilots#2");
        assertEquals("Refused", client.callback.getGlobalResult());
        List<String> islands = new ArrayList<String>();
        for (MessageConstants entry : client.callback.entries) {
            islands.add(entry.id + "=" + entry.label);
        }
        assertEquals(Arrays.asList("I1=Ilot Nord", "I2=Ilot Sud"), islands);

        // as StandAloneClient does: one login per island, the island id going out as storeIdentifier
        for (MessageConstants entry : client.callback.entries) {
            client.callback.setSessionKey(entry.id);
            login(client, "ilots", "Ilots#2");
            assertEquals("Success", client.callback.getGlobalResult());
            assertEquals(entry.id, client.callback.getStoreIdentifier());
            assertEquals("2000456", client.callback.getMerchantIdentifier());
        }
        assertEquals("EUR:2:978", client.callback.getCurrencyList());
    }
}
