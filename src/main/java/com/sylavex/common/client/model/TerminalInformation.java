/*
 * Records one terminal's supplier, model, serial number, client version, firmware and offline
 * transaction count. All values are set once by the constructor, and the class has no setters.
 */
package com.sylavex.common.client.model;

/**
 * What a terminal reports about itself. offlineTransactionsCount is -1 when it is not known.
 */
public class TerminalInformation {

    private String terminalSupplier;

    private String terminalModel;

    private String serialNumber;

    private String clientVersion;

    private String terminalFirmware;

    /**
     * A caller that compares or adds counts has to test for -1 first, because the constructor
     * stores it like any other int.
     */
    private int offlineTransactionsCount;

    public TerminalInformation(final String terminalSupplier, final String terminalModel, final String serialNumber,
            final String clientVersion, final String terminalFirmware, final int offlineTransactionsCount) {
        this.terminalSupplier = terminalSupplier;
        this.terminalModel = terminalModel;
        this.serialNumber = serialNumber;
        this.clientVersion = clientVersion;
        this.terminalFirmware = terminalFirmware;
        this.offlineTransactionsCount = offlineTransactionsCount;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getClientVersion() {
        return clientVersion;
    }
}
