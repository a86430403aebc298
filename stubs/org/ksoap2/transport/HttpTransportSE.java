/*
 * Stand-in for ksoap2-android (org.ksoap2.transport.HttpTransportSE), which is not served as a
 * library: posts one SOAP 1.1 envelope (already written by the caller) to a URL and returns the
 * answer's bytes. Subclasses choose the connection through getServiceConnection().
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpTransportSE {

    protected String url;
    protected int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnectionSE(url, timeout);
    }

    /**
     * POSTs the envelope with the given SOAPAction header; an HTTP status other than 200 throws
     * IOException.
     */
    public byte[] call(String soapAction, byte[] envelope) throws IOException {
        ServiceConnection connection = getServiceConnection();
        try {
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestMethod("POST");
            connection.connect();
            OutputStream out = connection.openOutputStream();
            out.write(envelope);
            out.flush();
            out.close();
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                answer.write(buffer, 0, read);
            }
            in.close();
            return answer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
