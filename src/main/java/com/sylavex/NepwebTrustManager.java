/*
 * Decides whether a TLS server's certificate chain is accepted, in three checks. The second
 * certificate's public key must hash to one of a fixed set of SHA-256 values. The first
 * certificate's subject must carry a CN equal to the configured host. The platform's default trust
 * manager must then accept the chain. Client checks and accepted issuers go straight to that
 * default manager, which the constructor looks up once.
 */
package com.sylavex;

import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class NepwebTrustManager implements X509TrustManager {

	private X509TrustManager delegate;
	private TlsSocketFactory config;

	NepwebTrustManager(final TlsSocketFactory tlsConfig) throws Exception {
		this.config = tlsConfig;
		if (SylavexLogger.sylavexLogger != null
				&& SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
			SylavexLogger.sylavexLogger.info("Creating NepwebX509TrustManager...");
		}
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trusted certificates; the
		// first X509TrustManager found becomes the delegate, and if there is none the constructor
		// throws.
		trustManagerFactory.init((KeyStore) null);
		for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				delegate = (X509TrustManager) trustManager;
				return;
			}
		}
		throw new Exception("Couldn't initialize");
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// chain[1] is read below, so a null chain or a single-certificate chain is refused before
		// any hashing.
		if (chain == null || chain.length < 2) {
			throw new CertificateException("Acme security");
		}
		try {
			String hash = ByteUtils.toHexString(MessageDigest.
					getInstance("SHA-256").digest(chain[1].getPublicKey().getEncoded()));
			// Only the pinned SHA-256 hashes of the second certificate's public key are accepted
			switch (hash) {
			case "F67D22CD39D2445F96E16E094EAE756AF49791685007C76E4B66F154B7F35EC6":
			case "E6426F344330D0A8EB080BBB7976391D976FC824B5DC16C0D15246D5148FF75C":
			case "4920509E9241E12E310A117F86DE27613E8D488D8E46DCE63C44957DEC277A97":
			case "15BAFFE5A48EA382916A5F18138F6DE2573BE883A72BFA2DA3D3565757122963":
			case "FF7EB298F015689977403C81D6552455FF46A8936E83447C2493C337ADF8F29F":
				break;
			default:
				SylavexLogger.sylavexLogger.info("XXXXXXXXXXXXXXXXX" + hash);
				throw new CertificateException("Acme security");
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException("Acme security");
		}
		// The subject name is lowercased before the CN test, so config.host only matches if
		// it is lowercase. Only a CN attribute exactly equal to the host passes.
		String name = chain[0].getSubjectX500Principal().getName().toLowerCase();
		if (!hasCommonName(name, config.host)) {
			SylavexLogger.sylavexLogger.info("XXXXXXXXXXXXXXXXX" + name);
			throw new CertificateException("Acme security");
		}
		// Runs last, so a pinned, correctly named chain must still pass the platform's usual path
		// and validity checks.
		this.delegate.checkServerTrusted(chain, authType);
	}

	private static boolean hasCommonName(String name, String host) {
		// Splits on commas not preceded by a backslash, so an escaped comma stays inside its part;
		// for cn=a,o=b and host a, the first part equals cn=a and the method returns true.
		for (String rdn : name.split("(?<!\\\\),")) {
			if (rdn.equals("cn=" + host)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
}
