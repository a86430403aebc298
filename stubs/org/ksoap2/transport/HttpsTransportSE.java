/*
 * Stand-in for ksoap2-android (org.ksoap2.transport.HttpsTransportSE), which is not served as a
 * library: HttpTransportSE on https://host:port/file; subclasses (KeepAliveHttpsTransport) replace
 * the connection to set their socket factory and headers.
 */
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE {

    protected String host;
    protected int port;
    protected String file;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file, timeout);
        this.host = host;
        this.port = port;
        this.file = file;
    }
}
