/*
 * Drives the payment client end to end under Robolectric: each test logs a cashier in, scripts the
 * host's answers to screen prompts through ui.on, runs transactions and checks the reported global
 * status, how many prompts with a given text were posted, and the customer ticket text. The ui
 * script and the log of posted requests last for the whole test, so counts add up over every run
 * in it. A later ui.on for the same text replaces the earlier replies. Amounts are in hundredths
 * and tickets show them with a decimal comma, as 1234 checked against "12,34" shows.
 */
package com.sylavex.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3-9 and 13: payments, refunds, voids, captures, closure, duplicate, reports, tickets. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest extends JobTestBase {
    /**
     * TestUi takes a reply only when its part before the semicolon is an offered label, so this
     * answers with the VALIDER button and carries the code after it.
     */
    static final String QR = "VALIDER;QRPAY0123456789ABCDEF";

    @Test
    public void qrDebitWithAuthorisationThenDeclinedAndTicketsWithoutPrinter() throws Exception {
        loginCashier();
        // With one reply each, the QR menu choice and the code repeat for every later run in this
        // test.
        ui.on("Choix Accepteur", "Scan code QR").on("Identifiant / Code", QR);
        TransactionResponse paid = run(TransactionType.DEBIT, 60000, "T-100");
        assertEquals(GlobalStatus.SUCCESS, paid.getGlobalStatus());
        // Counted before the second debit, so the single authorisation prompt and acceptance
        // message belong to the first payment.
        assertEquals(1, ui.count("AUTOR EN COURS"));
        assertEquals(1, ui.count("PAIEMENT ACCEPTE"));
        assertTrue(paid.getCustomerTicket() != null && !paid.getCustomerTicket().isEmpty());
        // job 13: no printer on this device, so TicketPrinter gives up without a dialog
        assertEquals(0, ui.count("IMPRESSION"));
        assertEquals(0, ui.count("DEUXIEME TICKET"));

        // Same script with a larger amount; this one must come back REFUSED and show the refusal
        // message once.
        TransactionResponse declined = run(TransactionType.DEBIT, 150000, "T-101");
        assertEquals(GlobalStatus.REFUSED, declined.getGlobalStatus());
        assertEquals(1, ui.count("PAIEMENT REFUSE"));
    }
    @Test
    public void debitWithWalletDataSkipsTheMenuAndTheScan() throws Exception {
        loginCashier();
        // With wallet data on the request, neither the acceptor menu nor the code prompt may be
        // posted, so no ui.on script is set here.
        TransactionRequest request = new TransactionRequest(TransactionType.DEBIT, 3300, EUR, false, "W-1");
        request.setWalletData("WALLET9876543210FEDCBA");
        client.startTransaction(request);
        // ui.next waits up to 60 seconds for the client's report and fails unless it is a
        // TransactionResponse.
        assertEquals(GlobalStatus.SUCCESS, ui.next(TransactionResponse.class).getGlobalStatus());
        assertEquals(0, ui.count("Choix Accepteur"));
        assertEquals(0, ui.count("Identifiant / Code"));
        assertEquals(1, ui.count("PAIEMENT ACCEPTE"));
    }

    @Test
    public void keyedCardSaleAfterWrongNumberAndNoShowAndSupplementaryVariants() throws Exception {
        loginCashier();
        // Replies are used in turn and the last repeats: the menu gives VAD, then NO SHOW, then
        // the supplementary-invoice entry on successive prompts, and the card-number prompt gives
        // the first number once and the second for every later prompt.
        ui.on("Choix Accepteur", "Saisie manuelle - VAD", "Saisie manuelle - NO SHOW", "Saisie manuelle - Facture complémentaire")
                .on("Numero de carte", "VALIDER;4970100000000001", "VALIDER;4970100000000006")
                .on("Date de fin de validite", "VALIDER;1239");
        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.DEBIT, 2500, "V-1").getGlobalStatus());
        // The first card number must be rejected once with PAN INVALIDE; the re-prompt then takes
        // the second number, so V-1 still succeeds.
        assertEquals(1, ui.count("PAN INVALIDE"));
        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.DEBIT, 2600, "V-2").getGlobalStatus());
        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.DEBIT, 2700, "V-3").getGlobalStatus());
        // V-1 to V-3 each add one acceptance message.
        assertEquals(3, ui.count("PAIEMENT ACCEPTE"));
    }

    @Test
    public void creditAndVoidIncludingVoidByRrn() throws Exception {
        loginCashier();
        ui.on("Choix Accepteur", "Scan code QR").on("Identifiant / Code", QR);
        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.DEBIT, 4200, "D-1").getGlobalStatus());
        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.CREDIT, 1000, "C-1").getGlobalStatus());
        // The credit asks for confirmation once and is accepted once.
        assertEquals(1, ui.count("CREDIT ?"));
        assertEquals(1, ui.count("CREDIT ACCEPTE"));
        // The void uses D-1's amount of 4200 and is confirmed through one ANNULATION ? prompt.
        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.VOID, 4200, "A-1").getGlobalStatus());
        assertEquals(1, ui.count("ANNULATION ?"));
        assertEquals(1, ui.count("ANNULATION ACCEPTEE"));

        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.DEBIT, 4300, "D-2").getGlobalStatus());
        // Replacing the menu script switches later runs to RRN entry, answering with D-2, the
        // reference of the debit just made.
        ui.on("Choix Accepteur", "Saisie manuelle - RRN").on("NUMERO DE DOSSIER / RRN", "VALIDER;D-2");
        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.VOID, 4300, "A-2").getGlobalStatus());
        // The count includes the first void's prompt, so two in total means the RRN void asked
        // once too.
        assertEquals(2, ui.count("ANNULATION ?"));
    }
    @Test
    public void captureQrAndKeyedThenClosureOfTheReservation() throws Exception {
        loginCashier();
        // QR answers and keyed-card answers are both scripted up front, so the QR capture and the
        // manual capture each find the prompts they need.
        ui.on("Choix Accepteur", "Scan code QR").on("Identifiant / Code", QR)
                .on("Numero de carte", "VALIDER;4970100000000006").on("Date de fin de validite", "VALIDER;1239");
        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.CAPTURE, 9000, "R-1").getGlobalStatus());
        assertEquals(GlobalStatus.SUCCESS, run(TransactionType.CAPTURE_MANUAL, 8000, "R-2").getGlobalStatus());
        ui.on("NUMERO DE DOSSIER / RRN", "VALIDER;R-1");
        // Closes R-1 for 7500, not the 9000 captured; the ticket must show the closed amount, 7500
        // as "75,00".
        TransactionResponse closed = run(TransactionType.CLOSURE, 7500, "R-1");
        assertEquals(GlobalStatus.SUCCESS, closed.getGlobalStatus());
        assertTrue(closed.getCustomerTicket(), closed.getCustomerTicket().contains("75,00"));
        // The label before the semicolon must be offered for the reply to count; R-404 is neither
        // captured reservation (R-1, R-2), and this closure must be refused.
        ui.on("NUMERO DE DOSSIER / RRN", "VALIDER (NO SHOW);R-404");
        assertEquals(GlobalStatus.REFUSED, run(TransactionType.CLOSURE, 100, "R-404").getGlobalStatus());
    }

    @Test
    public void duplicateReprintsTheLastTransaction() throws Exception {
        loginCashier();
        ui.on("Choix Accepteur", "Scan code QR").on("Identifiant / Code", QR);
        run(TransactionType.DEBIT, 1234, "T-7");
        // Duplicate takes no amount or reference; the copy must carry T-7's 1234 as "12,34", after
        // one duplicate request prompt.
        TransactionResponse copy = run(TransactionType.DUPLICATE, 0, null);
        assertEquals(GlobalStatus.SUCCESS, copy.getGlobalStatus());
        assertTrue(copy.getCustomerTicket(), copy.getCustomerTicket().contains("12,34"));
        assertEquals(1, ui.count("Demande de duplicata"));
    }

    @Test
    public void hardwareSummaryAndReconciliationReports() throws Exception {
        loginCashier();
        ui.on("Choix Accepteur", "Scan code QR").on("Identifiant / Code", QR);
        run(TransactionType.DEBIT, 1500, "T-8");
        // The hardware report is checked only for its heading.
        assertTrue(run(TransactionType.HARDWARE_REPORT, 0, null).getCustomerTicket().contains("RAPPORT MATERIEL"));
        String summary = run(TransactionType.SUMMARY_REPORT, 0, null).getCustomerTicket();
        // The session total is the single 1500 debit, shown as "15,00" in both the summary and the
        // reconciliation.
        assertTrue(summary, summary.contains("TOTAUX") && summary.contains("15,00"));
        String reconciliation = run(TransactionType.RECONCILIATION_REPORT, 0, null).getCustomerTicket();
        assertTrue(reconciliation, reconciliation.contains("TELECOLLECTE") && reconciliation.contains("15,00"));
        // the reconciliation closed the session
        assertTrue(run(TransactionType.SUMMARY_REPORT, 0, null).getCustomerTicket().contains("AUCUNE TRANSACTION"));
    }
}
