/*
 * Maps the reference of a reservation.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reference of a reservation.
 */
@Root(strict = false)
public class RetrievalReferenceData {

    /**
     * Optional: it is null when the element is absent.
     */
    @Element(required = false)
    public String reservationReference;
}
