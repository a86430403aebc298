package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Identifier and local time (yyyy-MM-dd'T'HH:mm:ss) given by the payment system.
 */
@Root(strict = false)
public class SystemTransactionIdentifier {

    @Element(required = false)
    public String transactionIdentifier;

    @Element(required = false)
    public String transactionLocalTime;
}
