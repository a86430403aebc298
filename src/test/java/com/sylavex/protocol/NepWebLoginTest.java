package com.sylavex.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.AppContext;
import com.sylavex.NepWebClient;
import com.sylavex.XpdeRequestFactory;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;

import java.net.ServerSocket;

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

    @Test
    public void loginFillsTheSession() throws Exception {
        // the first URL refuses the connection: FIRST_ALIVE goes on to the stand-in
        NepWebClient client = new NepWebClient(new String[] { closedLoopbackUrl(), server.url() },
                LoadBalancingAlgorithm.FIRST_ALIVE.code, null, true);
        client.callback = new AppContext("caissier1", "SN-1", "DEV-1", null, null, null);

        client.callback.updateAppContext(client.callWebMethod(
                XpdeRequestFactory.createLoginRequest(client.callback, "caissier1", "Caisse#1", "fr", null, "DEV-1", "PosMate")));
        AppContext session = client.callback;
        assertEquals("Success", session.getGlobalResult());
        assertTrue(session.getUserToken().matches("[0-9a-f]{32}"));
        assertEquals("1000123", session.getMerchantIdentifier());
        assertEquals("EUR:2:978;USD:2:840", session.getCurrencyList());
        // transaction types allowed: a bit mask on the TransactionType2 codes
        assertEquals("1", session.getAppFlags().get("DEBIT"));
        assertEquals("1", session.getAppFlags().get("CREDIT"));
        assertEquals("1", session.getAppFlags().get("REVERSAL_DEBIT"));

        // the session survives the stored form (serialize2/deserialize)
        AppContext restored = new AppContext("caissier1", null, "DEV-1", null, null, null);
        restored.updateAppContext(NepWebClient.deserialize(NepWebClient.serialize2(session.getResponse())));
        assertEquals(session.getUserToken(), restored.getUserToken());
        assertEquals("EUR:2:978;USD:2:840", restored.getCurrencyList());
    }
}
