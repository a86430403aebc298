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
import javax.net.ssl.X509TrustManager;

public final class SslNetwork
  implements PhysicalInterface
{
  private String host = null;
  private int port = 0;
  private OutputStream outputStream = null;
  private InputStream inputStream = null;
  private PushbackInputStream pushbackInputStream = null;
  private SSLServerSocket serverSocket = null;
  private SSLSocket socket = null;
  private SSLSocketFactory socketFactory = null;
  private int handshakeTimeout = 3499;
  private String keyStorePath = null;
  private String keyStorePassword = null;
  private String unusedFieldS = null;
  private String unusedFieldT = null;
  private String unusedFieldU = null;
  private String cipherSuites = null;
  private String unusedFieldW = null;
  private static final int DEFAULT_TIMEOUT = 3499;
  private static final byte[] receiveBuffer = new byte[1024];
  private String unusedFieldB;
  private String unusedFieldE;
  private String unusedFieldF;
  private String unusedFieldG;
  private String unusedFieldH;
  private String unusedFieldI;
  
  private SslNetwork(String paramString1, String paramString2, String paramString3)
  {
    keyStorePath = paramString1;
    keyStorePassword = paramString2;
    cipherSuites = paramString3;
  }
  
  private int configureCipherSuites(Object paramObject)
  {
    if ((!(paramObject instanceof SSLSocket)) && (!(paramObject instanceof SSLServerSocket)))
    {
      SylavexLogger.sylavexLogger.severe("enabledCipherSuites() bad socket type...");
      return -1;
    }
    int i = 0;
    if (cipherSuites != null)
    {
      if (!cipherSuites.isEmpty()) {
        try
        {
          String[] localObject2;
          if ((paramObject instanceof SSLSocket)) {
            localObject2 = ((SSLSocket)paramObject).getSupportedCipherSuites();
          } else {
            localObject2 = ((SSLServerSocket)paramObject).getSupportedCipherSuites();
          }
          StringTokenizer localStringTokenizer = new StringTokenizer(cipherSuites, ",", false);
          List localList = new ArrayList();
          String str;
          while (localStringTokenizer.countTokens() > 0)
          {
            str = localStringTokenizer.nextToken();
            boolean bool = false;
            for (String localObject3 : localObject2) {
              if (localObject3.compareTo(str) == 0)
              {
                localList.add(str);
                bool = true;
                SylavexLogger.sylavexLogger.info("enabledCipherSuites() added " + str);
                break;
              }
            }
            if (!bool) {
              SylavexLogger.sylavexLogger.severe("enabledCipherSuites() not added " + str);
            }
          }
          if (localList.size() > 0)
          {
            if ((paramObject instanceof SSLSocket)) {
              ((SSLSocket)paramObject).setEnabledCipherSuites((String[])localList.toArray(new String[localList.size()]));
            } else {
              ((SSLServerSocket)paramObject).setEnabledCipherSuites((String[])localList.toArray(new String[localList.size()]));
            }
            i = 1;
          }
          else
          {
            SylavexLogger.sylavexLogger.severe("enabledCipherSuites() bad cipher list ? " + cipherSuites);
            i = -1;
          }
        }
        catch (Exception localException)
        {
          SylavexLogger.sylavexLogger.severe("enabledCipherSuites() " + localException);
          i = -1;
        }
      }
    }
    return i;
  }
  
  private SSLContext createSslContext(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    try
    {
      Object localObject1 = SSLContext.getInstance("SSL");
      KeyManagerFactory localKeyManagerFactory = null;
      TrustManagerFactory localTrustManagerFactory = null;
      X509TrustManager[] localObject2 = null;
      KeyStore localKeyStore;
      if ((paramString1 != null) && (!paramString1.isEmpty()))
      {
        localKeyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        localKeyStore = KeyStore.getInstance("jks");
        try (FileInputStream localFileInputStream = new FileInputStream(paramString1)) {
          localKeyStore.load(localFileInputStream, paramString2.toCharArray());
        }
        localKeyManagerFactory.init(localKeyStore, paramString2.toCharArray());
      }
      if ((paramString3 != null) && (!paramString3.isEmpty()))
      {
        localTrustManagerFactory = TrustManagerFactory.getInstance("SunX509");
        localKeyStore = KeyStore.getInstance("jks");
        try (FileInputStream localFileInputStream = new FileInputStream(paramString3)) {
          localKeyStore.load(localFileInputStream, paramString4.toCharArray());
        }
        localTrustManagerFactory.init(localKeyStore);
      }
      if ((localKeyManagerFactory == null) && (localTrustManagerFactory == null)) {
        ((SSLContext)localObject1).init(null, localObject2, null);
      } else if ((localKeyManagerFactory == null) && (localTrustManagerFactory != null)) {
        ((SSLContext)localObject1).init(null, localTrustManagerFactory.getTrustManagers(), null);
      } else if ((localKeyManagerFactory != null) && (localTrustManagerFactory == null)) {
        ((SSLContext)localObject1).init(localKeyManagerFactory.getKeyManagers(), localObject2, null);
      } else {
        ((SSLContext)localObject1).init(localKeyManagerFactory.getKeyManagers(), localTrustManagerFactory.getTrustManagers(), null);
      }
      return (SSLContext)localObject1;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() FileNotFoundException:" + localFileNotFoundException);
    }
    catch (KeyStoreException localKeyStoreException)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() KeyStoreException:" + localKeyStoreException);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() NoSuchAlgorithmException:" + localNoSuchAlgorithmException);
    }
    catch (CertificateException localCertificateException)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() CertificateException:" + localCertificateException);
    }
    catch (IOException localIOException)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() IOException:" + localIOException);
    }
    catch (UnrecoverableKeyException localUnrecoverableKeyException)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() UnrecoverableKeyException:" + localUnrecoverableKeyException);
    }
    catch (KeyManagementException localKeyManagementException)
    {
      SylavexLogger.sylavexLogger.severe("getSSLContext() KeyManagementException:" + localKeyManagementException);
    }
    return null;
  }
  
  private static void printSocketInfo2(SSLSocket paramSSLSocket)
  {
    try
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append("printSocketInfo() ");
      localStringBuilder.append("\n");
      localStringBuilder.append("Socket class: ");
      localStringBuilder.append(paramSSLSocket.getClass());
      localStringBuilder.append("\n");
      localStringBuilder.append("   Remote address = ");
      localStringBuilder.append(paramSSLSocket.getInetAddress().toString());
      localStringBuilder.append("\n");
      localStringBuilder.append("   Remote port = ");
      localStringBuilder.append(paramSSLSocket.getPort());
      localStringBuilder.append("\n");
      localStringBuilder.append("   Local socket address = ");
      localStringBuilder.append(paramSSLSocket.getLocalSocketAddress().toString());
      localStringBuilder.append("\n");
      localStringBuilder.append("   Local address = ");
      localStringBuilder.append(paramSSLSocket.getLocalAddress().toString());
      localStringBuilder.append("\n");
      localStringBuilder.append("   Local port = ");
      localStringBuilder.append(paramSSLSocket.getLocalPort());
      localStringBuilder.append("\n");
      localStringBuilder.append("   Need client authentication = ");
      localStringBuilder.append(paramSSLSocket.getNeedClientAuth());
      localStringBuilder.append("\n");
      SSLSession localSSLSession = paramSSLSocket.getSession();
      
      localStringBuilder.append("   Cipher suite = ");
      localStringBuilder.append(localSSLSession.getCipherSuite());
      localStringBuilder.append("\n");
      
      localStringBuilder.append("   Protocol = ");
      localStringBuilder.append(localSSLSession.getProtocol());
      localStringBuilder.append("\n");
      
      localStringBuilder.append("   Creation date = ");
      localStringBuilder.append(new Date(localSSLSession.getCreationTime()));
      try
      {
        Certificate[] arrayOfCertificate = localSSLSession.getPeerCertificates();
        for (Certificate localCertificate : arrayOfCertificate)
        {
          localStringBuilder.append("\n");
          localStringBuilder.append("   End of validity = ");
          localStringBuilder.append(((X509Certificate)localCertificate).getNotAfter());
        }
      }
      catch (Exception localException) {}
      SylavexLogger.sylavexLogger.info(localStringBuilder.toString());
    }
    catch (Exception localException1) {}
  }
  
  private int validateSocketType(Object paramObject)
  {
    if ((!(paramObject instanceof SSLSocket)) && (!(paramObject instanceof SSLServerSocket)))
    {
      SylavexLogger.sylavexLogger.severe("enabledProtocols() bad socket type...");
      return -1;
    }
    return 0;
  }
  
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
      catch (IOException localIOException)
      {
        SylavexLogger.sylavexLogger.severe("initialize():" + localIOException);
        return i;
      }
      try
      {
        socket.setSoTimeout(10000);
        i = 1;
      }
      catch (SocketException localSocketException)
      {
        SylavexLogger.sylavexLogger.severe("initialize():" + localSocketException);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return i;
  }
  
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
      catch (IOException localIOException)
      {
        SylavexLogger.sylavexLogger.severe("close() Socket close error :" + localIOException);
        socket = null;
        return -1;
      }
    }
    return i;
  }
  
  @Override
  public final int open2(String paramString)
  {
    SylavexLogger.sylavexLogger.info("SSLNetwork::open() eftAddress " + paramString);
    close2();
    int i = 1;
    String[] arrayOfString = paramString.split(":");
    if ((arrayOfString != null) && (arrayOfString.length == 2))
    {
      host = arrayOfString[0];
      try
      {
        port = Integer.parseInt(arrayOfString[1]);
      }
      catch (Exception localException)
      {
        SylavexLogger.sylavexLogger.severe("SSLNetwork::open() " + localException);
        return -1;
      }
      try
      {
        if ((socket == null) || (!socket.isConnected()))
        {
          SSLContext localSSLContext = createSslContext(null, null, keyStorePath, keyStorePassword);
          socketFactory = localSSLContext.getSocketFactory();
          if ((host != null) && (port != 0) && (socketFactory != null))
          {
            try
            {
              socket = ((SSLSocket)socketFactory.createSocket(host, port));
              SSLParameters localSSLParameters = socket.getSSLParameters();
              localSSLParameters.setEndpointIdentificationAlgorithm("HTTPS");
              socket.setSSLParameters(localSSLParameters);
            }
            catch (Exception localException1)
            {
              SylavexLogger.sylavexLogger.severe("openClient() create socket failed for " + host + ":" + port + " " + localException1);
              throw localException1;
            }
            if (configureCipherSuites(socket) < 0)
            {
              close2();
              return -1;
            }
            validateSocketType(socket);
            try
            {
              int k = socket.getSoTimeout();
              
              socket.setSoTimeout(handshakeTimeout);
              socket.startHandshake();
              socket.setSoTimeout(k);
            }
            catch (Exception localException2)
            {
              SylavexLogger.sylavexLogger.severe("openClient().startHandshake failed : " + localException2);
              throw localException2;
            }
            printSocketInfo2(socket);
            try
            {
              X509Certificate[] localObject = (X509Certificate[])socket.getSession().getPeerCertificates();
              for (X509Certificate localX509Certificate : localObject)
              {
                localX509Certificate.checkValidity();
              }
            }
            catch (Exception localException3)
            {
              SylavexLogger.sylavexLogger.severe("openClient() " + localException3);
              close2();
              return -1;
            }
            i = initialize2();
          }
          else
          {
            SylavexLogger.sylavexLogger.severe("openClient() missing parameters");
            i = -1;
          }
        }
      }
      catch (Exception localException4)
      {
        SylavexLogger.sylavexLogger.severe("openClient() " + host + ":" + port + " " + localException4);
        host = null;
        close2();
        port = 0;
        handshakeTimeout = 3499;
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
      SylavexLogger.sylavexLogger.severe("SSLNetwork::open() bad eftAddress " + paramString);
      i = -1;
    }
    return i;
  }
  
  @Override
  public final int send2(byte[] paramArrayOfByte, int paramInt) 
  {
    try
    {
      outputStream.write(paramArrayOfByte, 0, paramInt);
      outputStream.flush();
    }
    catch (IOException localIOException)
    {
      SylavexLogger.sylavexLogger.warning("send() Write error..." + localIOException);
      paramInt = -1;
      return paramInt;
    }
    SylavexLogger.sylavexLogger.info("send() bytes sent :" + paramInt);
    return paramInt;
  }
  
  @Override
  public final int receive(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3)
  {
    long l = System.currentTimeMillis();
    try
    {
      socket.setSoTimeout(paramInt3);
    }
    catch (SocketException localSocketException1)
    {
      SylavexLogger.sylavexLogger.severe("recv() Timeout Initialisation error :" + localSocketException1);
      return -1;
    }
    int i = 0;
    do
    {
      try
      {
        i = inputStream.read(paramArrayOfByte, paramInt1, paramInt2);
      }
      catch (SocketTimeoutException localSocketTimeoutException)
      {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
          SylavexLogger.sylavexLogger.fine("recv() Read timeout" + localSocketTimeoutException);
        }
        return 0;
      }
      catch (Exception localException)
      {
        SylavexLogger.sylavexLogger.severe("recv() Read error..." + localException);
        return -1;
      }
    } while ((i == 0) && (!ThreadUtil.isElapsed(l, paramInt3)));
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
    if ((paramInt1 == 0) && (i == 1) && (paramInt2 > 1))
    {
      int j = receive(paramArrayOfByte, 1, paramInt2 - 1, 100);
      if (j <= 0) {
        return i;
      }
      i = j + 1;
    }
    return i;
  }
  
  @Override
  public final boolean isDataAvailable(int paramInt)
  {
    long l = System.currentTimeMillis();
    try
    {
      do
      {
        if (inputStream.available() > 0) {
          return true;
        }
      } while (!ThreadUtil.isElapsed(l, paramInt));
      return false;
    }
    catch (Exception localException)
    {
      SylavexLogger.sylavexLogger.severe("wait() available error..." + localException);
      return true;
    }
  }
  
  @Override
  public final int discard()
  {
    int i = 1;
    try
    {
      socket.setSoTimeout(1);
    }
    catch (SocketException localSocketException1)
    {
      SylavexLogger.sylavexLogger.severe("clean() Timeout Initialisation error :" + localSocketException1);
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
    catch (SocketTimeoutException localSocketTimeoutException)
    {
      if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        SylavexLogger.sylavexLogger.fine("clean() Read timeout" + localSocketTimeoutException);
      }
      i = 0;
    }
    catch (Exception localException)
    {
      SylavexLogger.sylavexLogger.severe("clean() Read error..." + localException);
      i = -1;
    }
    return i;
  }
}
