/*
 * Turns an amount in minor units into display text with a comma as decimal separator and a
 * trailing currency symbol, taken from five fixed numeric codes or else from the alphabetic code.
 * formatAmount is the public entry point and falls back to euro with two decimals when no currency
 * is given. formatRequestAmount applies it to transaction requests, and wrapPre prepares ticket
 * text for HTML display.
 */
package com.sylavex;

import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.TransactionRequest;

/**
 * Formats amounts with the symbol of their currency, and tickets as HTML.
 */
public final class AmountFormatter2 {

    /**
     * fraction is the number of decimal digits, so 12345 with fraction 2 gives "123,45", and 5
     * with fraction 2 gives "0,05" through the zero-padding branch.
     */
    private static String formatWithCurrency(long amount, int numericCode, int fraction, String alphaCode) {

        String currencySymbol = null;
        // Monetary symbol
        switch (numericCode) {
            case 978: currencySymbol = " \u20AC"; break;      // EURO
            case 756: currencySymbol = " Fr"; break;          // SWISS FRANC
            case 392: currencySymbol = " \u00A5"; break;      // JAPANESE YEN
            case 826: currencySymbol = " \u00A3"; break;      // POUND STERLING
            case 840: currencySymbol = " $"; break;           // USD
            default: currencySymbol = " " + alphaCode; break;
        }

        String displayAmount;
        String amountStr = Long.toString(amount);
        if (amountStr.length() <= fraction) {
            displayAmount = "0,";
            // Pads zeros between the comma and the digits until there are fraction digits in all:
            // for "5" and fraction 2 the loop runs once, with i going from 2 down to 1 exclusive.
            for (int i = fraction; i > amountStr.length(); i--) {
                displayAmount += "0";
            }
            displayAmount += amount + currencySymbol;
        } else if (fraction == 0) {
            // With no decimal digits the amount is shown whole, so 0 becomes "0" followed by the
            // symbol.
            displayAmount = amountStr + currencySymbol;
        } else {
            displayAmount = amountStr.substring(0, amountStr.length() - fraction) + ","
                    + amountStr.substring(amountStr.length() - fraction, amountStr.length())
                    + currencySymbol;
        }
        return displayAmount;

    }

    public static String formatAmount(long amount, Currency currency) {
        if (currency != null) {
            return formatWithCurrency(amount, currency.getNumericalCode(), currency.getFraction(),
                    currency.getAlphaCode());
        } else {
            // default to EUR
            return formatWithCurrency(amount, 978, 2, "EUR");
        }
    }

    private static String formatRequestAmount(SylavexRequest sylavexRequest) {
        // Requests of any other type, and a null request, yield an empty string.
        String display = "";
        if (sylavexRequest instanceof TransactionRequest) {
            display = formatAmount(((TransactionRequest) sylavexRequest).getAmount(),
                    ((TransactionRequest) sylavexRequest).getCurrency());
        }
        return display;
    }

    // Turns line breaks into <br/> and ensures that the ticket has the <pre> tag
    private static String wrapPre(String ticket) {
        String result = ticket;
        if (ticket != null) {
            // Carriage returns are removed first, so a CRLF pair becomes a single <br/>. A null
            // ticket is returned as is.
            result = ticket.replaceAll("\r", "").replaceAll("\n", "<br/>");
            if (!result.contains("<pre>")) {
                result = "<pre>" + result + "</pre>";
            }
        }
        return result;
    }


}
