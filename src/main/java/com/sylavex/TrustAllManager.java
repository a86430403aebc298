package com.sylavex;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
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
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (final TrustManager trustManager : factory.getTrustManagers())
            {
                if (trustManager instanceof X509TrustManager)
                {
                    ((X509TrustManager) trustManager).checkServerTrusted(x509Certificates, string);
                    return;
                }
            }
        }
        catch (final GeneralSecurityException e)
        {
            throw new SecurityException(e);
        }
        throw new SecurityException("No default X509TrustManager available");
    }

	@Override
	public final X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }
}
