/*
 * Hands every X.509 trust decision to the platform's default trust manager, loaded once in the
 * constructor. Client and server chains therefore pass or fail exactly as the default trust store
 * decides, and any CertificateException reaches the caller.
 */
package com.sylavex;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustAllTrustManager.
 *
 */
final class TrustAllTrustManager implements X509TrustManager {
	private TlsSocketFactory owner;

	private final X509TrustManager platformTrustManager;

	TrustAllTrustManager(TlsSocketFactory owner) {
		this.platformTrustManager = loadPlatformTrustManager();
	}

	/**
	 * Initializing the factory with a null KeyStore makes it use the platform default trust store.
	 * The first X509TrustManager found is returned; IllegalStateException is thrown if the lookup
	 * fails or none exists.
	 */
	static X509TrustManager loadPlatformTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		
		return platformTrustManager.getAcceptedIssuers();
	}
}
