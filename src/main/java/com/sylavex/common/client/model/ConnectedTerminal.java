package com.sylavex.common.client.model;

/**
 * A terminal found on a link: its connectivity, kind, label (serial number or device name) and,
 * for an IP terminal, its address.
 */
public class ConnectedTerminal {

    private Connectivity connectivity;

    private ClientType clientType;

    private String label;

    private String ip;

    public ConnectedTerminal(final Connectivity connectivity, final ClientType clientType, final String label) {
        this(connectivity, clientType, label, null);
    }

    public ConnectedTerminal(final Connectivity connectivity, final ClientType clientType, final String label, final String ip) {
        this.connectivity = connectivity;
        this.clientType = clientType;
        this.label = label;
        this.ip = ip;
    }

    public Connectivity getConnectivity() {
        return connectivity;
    }

    public String getLabel() {
        return label;
    }

    public String getIp() {
        return ip;
    }
}
