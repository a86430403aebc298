/*
 * Client-side TLS transport implementing PhysicalInterface. open2 parses a "host:port" address,
 * builds an SSLContext from the trust store path and password given to the constructor, connects
 * and restricts cipher suites. It then handshakes under a short timeout and rejects peers whose
 * certificates are outside their validity dates. send2, receive, isDataAvailable and discard work
 * on the streams that initialize2 stores, so they need a successful open2 first; close2 drops the
 * streams and the socket. Most methods return 1 for success and -1 for failure, while reads return
 * a byte count, or 0 on timeout.
 */
package com.sylavex;

import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SslNetwork
  implements PhysicalInterface
{
  /**
   * Host and port are parsed from the address passed to open2.
   */
  private String host = null;
  private int port = 0;
  private OutputStream outputStream = null;
  private InputStream inputStream = null;
  private PushbackInputStream pushbackInputStream = null;
  private SSLServerSocket serverSocket = null;
  private SSLSocket socket = null;
  private SSLSocketFactory socketFactory = null;
  /**
   * Read timeout in milliseconds, applied only around startHandshake; it is reset to
   * DEFAULT_TIMEOUT after a failed open.
   */
  private int handshakeTimeout = DEFAULT_TIMEOUT;
  private String keyStorePath = null;
  private String keyStorePassword = null;
  private String unusedFieldS = null;
  private String unusedFieldT = null;
  private String unusedFieldU = null;
  /**
   * Comma-separated suite names; null or empty leaves the socket's default suites in place.
   */
  private String cipherSuites = null;
  private String unusedFieldW = null;
  private static final int DEFAULT_TIMEOUT = 3499;
  /**
   * Static, so every instance shares this scratch buffer that discard reads into and throws away.
   */
  private static final byte[] receiveBuffer = new byte[1024];
  private String unusedFieldB;
  private String unusedFieldE;
  private String unusedFieldF;
  private String unusedFieldG;
  private String unusedFieldH;
  private String unusedFieldI;
  
  /**
   * Stores the store path and password, which open2 later passes to createSslContext as the trust
   * store, and the cipher suite list.
   */
  private SslNetwork(String keyStorePath, String keyStorePassword, String cipherSuites)
  {
    this.keyStorePath = keyStorePath;
    this.keyStorePassword = keyStorePassword;
    this.cipherSuites = cipherSuites;
  }
  
  /**
   * Returns 0 when no list is set, 1 when at least one listed suite is supported and enabled, and
   * -1 for a wrong socket type, no supported names or an exception. Example: "TLS_A,TLS_B" with
   * only TLS_A supported enables just TLS_A and returns 1.
   */
  private int configureCipherSuites(Object socketObject)
  {
    if ((!(socketObject instanceof SSLSocket)) && (!(socketObject instanceof SSLServerSocket)))
    {
      SylavexLogger.sylavexLogger.severe("enabledCipherSuites() bad socket type...");
      return -1;
    }
    int result = 0;
    if (cipherSuites != null)
    {
      if (!cipherSuites.isEmpty()) {
        try
        {
          String[] supportedCipherSuites;
          if ((socketObject instanceof SSLSocket)) {
            supportedCipherSuites = ((SSLSocket)socketObject).getSupportedCipherSuites();
          } else {
            supportedCipherSuites = ((SSLServerSocket)socketObject).getSupportedCipherSuites();
          }
          // Tokens are compared exactly, without trimming, so "A, B" yields " B", which matches no
          // supported name.
          StringTokenizer tokenizer = new StringTokenizer(cipherSuites, ",", false);
          List<String> enabledCipherSuites = new ArrayList<String>();
          String cipherSuite;
          while (tokenizer.countTokens() > 0)
          {
            cipherSuite = tokenizer.nextToken();
            boolean found = false;
            for (String supportedCipherSuite : supportedCipherSuites) {
              if (supportedCipherSuite.compareTo(cipherSuite) == 0)
              {
                enabledCipherSuites.add(cipherSuite);
                found = true;
                SylavexLogger.sylavexLogger.info("enabledCipherSuites() added " + cipherSuite);
                break;
              }
            }
            if (!found) {
              SylavexLogger.sylavexLogger.severe("enabledCipherSuites() not added " + cipherSuite);
            }
          }
          // Unsupported names are only logged; the call fails only when none of the names survive.
          if (enabledCipherSuites.size() > 0)
          {
            if ((socketObject instanceof SSLSocket)) {
              ((SSLSocket)socketObject).setEnabledCipherSuites(enabledCipherSuites.toArray(new String[enabledCipherSuites.size()]));
            } else {
              ((SSLServerSocket)socketObject).setEnabledCipherSuites(enabledCipherSuites.toArray(new String[enabledCipherSuites.size()]));
            }
            result = 1;
          }
          else
          {
            SylavexLogger.sylavexLogger.severe("enabledCipherSuites() bad cipher list ? " + cipherSuites);
            result = -1;
          }
        }
        catch (Exception e)
        {
          SylavexLogger.sylavexLogger.severe("enabledCipherSuites() " + e);
          result = -1;
        }
      }
    }
    return result;
  }
  
  /**
   * Loads JKS stores from files and builds an "SSL" context; on any of the caught exceptions it
   * logs and returns null.
   */
  private SSLContext createSslContext(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword)
  {
    try
    {
      SSLContext sslContext = SSLContext.getInstance("SSL");
      KeyManagerFactory keyManagerFactory = null;
      TrustManagerFactory trustManagerFactory = null;
      KeyStore keyStore;
      if ((keyStorePath != null) && (!keyStorePath.isEmpty()))
      {
        keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyStore = KeyStore.getInstance("jks");
        try (FileInputStream storeStream = new FileInputStream(keyStorePath)) {
          keyStore.load(storeStream, keyStorePassword.toCharArray());
        }
        keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
      }
      if ((trustStorePath != null) && (!trustStorePath.isEmpty()))
      {
        trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
        keyStore = KeyStore.getInstance("jks");
        try (FileInputStream storeStream = new FileInputStream(trustStorePath)) {
          keyStore.load(storeStream, trustStorePassword.toCharArray());
        }
        trustManagerFactory.init(keyStore);
      }
      // SSLContext.init treats a null manager array as a request for its default key or trust
      // managers, so each factory that was not loaded is passed as null.
      if ((keyManagerFactory == null) && (trustManagerFactory == null)) {
        sslContext.init(null, null, null);
      } else if ((keyManagerFactory == null) && (trustManagerFactory != null)) {
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
      } else if ((keyManagerFactory != null) && (trustManagerFactory == null)) {
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
      } else {
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
      }
      return sslContext;
    }
    catch (FileNotFoundException e)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() FileNotFoundException:" + e);
    }
    catch (KeyStoreException e)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() KeyStoreException:" + e);
    }
    catch (NoSuchAlgorithmException e)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() NoSuchAlgorithmException:" + e);
    }
    catch (CertificateException e)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() CertificateException:" + e);
    }
    catch (IOException e)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() IOException:" + e);
    }
    catch (UnrecoverableKeyException e)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() UnrecoverableKeyException:" + e);
    }
    catch (KeyManagementException e)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() KeyManagementException:" + e);
    }
    return null;
  }
  
  /**
   * Logs addresses, ports, the negotiated suite and protocol, the session creation day and each
   * peer certificate's expiry; all exceptions are swallowed so logging cannot affect the
   * connection.
   */
  private static void printSocketInfo2(SSLSocket sslSocket)
  {
    try
    {
      StringBuilder builder = new StringBuilder();
      builder.append("printSocketInfo() ");
      builder.append("\n");
      builder.append("Socket class: ");
      builder.append(sslSocket.getClass());
      builder.append("\n");
      builder.append("   Remote address = ");
      builder.append(sslSocket.getInetAddress().toString());
      builder.append("\n");
      builder.append("   Remote port = ");
      builder.append(sslSocket.getPort());
      builder.append("\n");
      builder.append("   Local socket address = ");
      builder.append(sslSocket.getLocalSocketAddress().toString());
      builder.append("\n");
      builder.append("   Local address = ");
      builder.append(sslSocket.getLocalAddress().toString());
      builder.append("\n");
      builder.append("   Local port = ");
      builder.append(sslSocket.getLocalPort());
      builder.append("\n");
      builder.append("   Need client authentication = ");
      builder.append(sslSocket.getNeedClientAuth());
      builder.append("\n");
      SSLSession session = sslSocket.getSession();
      
      builder.append("   Cipher suite = ");
      builder.append(session.getCipherSuite());
      builder.append("\n");
      
      builder.append("   Protocol = ");
      builder.append(session.getProtocol());
      builder.append("\n");
      
      builder.append("   Creation date = ");
      // java.sql.Date prints only the date part, not the time of day.
      builder.append(new Date(session.getCreationTime()));
      try
      {
        // Peer certificates are read in their own try, so a failure there still lets the rest of
        // the report be logged.
        Certificate[] peerCertificates = session.getPeerCertificates();
        for (Certificate certificate : peerCertificates)
        {
          builder.append("\n");
          builder.append("   End of validity = ");
          builder.append(((X509Certificate)certificate).getNotAfter());
        }
      }
      catch (Exception e) {}
      SylavexLogger.sylavexLogger.info(builder.toString());
    }
    catch (Exception e) {}
  }
  
  /**
   * Returns -1 and logs for anything other than an SSL socket or server socket, otherwise 0.
   */
  private int validateSocketType(Object socketObject)
  {
    if ((!(socketObject instanceof SSLSocket)) && (!(socketObject instanceof SSLServerSocket)))
    {
      SylavexLogger.sylavexLogger.severe("enabledProtocols() bad socket type...");
      return -1;
    }
    return 0;
  }
  
  /**
   * Stores the socket's streams and sets a read timeout; returns 1 on success and -1 if either
   * step fails.
   */
  private int initialize2()
  {
    int i = -1;
    try
    {
      try
      {
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
      }
      catch (IOException e)
      {
        SylavexLogger.sylavexLogger.severe("initialize():" + e);
        return i;
      }
      try
      {
        // This 10-second timeout replaces the one restored after the handshake; receive and
        // discard later set their own.
        socket.setSoTimeout(10000);
        i = 1;
      }
      catch (SocketException e)
      {
        SylavexLogger.sylavexLogger.severe("initialize():" + e);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return i;
  }
  
  /**
   * Streams are dropped before the close; the socket field is nulled even when close fails, which
   * returns -1.
   */
  @Override
  public final int close2()
  {
    int i = 1;
    outputStream = null;
    inputStream = null;
    pushbackInputStream = null;
    if (socket != null) {
      try
      {
        socket.close();
        SylavexLogger.sylavexLogger.info("close() Client Socket closed...");
        socket = null;
      }
      catch (IOException e)
      {
        SylavexLogger.sylavexLogger.severe("close() Socket close error :" + e);
        socket = null;
        return -1;
      }
    }
    return i;
  }
  
  @Override
  public final int open2(String address)
  {
    SylavexLogger.sylavexLogger.info("SSLNetwork::open() eftAddress " + address);
    // Closing first leaves socket null, so the check below always passes and a fresh connection is
    // built.
    close2();
    int i = 1;
    String[] addressParts = address.split(":");
    if ((addressParts != null) && (addressParts.length == 2))
    {
      host = addressParts[0];
      try
      {
        port = Integer.parseInt(addressParts[1]);
      }
      catch (Exception e)
      {
        SylavexLogger.sylavexLogger.severe("SSLNetwork::open() " + e);
        return -1;
      }
      try
      {
        if ((socket == null) || (!socket.isConnected()))
        {
          // The stored path and password go in as the trust store; no key store is given, so no
          // client certificate is offered.
          SSLContext sslContext = createSslContext(null, null, keyStorePath, keyStorePassword);
          // If createSslContext returned null, this throws, and the outer catch resets the state
          // and returns -1.
          socketFactory = sslContext.getSocketFactory();
          if ((host != null) && (port != 0) && (socketFactory != null))
          {
            try
            {
              socket = ((SSLSocket)socketFactory.createSocket(host, port));
              SSLParameters sslParameters = socket.getSSLParameters();
              // "HTTPS" endpoint identification makes the handshake check the server certificate
              // against host.
              sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
              socket.setSSLParameters(sslParameters);
            }
            catch (Exception e)
            {
              SylavexLogger.sylavexLogger.severe("openClient() create socket failed for " + host + ":" + port + " " + e);
              throw e;
            }
            if (configureCipherSuites(socket) < 0)
            {
              close2();
              return -1;
            }
            validateSocketType(socket);
            try
            {
              // The handshake runs under handshakeTimeout (3499 ms by default), and then the
              // previous read timeout is put back.
              int soTimeout = socket.getSoTimeout();
              
              socket.setSoTimeout(handshakeTimeout);
              socket.startHandshake();
              socket.setSoTimeout(soTimeout);
            }
            catch (Exception e)
            {
              SylavexLogger.sylavexLogger.severe("openClient().startHandshake failed : " + e);
              throw e;
            }
            printSocketInfo2(socket);
            try
            {
              // Expired or not-yet-valid certificates fail checkValidity, which closes the
              // connection and returns -1.
              X509Certificate[] peerCertificates = (X509Certificate[])socket.getSession().getPeerCertificates();
              for (X509Certificate certificate : peerCertificates)
              {
                certificate.checkValidity();
              }
            }
            catch (Exception e)
            {
              SylavexLogger.sylavexLogger.severe("openClient() " + e);
              close2();
              return -1;
            }
            // On success the result of open2 is whatever initialize2 reports.
            i = initialize2();
          }
          else
          {
            SylavexLogger.sylavexLogger.severe("openClient() missing parameters");
            i = -1;
          }
        }
      }
      catch (Exception e)
      {
        // Any failure after parsing clears host, port, the factory and the listed fields and
        // restores the handshake timeout, so the next open2 starts from a clean state.
        SylavexLogger.sylavexLogger.severe("openClient() " + host + ":" + port + " " + e);
        host = null;
        close2();
        port = 0;
        handshakeTimeout = DEFAULT_TIMEOUT;
        socketFactory = null;
        unusedFieldS = null;
        unusedFieldT = null;
        unusedFieldU = null;
        unusedFieldW = null;
        i = -1;
      }
    }
    else
    {
      SylavexLogger.sylavexLogger.severe("SSLNetwork::open() bad eftAddress " + address);
      i = -1;
    }
    return i;
  }
  
  /**
   * Writes the first length bytes of buffer and flushes; returns length, or -1 on an IOException.
   */
  @Override
  public final int send2(byte[] buffer, int length) 
  {
    try
    {
      outputStream.write(buffer, 0, length);
      outputStream.flush();
    }
    catch (IOException e)
    {
      SylavexLogger.sylavexLogger.warning("send() Write error..." + e);
      length = -1;
      return length;
    }
    SylavexLogger.sylavexLogger.info("send() bytes sent :" + length);
    return length;
  }
  
  /**
   * Reads up to length bytes into buffer at offset, waiting at most timeout milliseconds; returns
   * the byte count, 0 on timeout, and -1 on a read error or end of stream.
   */
  @Override
  public final int receive(byte[] buffer, int offset, int length, int timeout)
  {
    long start = System.currentTimeMillis();
    try
    {
      // This timeout stays on the socket after the call returns.
      socket.setSoTimeout(timeout);
    }
    catch (SocketException e)
    {
      SylavexLogger.sylavexLogger.severe("recv() Timeout Initialisation error :" + e);
      return -1;
    }
    int i = 0;
    do
    {
      try
      {
        i = inputStream.read(buffer, offset, length);
      }
      catch (SocketTimeoutException e)
      {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
          SylavexLogger.sylavexLogger.fine("recv() Read timeout" + e);
        }
        return 0;
      }
      catch (Exception e)
      {
        SylavexLogger.sylavexLogger.severe("recv() Read error..." + e);
        return -1;
      }
    } while ((i == 0) && (!ThreadUtil.isElapsed(start, timeout)));
    if (i > 0) {
      SylavexLogger.sylavexLogger.info("recv() bytes received :" + i);
    } else if (i == 0) {
      if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        SylavexLogger.sylavexLogger.fine("recv() nothing...");
      }
    } else {
      SylavexLogger.sylavexLogger.severe("recv() error :" + i);
    }
    // A single first byte was read: try briefly to fetch the rest of the message
    if ((offset == 0) && (i == 1) && (length > 1))
    {
      // The follow-up read waits only 100 ms. With length 256, a first read of 1 byte and a second
      // read of 40 returns 41, while a second result of 0 or -1 returns just 1.
      int j = receive(buffer, 1, length - 1, 100);
      if (j <= 0) {
        return i;
      }
      i = j + 1;
    }
    return i;
  }
  
  /**
   * Polls available() in a busy loop until bytes are buffered or timeout milliseconds pass; an
   * exception returns true.
   */
  @Override
  public final boolean isDataAvailable(int timeout)
  {
    long start = System.currentTimeMillis();
    try
    {
      do
      {
        if (inputStream.available() > 0) {
          return true;
        }
      } while (!ThreadUtil.isElapsed(start, timeout));
      return false;
    }
    catch (Exception e)
    {
      SylavexLogger.sylavexLogger.severe("wait() available error..." + e);
      return true;
    }
  }
  
  /**
   * Sets a 1 ms read timeout and reads into receiveBuffer until a read times out, which returns 0.
   * End of stream ends the loop and returns 1, and other errors return -1.
   */
  @Override
  public final int discard()
  {
    int i = 1;
    try
    {
      socket.setSoTimeout(1);
    }
    catch (SocketException e)
    {
      SylavexLogger.sylavexLogger.severe("clean() Timeout Initialisation error :" + e);
      return -1;
    }
    try
    {
      int j;
      do
      {
        j = inputStream.read(receiveBuffer);
        if (j > 0) {
          SylavexLogger.sylavexLogger.info("clean() bytes cleaned :" + j);
        } else if (j == 0) {
          if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
            SylavexLogger.sylavexLogger.fine("clean() nothing...");
          }
        } else {
          SylavexLogger.sylavexLogger.severe("clean() error :" + j);
        }
      } while (j > 0);
    }
    catch (SocketTimeoutException e)
    {
      if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        SylavexLogger.sylavexLogger.fine("clean() Read timeout" + e);
      }
      i = 0;
    }
    catch (Exception e)
    {
      SylavexLogger.sylavexLogger.severe("clean() Read error..." + e);
      i = -1;
    }
    return i;
  }
}
