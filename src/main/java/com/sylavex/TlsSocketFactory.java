/*
 * Wraps the socket factory of an SSLContext so that every socket it creates, through each
 * createSocket overload, has only TLSv1.1 and TLSv1.2 enabled. The constructor chooses the trust
 * managers for that context. Cipher-suite queries pass straight through to the wrapped factory.
 */
package com.sylavex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TlsSocketFactory 
 *
 */
public final class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory socketFactoryTls;

	String host;

	/**
	 * When isNepDest is set, the context trusts through a NepwebTrustManager given this factory.
	 * Otherwise init with nulls uses the platform's default key managers, trust managers and
	 * random source. init must run before getSocketFactory, which throws IllegalStateException on
	 * an uninitialized context.
	 */
	public TlsSocketFactory(boolean isNepSrc, boolean isNepDest, String host) throws Exception {

		this.host = host;
		SSLContext context = SSLContext.getInstance("TLS");
		if (isNepDest) {
			context.init(null, new TrustManager[] { new NepwebTrustManager(this) }, null);
		} else {
			context.init(null, null, null);
		}

		socketFactoryTls = context.getSocketFactory();
	}

	/**
	 * Restricts an SSL socket to TLSv1.1 and TLSv1.2.
	 * @param socketTLS socket to configure
	 * @return the same socket
	 */
	private static Socket enableTlsProtocols(Socket socketTLS) {

		// Null or non-SSL sockets pass through unchanged. Because the protocols are set before the
		// handshake, only these two versions can be negotiated.
		if (socketTLS != null && (socketTLS instanceof SSLSocket)) {
			((SSLSocket) socketTLS).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
		}

		return socketTLS;
	}

	@Override
	public final Socket createSocket() throws IOException {

		Socket socketTLS = this.socketFactoryTls.createSocket();

		return enableTlsProtocols(socketTLS);
	}

	@Override
	public final Socket createSocket(String host, int port) throws IOException {

		Socket socketTLS = this.socketFactoryTls.createSocket(host, port);

		return enableTlsProtocols(socketTLS);
	}

	@Override
	public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {

		Socket socketTLS = this.socketFactoryTls.createSocket(host, port, localHost, localPort);

		return enableTlsProtocols(socketTLS);
	}

	@Override
	public final Socket createSocket(InetAddress host, int port) throws IOException {

		Socket socketTLS = this.socketFactoryTls.createSocket(host, port);

		return enableTlsProtocols(socketTLS);
	}

	@Override
	public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {

		Socket socketTLS = this.socketFactoryTls.createSocket(address, port, localAddress, localPort);

		return enableTlsProtocols(socketTLS);
	}

	@Override
	public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {

		// The layered form wraps an existing socket s; autoClose decides whether closing the TLS
		// socket also closes s.
		Socket socketTLS = this.socketFactoryTls.createSocket(s, host, port, autoClose);
				return enableTlsProtocols(socketTLS);
	}

	@Override
	public final String[] getDefaultCipherSuites() {

		return socketFactoryTls.getDefaultCipherSuites();
	}
	
	@Override
	public final String[] getSupportedCipherSuites() {
		
		return socketFactoryTls.getSupportedCipherSuites();
	}

}
