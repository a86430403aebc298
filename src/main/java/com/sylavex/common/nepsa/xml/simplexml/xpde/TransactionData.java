package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.List;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One transaction: application and EMV tags (hex TLV), session, context, user, customer, amount, identifiers, parameter files.
 */
@Root(strict = false)
public class TransactionData {

    @Element(required = false)
    public String appTags;

    @Element(required = false)
    public String emvTags;

    @Element(required = false)
    public String sessionNumber;

    @Element(required = false)
    public Context context;

    @Element(required = false)
    public User user;

    @Element(required = false)
    public Customer customer;

    @Element(required = false)
    public AmountData transactionAmount;

    @Element(required = false)
    public TransactionIdentifierData transactionIdentifierData;

    @Element(required = false)
    public TransactionIdentifierData referenceTransactionIdentifierData;

    @Element(required = false)
    public RetrievalReferenceData retrievalReferenceData;

    @ElementList(entry = "parameterFile", required = false)
    public List<ParameterFile> parameterFileList;
}
