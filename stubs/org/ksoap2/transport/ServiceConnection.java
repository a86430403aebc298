/*
 * Stand-in for ksoap2-android (org.ksoap2.transport.ServiceConnection), which is not served as a
 * library: the connection a transport posts one SOAP request over. Only what the project uses.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceConnection {

    void connect() throws IOException;

    void disconnect() throws IOException;

    void setRequestProperty(String key, String value) throws IOException;

    void setRequestMethod(String method) throws IOException;

    OutputStream openOutputStream() throws IOException;

    InputStream openInputStream() throws IOException;

    int getResponseCode() throws IOException;
}
