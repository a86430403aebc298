package com.sylavex.common.client.model;

/**
 * How the NepWeb client picks a URL from its list. JS sees the ordinals: keep this order. The code
 * is what NepWebClient receives.
 */
public enum LoadBalancingAlgorithm {
    FIRST_ALIVE(1), LAST_ALIVE(2), ROUND_ROBIN(3);

    public final int code;

    private LoadBalancingAlgorithm(final int code) {
        this.code = code;
    }
}
