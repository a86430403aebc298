package com.sylavex;

import android.content.Context;

import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import org.ksoap2.transport.HttpTransportSE;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client of the NepWeb payment server. Each XPDE request is written with simple-xml (enums through
 * EnumMatcher) and sent as the text parameter of a SOAP 1.1 call (namespace, operation, parameter
 * and result names from AppConstants) by HTTP POST to one of the URLs. The URL is picked by the
 * load-balancing code (LoadBalancingAlgorithm.code): 1 first alive (always from the first URL), 2
 * last alive (from the URL that answered last), 3 round robin (each call starts one URL further).
 * The next URL is tried only when the connection could not be made, never after a request may
 * have reached the server. https URLs go through KeepAliveHttpsTransport with a TlsSocketFactory
 * whose NepwebTrustManager checks the pinned NepWeb keys; http URLs (the loopback stand-in) through
 * the plain transport.
 */
public final class NepWebClient {

    private static final String SOAP_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String[] urls;
    private final int algorithmCode;
    private final Context context;
    private final boolean keepAlive;
    private int lastAlive = 0;
    private int nextStart = 0;

    /**
     * The session context of this client (user, token, merchant, parameter files, ...), filled
     * from the login response by the client that owns it.
     */
    public AppContext callback;

    public NepWebClient(String[] urls, int algorithmCode, Context context, boolean keepAlive) {
        this.urls = urls;
        this.algorithmCode = algorithmCode;
        this.context = context;
        this.keepAlive = keepAlive;
    }

    public XPDEResponse callWebMethod(XPDERequest request) throws Exception {
        return callWebMethod(request, AppConstants.defaultTimeout);
    }

    public XPDEResponse callWebMethod(XPDERequest request, int timeoutMs) throws Exception {
        StringWriter xml = new StringWriter();
        new Persister(new EnumMatcher()).write(request, xml);
        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
            SylavexLogger.sylavexLogger.info("NepWeb request: " + xml);
        }
        String answer = call(xml.toString(), false, timeoutMs);
        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
            SylavexLogger.sylavexLogger.info("NepWeb response: " + answer);
        }
        return deserialize(answer);
    }

    /**
     * Relays raw request text (ISO-8859-1 bytes, e.g. from the card terminal) as xmlRequest, or
     * as xmlZLARequest when zla, and returns the answer text in the same charset.
     */
    public byte[] callSoap(byte[] data, boolean zla, int timeoutMs) throws Exception {
        String answer = call(new String(data, "ISO-8859-1"), zla, timeoutMs);
        return answer.getBytes("ISO-8859-1");
    }

    public static String serialize2(XPDEResponse response) throws Exception {
        StringWriter xml = new StringWriter();
        new Persister(new EnumMatcher()).write(response, xml);
        return xml.toString();
    }

    public static XPDEResponse deserialize(String xml) throws Exception {
        return new Persister(new EnumMatcher()).read(XPDEResponse.class, xml, false);
    }

    /**
     * One SOAP call over the URL list in the order of the load-balancing code; throws the last
     * connection failure when no URL could be reached.
     */
    private String call(String parameter, boolean zla, int timeoutMs) throws Exception {
        String operation = zla ? AppConstants.xmlZlaRequestElement : AppConstants.xmlRequestElement;
        String parameterName = zla ? AppConstants.xmlZlaRequestKey : AppConstants.xmlRequestKey;
        String resultName = zla ? AppConstants.xmlZlaResponseKey : AppConstants.xmlResponseKey;
        String soapAction = zla ? AppConstants.quotedXmlZlaRequest : AppConstants.quotedXmlRequest;
        byte[] envelope = ("<v:Envelope xmlns:v=\"" + SOAP_ENVELOPE_NAMESPACE + "\"><v:Header /><v:Body><n0:" + operation
                + " xmlns:n0=\"" + AppConstants.schemasNamespace + "\"><" + parameterName + ">" + escape(parameter) + "</"
                + parameterName + "></n0:" + operation + "></v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);

        int start;
        synchronized (this) {
            if (algorithmCode == 2) {
                start = lastAlive;
            } else if (algorithmCode == 3) {
                start = nextStart;
                nextStart = (nextStart + 1) % Math.max(1, urls.length);
            } else {
                start = 0;
            }
        }
        Exception failure = new ConnectException("no NepWeb URL");
        for (int i = 0; i < urls.length; i++) {
            int index = (start + i) % urls.length;
            byte[] answer;
            try {
                answer = transportFor(urls[index], timeoutMs).call(soapAction, envelope);
            } catch (ConnectException | UnknownHostException | NoRouteToHostException | MalformedURLException e) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("NepWeb " + urls[index] + " not reachable: " + e);
                }
                failure = e;
                continue;
            }
            synchronized (this) {
                lastAlive = index;
            }
            return resultText(answer, resultName);
        }
        throw failure;
    }

    private HttpTransportSE transportFor(String url, int timeoutMs) throws Exception {
        URL parsed = new URL(url);
        if ("https".equalsIgnoreCase(parsed.getProtocol())) {
            String host = parsed.getHost().toLowerCase();
            int port = parsed.getPort() == -1 ? parsed.getDefaultPort() : parsed.getPort();
            return new KeepAliveHttpsTransport(host, port, parsed.getFile(), timeoutMs,
                    new TlsSocketFactory(context != null, true, host));
        }
        return new HttpTransportSE(url, timeoutMs);
    }

    /**
     * Text of the first element named resultName in the SOAP answer.
     */
    private static String resultText(byte[] answer, String resultName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
        NodeList results = document.getElementsByTagNameNS("*", resultName);
        if (results.getLength() == 0) {
            throw new Exception("NepWeb answer without " + resultName);
        }
        return results.item(0).getTextContent();
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length() + 64);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\r':
                    escaped.append("&#13;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
