/*
 * Abstract base for a client thread that drives a payment terminal: subclasses implement login,
 * logoff, transactions, terminal queries and UI requests, while the base only builds error
 * responses. An error response carries the status "Error" and, as its second argument, a list of
 * integers; all other constructor arguments are null, false or 0.
 */
package com.sylavex.common.client.controller;

import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;

import java.util.ArrayList;
import java.util.List;

public abstract class NepClient extends Thread {
    private final static String errorStatus = "Error";

    public UICallback callback = null;

    protected static TransactionResponse buildErrorResponse(List<Integer> signatureIndexes) {
        TransactionResponse transactionResponse = new TransactionResponse(errorStatus, signatureIndexes, null, null, null, null, null, null, null, null, null, null, null,
                false, 0, null, null, null, null, null, null, null, null, null);
        return transactionResponse;
    }

    /**
     * Wraps a single message code in a one-element list; for example errorResponseForCode(5) gives
     * an error response whose list is [5].
     */
    protected final TransactionResponse errorResponseForCode(int pMessageCode) {
        List<Integer> signatureIndexes = new ArrayList<Integer>(1);
        signatureIndexes.add(Integer.valueOf(pMessageCode));
        return NepClient.buildErrorResponse(signatureIndexes);
    }

    public abstract void fetchLocalTransactionList();

    public abstract void getTerminalInformation();

    public abstract String getVersion();

    public abstract void login(LoginRequest pLoginRequest);

    public abstract void logoff();

    public abstract void startTransaction(TransactionRequest pTransactionRequest);

    public abstract String sendUiRequest(final UIRequest request);
}
