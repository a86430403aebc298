/*
 * Stand-in for ksoap2-android (org.ksoap2.transport.ServiceConnectionSE), which is not served as a
 * library: a ServiceConnection over java.net.HttpURLConnection (http or https URL).
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Wraps one HttpURLConnection on the URL, caches off, input and output on, the timeout used for
 * connect and read; each method delegates to it.
 */
public class ServiceConnectionSE implements ServiceConnection {

    protected HttpURLConnection connection;

    public ServiceConnectionSE(String url, int timeout) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    @Override
    public void connect() throws IOException {
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }
}
