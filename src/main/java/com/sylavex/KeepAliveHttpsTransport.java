/*
 * Supplies ksoap2 with HTTPS connections whose Connection header asks for keep-alive and whose TLS
 * sockets come from the SSLSocketFactory given to the constructor. Each getServiceConnection call
 * builds a new connection from the host, port, path and timeout held by the HttpsTransportSE
 * superclass.
 */
package com.sylavex;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.transport.HttpsServiceConnectionSEIgnoringConnectionClose;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.ServiceConnection;

public final class KeepAliveHttpsTransport extends HttpsTransportSE {

	private SSLSocketFactory socketFactory;

	public KeepAliveHttpsTransport(String host, int port, String file, int timeout, SSLSocketFactory socketFactory) {

		super(host, port, file, timeout);
		this.socketFactory = socketFactory;
	}

	@Override
	public final ServiceConnection getServiceConnection() throws IOException {

		HttpsServiceConnectionSEIgnoringConnectionClose connection = new HttpsServiceConnectionSEIgnoringConnectionClose(this.host, this.port,
				this.file, this.timeout);
		connection.setRequestProperty("Connection", "keep-alive");
		connection.setSSLSocketFactory(socketFactory);
		return connection;
	}
}
