package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Body of a request: the transaction data, or a data query.
 */
@Root(strict = false)
public class RequestBody {

    @ElementList(entry = "transactionData", required = false)
    public List<TransactionData> transactionDataList = new ArrayList<TransactionData>();

    @Element(required = false)
    public GetDataRequest getDataRequest;
}
