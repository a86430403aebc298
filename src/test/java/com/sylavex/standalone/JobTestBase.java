package com.sylavex.standalone;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.standalone.controller.StandAloneClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.logging.Logger;

import standin.nepweb.NepWebServer;

/** A StandAloneClient driven as a caller drives it, against the NepWeb stand-in on 127.0.0.1 (free port). */
abstract class JobTestBase {
    /**
     * EUR with 2 decimals and numeric code 978, used for every run() payment.
     */
    static final Currency EUR = new Currency("EUR", 2, 978);
    NepWebServer server;
    TestUi ui;
    StandAloneClient client;

    @Before
    public void startClient() throws Exception {
        server = new NepWebServer();
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is put into the Robolectric secure settings before the client is
        // created.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ui = new TestUi();
        client = new StandAloneClient(ui, Logger.getLogger("test"), false, context);
        client.start();
    }

    @After
    public void stopClient() {
        // The client is interrupted before the server stops.
        client.interrupt();
        server.stop();
    }

    LoginRequest loginRequest(String user, String password, String token) {
        // The third argument is null for a plain login; LoginJobsTest uses it to carry a password
        // change.
        return new LoginRequest(user, password, token, new String[]{server.url()}, LoadBalancingAlgorithm.FIRST_ALIVE,
                (String) null, "test");
    }

    LoginResponse login(String user, String password) throws InterruptedException {
        client.login(loginRequest(user, password, null));
        return ui.next(LoginResponse.class);
    }

    /** Logs caissier1 in (merchant 1000123: QR, keyed card with NO SHOW / supplementary invoice). */
    LoginResponse loginCashier() throws InterruptedException {
        LoginResponse r = login("caissier1", "Caisse#1");
        assertEquals(GlobalStatus.SUCCESS, r.getGlobalStatus());
        return r;
    }

    TransactionResponse run(TransactionType type, long amount, String merchantTransactionId) throws InterruptedException {
        // The amount is in cents of EUR, and forceCall is always false here.
        client.startTransaction(new TransactionRequest(type, amount, EUR, false, merchantTransactionId));
        return ui.next(TransactionResponse.class);
    }
}
