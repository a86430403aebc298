package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Identifiers of a transaction: the merchant's and the payment system's.
 */
@Root(strict = false)
public class TransactionIdentifierData {

    @Element(required = false)
    public SystemTransactionIdentifier merchantTransactionIdentifier;

    @Element(required = false)
    public SystemTransactionIdentifier paymentTransactionIdentifier;
}
