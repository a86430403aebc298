/*
 * Formats an integer amount in minor units as a decimal string with a comma separator and a
 * trailing currency symbol. A few numeric currency codes map to fixed symbols, and any other code
 * falls back to the alphabetic code. When no currency is given, the public entry point uses code
 * 978 with two fraction digits.
 */
package com.sylavex;

import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.TransactionRequest;

public final class AmountFormatter {

	/**
	 * Splits the decimal digits of amount so that the last fractionCode digits follow the comma,
	 * then appends a space and the symbol; for example amount 12345, code 978 and fraction 2 give
	 * "123,45 €".
	 */
	private static String formatAmount(long amount, int currencyCode, int fractionCode, String currencyAlphaCode) {
		String rs = "";
		String currencySymbol;
		switch (currencyCode) {
			case 756:
				currencySymbol = " Fr";
				break;
			case 978:
				currencySymbol = " €";
				break;
			case 826:
				currencySymbol = " £";
				break;
			case 392:
				currencySymbol = " ¥";
				break;
			case 840:
				currencySymbol = " $";
				break;
			// Unmapped codes show their alphabetic code instead, so code 36 with alpha "AUD" and
			// amount 250 gives "2,50 AUD".
			default:
				currencySymbol = " " + currencyAlphaCode;
				break;
		}

		String str = Long.toString(amount);
		// When there are no more digits than fraction places, the integer part is "0" and leading
		// zeros are padded; amount 5 with fraction 2 yields "0," plus one "0" plus "5", giving
		// "0,05".
		if (str.length() <= fractionCode) {
			int maxPos = str.length();
			rs = "0,";
			for (int i = maxPos; i < fractionCode; i++) {
				rs += "0";
			}
			rs += Long.toString(amount);
		} else {
			rs = str.substring(0, str.length() - fractionCode) + "," + str.substring(str.length() - fractionCode, str.length());
		}

		rs += currencySymbol;
		return rs;
	}

	public static String formatCurrencyAmount(long amount, Currency currency) {
		if (currency != null) {
			return formatAmount(amount, currency.getNumericalCode(), currency.getFraction(), currency.getAlphaCode());
		}

		// A null currency is formatted as code 978 with two decimals, which the switch above
		// renders with the euro symbol.
		return formatAmount(amount, 978, 2, "EUR");
	}

	/**
	 * Only TransactionRequest carries an amount and currency here; any other request type,
	 * including null, yields an empty string.
	 */
	private static String formatRequestAmount(SylavexRequest request) {
		if (request instanceof TransactionRequest) {
			return formatCurrencyAmount(((TransactionRequest) request).getAmount(), ((TransactionRequest) request).getCurrency());
		}

		return "";
	}
}
