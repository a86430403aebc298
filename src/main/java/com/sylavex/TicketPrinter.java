/*
 * Decides which transaction tickets to handle and in what order, checks the printer before each
 * non-empty one, and turns printer failures into a French toast plus a confirmation question.
 * printTickets2 picks a TicketTarget from the transaction outcome and the request flags, and maps
 * it to a first and a second ticket. Between the two it asks the user to confirm, with a timeout
 * read from settings. Printer problems arrive either as a nonzero status from checkPrinter or as
 * an exception, and both go through showPrintError.
 */
package com.sylavex;

import android.content.Context;
import android.widget.Toast;

import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.util.logging.Level;

/**
 * Prints the tickets of a transaction and reports printer errors to the user.
 */
public final class TicketPrinter {

    /**
     * Returns 1 only when checkPrinter() reports 0, and -1 otherwise. The loop makes a single
     * pass and every path leaves it. The ticket text is not used.
     */
    private static int printWithRetry(String ticket, DeviceApi deviceApi, Context activity, UICallback uiCallback) {
        boolean ok = false;
        for (int g = 0; g < 1; g++) {
            try {
                int printerError = deviceApi.checkPrinter();
                if (printerError != 0) {
                    showPrintError(null, activity, uiCallback, printerError);
                    break;
                }
                ok = true;
                break;
            } catch (Exception e) {
                showPrintError(e, activity, uiCallback, null);
                break;
            }
        }
        if (ok) {
            return 1;
        }
        return -1;
    }

    /**
     * One of exception and errorCode1 is expected. When exception is null, the switch unboxes
     * errorCode1, so it must not be null.
     */
    private static void showPrintError(Exception exception, Context activity, UICallback uiCallback, Integer errorCode1) {
        String reason2 = "";
        if (exception != null) {
            String exceptionMessage = exception.getMessage();
            if (exceptionMessage != null) {
                reason2 = exceptionMessage;
            }
        }
        if (exception != null) {
            switch (reason2) {
                // Matches the message DeviceInfo throws from getPrinterError and ends the report
                // with no log, toast or question.
                case "Ignore No Printer" : {
                    return;
                }
                case "Printer Not Ready" : {
                    reason2 = "Imprimante indisponible";
                    break;
                }
                case "Paper not present" : {
                    reason2 = "Plus de papier";
                    break;
                }
                case "Printer Cover Open" : {
                    reason2 = "Capot ouvert";
                    break;
                }
                // Unknown messages are logged and then shown as they are; a null message shows as
                // an empty reason.
                default: {
                    if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("printTickets() unknown message " + reason2);
                    }
                }
            }
        } else {
            switch (errorCode1) {
                case 3:
                {
                    reason2 = "Imprimante indisponible";
                    break;
                }
                case 2:
                {
                    reason2 = "Plus de papier/Capot ouvert";
                    break;
                }
                case 1:
                {
                    reason2 = "Capot ouvert";
                    break;
                }
                // Any other status code leaves the reason empty, so only the header line is shown
                // and the log line ends with no text.
                default:
                {
                    if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("printTickets() unknown message " + reason2);
                    }
                }
            }
        }
        String errorCode;
        errorCode = reason2;
        if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
            SylavexLogger.sylavexLogger.warning("printTickets() Received exception when printing : " + reason2);
        }
        // The text, header plus reason, goes both to a long toast and to a question with a 30000
        // ms timeout. For example, status 2 shows the header followed by "Plus de papier/Capot
        // ouvert".
        reason2 = "ERREUR PENDANT l'IMPRESSION\n" + errorCode;
        Toast toast = Toast.makeText(activity, reason2, Toast.LENGTH_LONG);
        toast.show();
        UiMessages.showQuestion(uiCallback, reason2, null, null, 30000, MessageCode.UNKNOWN);
    }

    /**
     * Print tickets.
     *
     * @param transactionRequest  the transaction request from which the tickets to print can be read.
     * @param transactionResponse the transaction response from which the tickets to print can be read.
     * @return 0 if no ticket is to be printed, -1 if failed, 1 otherwise
     */
    public static int printTickets2(TransactionRequest transactionRequest, TransactionResponse transactionResponse, DeviceApi deviceApi, Context activity, UICallback uiCallback) {

        TicketTarget ticketPrinting = null;

        // A failed transaction is governed by d, f and h, and a successful one by c, e and g, in
        // the same pattern. If either of the first two is null, both tickets go out customer
        // first. If both are true, the third selects merchant first when true. If only one is
        // true, d or c alone selects Customer and f or e alone selects Merchant. If both are
        // false, the method returns 0 before reading any ticket.
        if (!transactionResponse.isSuccessful()) {
            if (transactionRequest.d != null && transactionRequest.f != null) {
                if (transactionRequest.d && transactionRequest.f) {
                    if (transactionRequest.h) {
                        ticketPrinting = TicketTarget.MerchantAndCustomer;
                    } else {
                        ticketPrinting = TicketTarget.CustomerAndMerchant;
                    }
                } else {
                    if (transactionRequest.d) {
                        ticketPrinting = TicketTarget.Customer;
                    } else {
                        if (transactionRequest.f) {
                            ticketPrinting = TicketTarget.Merchant;
                        } else {
                            return 0;
                        }
                    }
                }
            } else {
                ticketPrinting = TicketTarget.CustomerAndMerchant;
            }
        } else {
            // Example: a successful transaction with c true and e false selects Customer, so only
            // the customer ticket is checked below.
            if (transactionRequest.c != null && transactionRequest.e != null) {
                if (transactionRequest.c && transactionRequest.e) {
                    if (transactionRequest.g) {
                        ticketPrinting = TicketTarget.MerchantAndCustomer;
                    } else {
                        ticketPrinting = TicketTarget.CustomerAndMerchant;
                    }
                } else {
                    if (transactionRequest.c) {
                        ticketPrinting = TicketTarget.Customer;
                    } else {
                        if (transactionRequest.e) {
                            ticketPrinting = TicketTarget.Merchant;
                        } else {
                            return 0;
                        }

                    }
                }
            } else {
                ticketPrinting = TicketTarget.CustomerAndMerchant;
            }
        }

        String merchantTicket = transactionResponse.getMerchantTicket();
        String customerTicket = transactionResponse.getCustomerTicket();

        String firstTicket = null;
        String secondTicket = null;
        String setting;
        // ticketPrinting is never None or null here, since each branch above either sets one of
        // the other four values or returns. The order of firstTicket and secondTicket is the print
        // order.
        switch (ticketPrinting) {
            case CustomerAndMerchant: {
                firstTicket = customerTicket;
                secondTicket = merchantTicket;
                break;
            }
            case Customer:{
                firstTicket = customerTicket;
                break;

            }
            case Merchant: {
                firstTicket = merchantTicket;
                break;

            }
            case MerchantAndCustomer: {
                firstTicket = merchantTicket;
                secondTicket = customerTicket;
                break;

            }
        }
        try {
            // Despite its name, this flag is set for whichever ticket comes first, and even when
            // checkPrinter reported a status. It only records that a first ticket was handled, so
            // the confirmation prompt appears before the second.
            boolean customerPrinted = false;
            if (firstTicket != null && !firstTicket.isEmpty()) {

                int printerStatus = deviceApi.checkPrinter();
                if (printerStatus != 0) {
                    showPrintError(null, activity, uiCallback, printerStatus);
                }
                customerPrinted = true;
            }
            if (secondTicket != null && !secondTicket.isEmpty()) {



                // after a first ticket, ask for confirmation; the timeout in seconds comes from the CLI_TBT setting
                if (customerPrinted) {
                    // With the default "15" the prompt waits 15000 ms. A value that is not an
                    // integer throws NumberFormatException, which the catch below reports and
                    // turns into -1.
                    setting = DefaultDeviceSupport.readPref(activity, "CLI_TBT", "15");
                    int delay = Integer.valueOf(setting) * 1000;
                    String reason4 = "VALIDER POUR\nDEUXIEME TICKET";
                    UiMessages.showQuestion(uiCallback, reason4, null, null, delay, MessageCode.UNKNOWN);
                }

                // now for second copy
                int printerStatus = deviceApi.checkPrinter();
                if (printerStatus != 0) {
                    showPrintError(null, activity, uiCallback, printerStatus);
                }
            }
        }catch(Exception compositeProjectile){
            showPrintError(compositeProjectile, activity, uiCallback, null);
            return -1;
        }
        transactionResponse.getExtendedResultList();
        // 1 is returned once the checks ran without an exception, even if a nonzero status was
        // reported and shown.
        return 1;
    }
}
