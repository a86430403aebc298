/*
 * X509TrustManager whose server check delegates to the manager returned by
 * TrustAllTrustManager.loadPlatformTrustManager().
 */
package com.sylavex;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager
    implements X509TrustManager 
{
    private SslNetwork network;

	TrustAllManager(final SslNetwork sslNetwork)
    {
        super();
    }

	@Override
	public final void checkClientTrusted(final X509Certificate[] x509Certificates, final String string)
    {
    }

	@Override
	public final void checkServerTrusted(final X509Certificate[] x509Certificates, final String string)
    {
        try
        {
            // A rejected chain's CertificateException is rethrown as the unchecked
            // SecurityException, since this method declares no checked exception.
            TrustAllTrustManager.loadPlatformTrustManager().checkServerTrusted(x509Certificates, string);
        }
        catch (final CertificateException e)
        {
            throw new SecurityException(e);
        }
    }

	@Override
	public final X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }
}
