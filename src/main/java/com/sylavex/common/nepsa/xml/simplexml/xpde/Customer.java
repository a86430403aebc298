/*
 * Maps the customer element. Both children are optional, so the list and the details stay null
 * when the XML omits them.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.List;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The customer: means of payment and contact details.
 */
@Root(strict = false)
public class Customer {

    /**
     * Each entry is read from a meanOfPayment element.
     */
    @ElementList(entry = "meanOfPayment", required = false)
    public List<MeanOfPayment> meanOfPaymentList;

    @Element(required = false)
    public PersonDetails personDetails;
}
