package com.sylavex;

/**
 * Outcomes of the client-side analysis of an authorization response.
 */
public final class AuthorizationCodes {
    public static final int FORBIDDEN = 0;
    public static final int ACCEPTED = 1;
    public static final int REFUSED = 2;
    public static final int REFERRAL = 3;
    public static final int INCIDENT = 4;
    public static final int PARTIAL = 5;

    private AuthorizationCodes() {
    }
}
