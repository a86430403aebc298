// Stand-in for the PAX device SDK: the outcome of polling the card readers.
package com.pax.dal.entity;

public class PollingResult {
    public enum EOperationType { OK, TIMEOUT, CANCEL }

    private final EOperationType operationType;

    public PollingResult(EOperationType operationType) {
        this.operationType = operationType;
    }

    public EOperationType getOperationType() {
        return operationType;
    }
}
