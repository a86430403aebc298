package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.List;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Body of a response: status, transaction data, query answer, print output. The transaction list stays null when absent (readers test it for null before taking its first entry).
 */
@Root(strict = false)
public class ResponseBody {

    @Element(required = false)
    public Status globalStatus;

    @ElementList(entry = "transactionData", required = false)
    public List<TransactionData> transactionDataList;

    @Element(required = false)
    public GetDataResponse getDataResponse;

    @Element(required = false)
    public PrintOutput printOutput;
}
