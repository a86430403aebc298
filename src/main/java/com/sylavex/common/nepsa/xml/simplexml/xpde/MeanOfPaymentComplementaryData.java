/*
 * Wraps the card data of a mean of payment.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Card details of a mean of payment.
 */
@Root(strict = false)
public class MeanOfPaymentComplementaryData {

    @Element(required = false)
    public CardData cardData;

    /**
     * Final, so subclasses cannot change it; the field is public as well and can be assigned
     * directly.
     */
    public final void setCardData(final CardData cardData) {
        this.cardData = cardData;
    }
}
