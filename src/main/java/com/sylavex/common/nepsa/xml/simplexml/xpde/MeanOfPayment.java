/*
 * Maps one mean of payment with its account data and the way it was entered. Every element is
 * optional and stays null when absent.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A card or other mean of payment and how it was entered.
 */
@Root(strict = false)
public class MeanOfPayment {

    @Element(required = false)
    public String type;

    /**
     * Carries an EntryModeEnumeration name as a plain string, for example ENTRY_MODE_ICC.
     */
    @Element(required = false)
    public String entryMode;

    @Element(required = false)
    public String accountIdentifier;

    @Element(required = false)
    public String expirationDate;

    @Element(required = false)
    public String identifier;

    @Element(required = false)
    public String maskedAccountIdentifier;

    /**
     * Optional nested card details; null when absent.
     */
    @Element(required = false)
    public MeanOfPaymentComplementaryData complementaryData;
}
