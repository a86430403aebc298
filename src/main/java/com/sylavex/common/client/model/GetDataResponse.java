/*
 * Status and extended results go through SylavexResponse. The two lists are added after
 * construction through setters.
 */
package com.sylavex.common.client.model;

import java.util.List;

/**
 * Answer to a GetDataRequest: the transactions or the reconciliations found.
 */
public class GetDataResponse extends SylavexResponse {

    /**
     * This stays null until setTransactionList runs, because the constructor sets only the
     * inherited fields.
     */
    private List<Transaction> transactionList;

    private List<Reconciliation> reconciliationList;

    public GetDataResponse(final String globalStatus, final List<Integer> extendedResults) {
        super(globalStatus, extendedResults);
    }

    public List<Transaction> getTransactionList() {
        return transactionList;
    }

    public void setTransactionList(final List<Transaction> transactionList) {
        this.transactionList = transactionList;
    }

    public List<Reconciliation> getReconciliationList() {
        return reconciliationList;
    }

    public void setReconciliationList(final List<Reconciliation> reconciliationList) {
        this.reconciliationList = reconciliationList;
    }
}
