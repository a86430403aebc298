package com.sylavex.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Jobs 1, 2 and 10: login (merchant prompt, islands, refusal), password reset and change, terminal information. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends JobTestBase {

    @Test
    public void loginAsksMerchantThenOffersIslandsAndRefusesBadPassword() throws Exception {
        // No user name and no merchant id: the merchant identifier is asked, checked and confirmed first
        ui.on("ENTRER IDENTIFIANT COMMERCANT", "VALIDER;999", "VALIDER;1000123");
        // User, password and token are all null and the merchant id is blank.
        LoginRequest merchantLogin = loginRequest(null, null, null);
        merchantLogin.setMerchantId("");
        client.login(merchantLogin);
        // The scripted answers are used in turn: 999 is rejected once, then 1000123 succeeds.
        assertEquals(GlobalStatus.SUCCESS, ui.next(LoginResponse.class).getGlobalStatus());
        assertEquals(1, ui.count("Identifiant invalide"));
        // The merchant's name lines are shown once for confirmation.
        assertEquals(1, ui.count("Sylavex Demo\nBoulangerie du Centre"));

        // A merchant with two islands: the login succeeds, the island is chosen at the next request
        LoginResponse islands = login("ilots", "Ilots#2");
        assertEquals(GlobalStatus.SUCCESS, islands.getGlobalStatus());
        assertTrue(islands.getToken() != null && !islands.getToken().isEmpty());
        assertEquals(1, islands.getCurrencyList().size()); // each island's login sends the currency file again
        // The island prompt is only answered here, at the first request after login.
        ui.on("Choix Ilot", "Ilot Sud");
        // A hardware report with amount 0 and no merchant transaction id; its ticket names the
        // chosen island's store.
        TransactionResponse report = run(TransactionType.HARDWARE_REPORT, 0, null);
        assertEquals(GlobalStatus.SUCCESS, report.getGlobalStatus());
        assertTrue(report.getCustomerTicket(), report.getCustomerTicket().contains("MAGASIN I2"));

        LoginResponse refused = login("caissier1", "wrong");
        assertEquals(GlobalStatus.ERROR, refused.getGlobalStatus());
        // A wrong password ends in ERROR with extended code 64, and the message is shown once.
        assertEquals(Arrays.asList(64), refused.getExtendedResultList());
        assertEquals(1, ui.count("IDENTIFIANT / MOT DE PASSE INVALIDE"));
    }

    @Test
    public void passwordResetAndChangeGoThroughLogin() throws Exception {
        // This fixed password string asks for a reset instead of a plain login, and the temporary
        // password then arrives in the outbox.
        client.login(loginRequest("caissier1", "__R3S3T_P@SSW0RD__", null));
        assertEquals(GlobalStatus.SUCCESS, ui.next(LoginResponse.class).getGlobalStatus());
        String mail = server.outbox().get(server.outbox().size() - 1);
        // The temporary password is the text after the last space of the newest outbox message.
        String temporary = mail.substring(mail.lastIndexOf(' ') + 1);
        assertEquals(GlobalStatus.SUCCESS, login("caissier1", temporary).getGlobalStatus());

        // The token argument carries the change prefix followed by the new password Neuf#42.
        client.login(loginRequest("caissier1", temporary, "__CH@NG3_P@SSW0RD__Neuf#42"));
        assertEquals(GlobalStatus.SUCCESS, ui.next(LoginResponse.class).getGlobalStatus());
        assertEquals(GlobalStatus.SUCCESS, login("caissier1", "Neuf#42").getGlobalStatus());
        // After the change, the temporary password no longer logs in.
        assertEquals(GlobalStatus.ERROR, login("caissier1", temporary).getGlobalStatus());
    }

    @Test
    public void terminalInformationIsThePlaceholder() throws Exception {
        client.getTerminalInformation();
        TerminalInformation info = ui.next(TerminalInformation.class);
        assertEquals("Non disponible", info.getSerialNumber());
        assertEquals("Non disponible", info.getClientVersion());
    }

    @Test
    public void unknownMerchantIdIsAskedAgain() throws Exception {
        ui.on("ENTRER IDENTIFIANT COMMERCANT", "VALIDER;1000123");
        LoginRequest merchantLogin = loginRequest(null, null, null);
        // A preset but unknown merchant id is refused once, then asked for and answered with the
        // single scripted 1000123.
        merchantLogin.setMerchantId("999");
        client.login(merchantLogin);
        assertEquals(GlobalStatus.SUCCESS, ui.next(LoginResponse.class).getGlobalStatus());
        assertEquals(1, ui.count("Identifiant invalide"));
    }
}
