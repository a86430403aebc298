package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.math.BigDecimal;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An amount in minor units with its currency fraction, alpha code and display text.
 */
@Root(strict = false)
public class AmountData {

    @Element(required = false)
    public BigDecimal amount;

    @Element(required = false)
    public BigDecimal currencyFraction;

    @Element(required = false)
    public String currencyAlpha;

    @Element(required = false)
    public String amountAlpha;
}
