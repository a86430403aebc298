/*
 * Stand-in for ksoap2-android (org.ksoap2.transport.HttpsServiceConnectionSEIgnoringConnectionClose),
 * which is not served as a library: an https ServiceConnection that takes an SSLSocketFactory and
 * ignores the "Connection: close" header the transport sets, so a keep-alive header set by the
 * caller stays.
 */
package org.ksoap2.transport;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsServiceConnectionSEIgnoringConnectionClose extends ServiceConnectionSE {

    public HttpsServiceConnectionSEIgnoringConnectionClose(String host, int port, String file, int timeout) throws IOException {
        super("https://" + host + ":" + port + file, timeout);
    }

    public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
        ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        if ("Connection".equalsIgnoreCase(key) && "close".equalsIgnoreCase(value)) {
            return;
        }
        super.setRequestProperty(key, value);
    }
}
