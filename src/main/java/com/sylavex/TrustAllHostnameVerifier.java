/*
 * Hands each hostname check to the default verifier of HttpsURLConnection, read at the moment of
 * the call, so its result follows whatever default is in force then.
 */
package com.sylavex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * TrustAllHostnameVerifier. 
 *
 */
public final class TrustAllHostnameVerifier implements HostnameVerifier {

	private NepWebClient securityConfig;

	/**
	 * Constructor.
	 * @param p_SecurityConfig Security Configuration
	 */
	public TrustAllHostnameVerifier(NepWebClient p_SecurityConfig) {
	}

	@Override
	public final boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
