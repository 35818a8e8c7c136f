package com.seldabex.servletexec;

import com.seldabex.Environment;
import com.seldabex.servletexec.util.PortHelper;
import com.seldabex.servletexec.util.StringHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.NoSuchElementException;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class ServletExecServer extends PortListener implements Runnable {
  /**
   *  This is name of this web server/servlet container.
   */
  public static final String serverName = "Example Software " + ProductInfo.PRODUCT_NAME + " " + ProductInfo.EDITION;
  private static final String copyright = "    Copyright (c) 1997-2008 Example Software, LLC.\n    All rights reserved.";
  private static final String refUrl =    "    http://www.vendor.example/";
  // Version information.
  private static final int MAJOR_VERSION = 1;
  private static final int MINOR_VERSION = 0;

  protected static ServletExecServer seServer;

  /**
   * The thread running the built-in web server.
   */
  private static Thread runner = null;

  /**
   * This constant controls how long we wait on accept() before we
   * view a timeout exception and if we need to exit. If less than the
   * wait time, delay occurs in shutting down server.  Actually times
   * out every second.  This value is in milliseconds.
   */
  public static final int SOCKET_TIMEOUT = 1000;
  /**
   * Sleep time in milliseconds.
   */
  public static final int SLEEP_TIME = 1000;

  public static String mimeTypes = null;
  /**
   *  String version of the user defined http port for the built-in webserver.
   */
  public static  String port_builtIn = null;
  /**
   *  String version of the user defined http port for the servlet container
   *  adapter listener.
   */
  public static String port_Adapter = null;
  public static int port = 8080;
  public static String prefDir = null;
  private static String homeDir = null;

  public static String getHomeDirectory() {
    return homeDir;
  }

  private static String docRoot = null;

  public static String getDocRoot() {
    return docRoot;
  }

  /**
   * Returns the major version of the servlet container.
   */
  public static int getMajorVersion() {
    return MAJOR_VERSION;
  }

  /**
   * Returns the minor version of the servlet container.
   */
  public static int getMinorVersion() {
    return MINOR_VERSION;
  }

  /**
   * Get the version of the servlet container.
   */
  public static String getVersionString() {
    return MAJOR_VERSION + "." + MINOR_VERSION;
  }

  private static WebServerSettings settings = null;

  /**
   * Returns a class that wraps up all the relevant settings from webserver.xml
   * that the webserver uses.
   */
  public static WebServerSettings getSettings() {
    return settings;
  }

  private static AccessLogger accessLogger;

  /**
   * Returns the access logger instance.
   */
  public static AccessLogger getAccessLogger() {
    return accessLogger;
  }


  protected static ServletExecAdapterListener adapterListener = null;

  /**
   * Threads are created once and then reused when starting a new request.
   */
  public static ThreadPool threadPool;

  private static ServerSocket listenSocket;

  /**
   * Returns the server socket that the built-in web server is listening on.
   */
  public static ServerSocket getListenSocket() {
    return listenSocket;
  }

  /**
   * The working directory
   */
  public static String WD = ServletExec.WD;

  /**
   * Remember operating system type.
   */
  public static String OS = ServletExec.OS;

  /**
   * Remember file separator.
   */
  public static String FS = ServletExec.FS;
  private static PrintStream origOutStream;

  public static void startAdapterListener() {
    startAdapterListener(port_Adapter);
  }

  public static void startAdapterListener(String port) {
    try {
      adapterListener = new ServletExecAdapterListener();
      adapterListener.setPort(port);
      adapterListener.startListening();
    } catch (Throwable t) {
      ServletExec.logException(t);
    }
  }

  public static void stopAdapterListener() {
    if (adapterListener != null) {
            // Stop the servlet container listener...
            adapterListener.stopListening();
    }
  }

  private static boolean isListening = false;

  public static boolean getIsListening() {
    return isListening;
  }

  public static void setPort(String portAsString) {
    int newPort = Integer.parseInt(portAsString);
    if ((port != newPort)
        && PortHelper.isValidPortValue(newPort)) {
      port = newPort;
      settings.setPort(port);
      settings.write();
    }
  }

  public static void setBacklog(String backlogAsString) {
    settings.setBackLog(Integer.parseInt(backlogAsString));
  }

  public static boolean startListening() {
    runner.setName(ProductInfo.PRODUCT_NAME + ' ' + ProductInfo.EDITION + ": " + "com.seldabex.servletexec.ServletExecServer: port=" + port);
    boolean success = false;
    try {
      if (settings.getSSL()) {
        // Create a server socket with SSL enabled.
        listenSocket = createSSLServerSocket();
      } else {
        listenSocket = new ServerSocket(port, settings.getBackLog());
      }
      if ((listenSocket != null) && listenSocket.isBound()) {
        isListening = true;
        success = isListening;
      }
    } catch (IOException e) {
      Object [] messageArgs = { String.valueOf(settings.getPort()) };
      String msg = MessageFormat.format(StatusMsg.getMessage("SE_UNABLE_TO_BIND_TO_PORT"), messageArgs);
      System.err.println(msg);
      ServletExec.outputToOrigOutStream(msg);
      ServletExec.logException(e);
      stopListening();
    } catch (Throwable t) {
      ServletExec.logException(t);
      stopListening();
    }
    if (success) {
      String msg = getWebServerStartupMessages();
      System.out.println(msg);
      ServletExec.outputToOrigOutStream(msg);
    }
    return success;
  }

  public static void stopListening() {
    boolean wasListening = (listenSocket != null) && listenSocket.isBound();
    try {
      isListening = false;
      listenSocket.close();
    } catch (IOException e) {
      // ignore errors closing the socket
    } catch (Throwable t) {
      ServletExec.logException(t);
    }
    if (wasListening) {
      String msg = getWebServerShutdownMessages();
      System.out.println(msg);
      ServletExec.outputToOrigOutStream(msg);
    }
  }

  /**
   * Sets up the environment and initiates the servlet container as a
   * web server.
   */
  public boolean initServer(String [] args) {
    String className = this.getClass().getName();
    if (args == null) {
      System.out.println("Cannot initialize " + className + " when args == null.");
      return false;
    }
    if (!className.equals("com.seldabex.webserver.BlueDragon")) {
      System.out.println("ServletExecServer cannot be used directly in the context of " + ProductInfo.PRODUCT_NAME + " " + ProductInfo.EDITION + ".");
      return false;
    }
    System.out.println(serverName + " " + ServletExec.VERSION);
    System.out.println(copyright + refUrl);
    homeDir = WD + FS;
    String moreMime = "";
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-home")) {
        // the home directory is not taken from the command line
        i++;
      } else if (args[i].equals("-name")) {
        i++;
        ServletExec.groupName = args[i];
      } else if (args[i].startsWith("-mime")) {
        i++;
        if (i < args.length) {
          if ((args[i] != null)
              && (args[i].trim().length() > 0)
              && !(args[i].substring(0,1).equals("-"))
              && (args[i].indexOf(",") > 0)) {
            moreMime = args[i];
          }
        }
      } else if (args[i].equals("-srvrport")) {
        i++;
        port_builtIn = args[i];
      } else if (args[i].equals("-port")) {
        i++;
        port_Adapter = args[i];
      } else if (args[i].equals("-root")) {
        i++;
        ServletExec.addDocRoot(args[i]);
        docRoot = args[i];
      } else if (args[i].equals("-addl")) {
        i++;
        ServletExec.addAdditionalDocRoot(args[i]);
      } else if (args[i].equals("-allow")) {
        i++;
        int ips[][] = ServletExec.DecodeAllow(args[i]);
        HttpServerRequest.allow_ipv4 = ips[0];
        HttpServerRequest.allow_ipv6 = ips[1];
      }
    }
    if (!(homeDir.endsWith(FS ))) {
      homeDir += FS ;
    }
    prefDir = homeDir + "config";
    File prefDirFile = new File(prefDir);
    prefDirFile.mkdirs();
    if (!prefDirFile.exists()) {
      System.out.println("Failed to create the " + prefDirFile.getAbsolutePath() + " directory.");
    }
    mimeTypes = 	"text/html,html;text/html,htm;image/gif,gif;image/jpeg,jpg;image/jpeg,jpeg;application/java-vm,class;application/java-archive,jar;application/zip,zip;" + moreMime;
    settings = new WebServerSettings(prefDir + FS + "webserver.xml", homeDir + "logs", prefDir + FS + "servletexec.keystore");
    // set port number from webserver.xml
    port = settings.getPort();
    if (!StringHelper.isWhiteSpace(port_builtIn)) {
      int portFrom_bd_serverProps = Integer.parseInt(port_builtIn);
      if (portFrom_bd_serverProps != port) {
        // use the port passed on the command line when it differs from webserver.xml
        setPort("" + portFrom_bd_serverProps);
      }
    }
    // create a dummy port value if not already set
    if (StringHelper.isWhiteSpace(port_Adapter)) {
      port_Adapter = "9999";
    }
    if (SERequest.root.isEmpty()) {
      System.out.println(ErrorMsg.getMessage("ERR_ROOT_PARAM_REQ_BDJX"));
      return false;
    }
    // capture System.out before the ServletExec.Init() call
    origOutStream = System.out;
    String servletsDir = homeDir + "servlets";
    ServletExec.Init(serverName + "/" + ServletExec.VERSION, mimeTypes, prefDir, servletsDir);
    if (ServletExec.getInitStatus() != 0) {
      System.out.println(ProductInfo.PRODUCT_NAME + " " + ProductInfo.EDITION + " failed to initialize.");
      return false;
    }
    // create the servlets directory if it does not exist
    File servlets = new File(servletsDir);
    servlets.mkdirs();
    if (!servlets.exists()) {
      System.out.println("Failed to create the " + servlets.getAbsolutePath() + " directory.");
    }
    // create the access logs directory if it does not exist
    File logs = new File(settings.getAccessLogsDir());
    logs.mkdirs();
    if (!logs.exists()) {
      System.out.println("Failed to create access logs directory.");
    }
    accessLogger = new AccessLogger(settings);
    initThreadPool();
    if (runner == null) {
      runner = new Thread(new ServletExecServer());
      runner.setName(ProductInfo.PRODUCT_NAME + ' ' + ProductInfo.EDITION + ": " + this.getClass().getName() + ": port=" + port);
    }
    if (!startListening()) {
      ServletExec.Shutdown();
      System.exit(0);
    }
    if (runner != null ) {
            runner.start();
    }
    if (Environment.isAdapterInstalled()) {
      startAdapterListener(port_Adapter);
      ServletExecAdapterListener.displayDocRoots();
    }
    return true;
  }

  /**
   * Sets up the ThreadPool.
   */
  private static void initThreadPool() {
    threadPool = new ThreadPool(settings.getMinThreads(), settings.getMaxThreads(), new Responder());
  }

  public static String getWebServerStartupMessages() {
    StringBuffer buf = new StringBuffer();
    String localIP = PortHelper.getLocalIP();
    String ipMsg = " ";
    if (localIP != null) {
      ipMsg = " IP [" + localIP + "] ";
    }
    String msgPrefix = ProductInfo.PRODUCT_NAME + " "
      + ProductInfo.EDITION
      + " built-in webserver listening on"
      + ipMsg
      + "port " + settings.getPort();
    if (settings.getSSL()) {
      if (settings.getSSLClientAuth() == 0) {
        buf.append(msgPrefix + " with SSL enabled (no client auth)");
      } else if (settings.getSSLClientAuth() == 1) {
        buf.append(msgPrefix + " with SSL enabled (client auth optional)");
      } else {
        buf.append(msgPrefix + " with SSL enabled (client auth required)");
      }
    } else {
      buf.append(msgPrefix + " with SSL disabled");
    }
    return buf.toString();
  }

  public static String getWebServerShutdownMessages() {
    return ProductInfo.PRODUCT_NAME + " "
      + ProductInfo.EDITION
      + " built-in webserver"
      + " is no longer listening"
      + " on port " + settings.getPort();
  }

  @SuppressWarnings("unchecked")
  private static ServerSocket createSSLServerSocket() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException, Throwable {
    // create temp variables used in Method.invoke()
    Object keyMgrs = null;
    Object trustMgrs = null;

    KeyStore keyStore = KeyStore.getInstance(settings.getSSLKeyStoreType());
    // load data from key store file
    try (FileInputStream keyStoreIn = new FileInputStream(settings.getSSLKeyStoreFile())) {
      keyStore.load(keyStoreIn, settings.getSSLKeyStorePass().toCharArray());
    }
    catch (FileNotFoundException fnfExc) {
      System.err.println("ERROR:  Failed to find key store file.  The error message is - \"" + fnfExc.getMessage() + "\"");
      System.err.println("ERROR:  Verify that the key store file is located at - \"" + settings.getSSLKeyStoreFile() + "\"");
      System.err.println("ERROR:  The location of the key store file is configured in webserver.xml");
      return null;
    }
    catch (EOFException eofExc) {
      System.err.println("ERROR:  Failed to load key store data.  The error message is - \"Received an end-of-file exception\"");
      System.err.println("ERROR:  Verify that a proper key store file is located at - \"" + settings.getSSLKeyStoreFile() + "\"");
      System.err.println("ERROR:  The location of the key store file is configured in webserver.xml");
      return null;
    }
    catch (IOException ioe) {
      System.err.println("ERROR:  Failed to load key store data.  The error message is - \"" + ioe.getMessage() + "\"");
      System.err.println("ERROR:  Verify that ServletExec Server is configured with the correct key store password in webserver.xml");
      return null;
    }

    // create the SSL context for the configured protocol
    Class sslContextClass;
    Method method;
    Object sslContext;
    try {
      sslContextClass = Class.forName("javax.net.ssl.SSLContext");
      method = sslContextClass.getMethod("getInstance", settings.getSSLProtocol().getClass());
      sslContext = method.invoke(null, settings.getSSLProtocol());
    } catch (InvocationTargetException ite) {
      throw ite.getTargetException();
    }
    // create factory for the configured algorithm
    Class factoryClass;
    Object keyMgrFactory;
    try {
      factoryClass = Class.forName("javax.net.ssl.KeyManagerFactory");
      method = factoryClass.getMethod("getInstance", settings.getSSLAlgorithm().getClass());
      keyMgrFactory = method.invoke(null, settings.getSSLAlgorithm());
    } catch (InvocationTargetException ite) {
      throw ite.getTargetException();
    }
    // initialize the KeyManagerFactory with the keystore data
    try {
      factoryClass = keyMgrFactory.getClass();
      method = factoryClass.getMethod("init", keyStore.getClass(), settings.getSSLKeyPass().toCharArray().getClass());
      method.invoke(keyMgrFactory, keyStore, settings.getSSLKeyPass().toCharArray());
    } catch (InvocationTargetException ite) {
      Throwable targetException = ite.getTargetException();
      if (targetException instanceof UnrecoverableKeyException) {
        System.err.println("ERROR:  Failed to read key from key store.  The error message is - \"" + targetException.getMessage() + "\"");
        System.err.println("ERROR:  Verify that ServletExec Server is configured with the correct key password in webserver.xml");
        return null;
      } else {
        throw targetException;
      }
    }
    // create ServerSocket to listen on
    Object serverSocket;
    try {
      // get reference to keymanager array used to init SSL context
      factoryClass = keyMgrFactory.getClass();
      method = factoryClass.getMethod("getKeyManagers", (Class [])null);
      keyMgrs = method.invoke(keyMgrFactory, (Object [])null);
      // initialize the SSL context
      method = sslContextClass.getMethod("init", Class.forName("[Ljavax.net.ssl.KeyManager;"), Class.forName("[Ljavax.net.ssl.TrustManager;"), SecureRandom.class);
      method.invoke(sslContext, keyMgrs, trustMgrs, new SecureRandom());
      // Create a SSL socket factory using the SSL context object.
      method = sslContextClass.getMethod("getServerSocketFactory", (Class [])null);
      Object sslFactory = method.invoke(sslContext, (Object [])null);
      // create server socket
      method = sslFactory.getClass().getMethod("createServerSocket", int.class, int.class);
      serverSocket = method.invoke(sslFactory, new Integer(settings.getPort()), new Integer(settings.getBackLog()));
      // enable the factory's default cipher suites, which leave out weak, anonymous and null ones
      Class serverSocketClass = Class.forName("javax.net.ssl.SSLServerSocket");
      method = Class.forName("javax.net.ssl.SSLServerSocketFactory").getMethod("getDefaultCipherSuites", (Class [])null);
      Object defaultCipherSuites = method.invoke(sslFactory, (Object [])null);
      method = serverSocketClass.getMethod("setEnabledCipherSuites", defaultCipherSuites.getClass());
      method.invoke(serverSocket, defaultCipherSuites);
      // set the client authentication
      Method setNeedClientAuthMethod = serverSocketClass.getMethod("setNeedClientAuth", boolean.class);
      Method setWantClientAuthMethod = serverSocketClass.getMethod("setWantClientAuth", boolean.class);
      if (settings.getSSLClientAuth() == 0) {
        setNeedClientAuthMethod.invoke(serverSocket, new Boolean(false));
        setWantClientAuthMethod.invoke(serverSocket, new Boolean(false));
      } else if (settings.getSSLClientAuth() == 1) {
        setNeedClientAuthMethod.invoke(serverSocket, new Boolean(false));
        setWantClientAuthMethod.invoke(serverSocket, new Boolean(true));
      } else {
        setWantClientAuthMethod.invoke(serverSocket, new Boolean(false));
        setNeedClientAuthMethod.invoke(serverSocket, new Boolean(true));
      }
    } catch (InvocationTargetException ite) {
      throw ite.getTargetException();
    }

    return (ServerSocket)serverSocket;
  }

  /**
   * Accepts connections and hands them to the thread pool. When client
   * authentication is required, connections without a peer certificate
   * are closed. On shutdown, waits for running requests before exiting.
   */
  public void run() {
    Socket socket = null;
    try {
      main: while (!ServletExec.shutdown) {
        // Has the server been told not to listen for incoming connections?
        while (!isListening && !ServletExec.shutdown) {
          try {
            Thread.sleep(200);
          } catch(InterruptedException ie) {}
        }
        // wait for the next client to attempt to connect
        try {
          // timeout after 1 second so shutdown is checked every second
          listenSocket.setSoTimeout(SOCKET_TIMEOUT);
          socket = listenSocket.accept();
          // a connection accepted while shutting down is closed
          if (ServletExec.shutdown) {
            socket.close();
            break main;
          }
          // See whether to allow client access to the desired page
          if (settings.getSSL()
          && (settings.getSSLClientAuth() == 2)) {
            // Cast the socket to an SSL socket
            SSLSocket sslSocket = (SSLSocket)socket;
            // Obtain the session via the SSL socket
            SSLSession sslSession = sslSocket.getSession();
            try {
              // Obtain the client's certificate from the session
              X509Certificate [] jsseCerts = (X509Certificate [])sslSession.getPeerCertificates();
              if (jsseCerts == null) {
                  socket.close();
                  continue; // no Java SSL client authentication data
              }
            } catch (Exception ex) {
              // the certificate doesn't exist or isn't OK - close the socket
              socket.close();
              continue;
            }
          }
          Responder thread = threadPool.getThread();
          if (thread != null) {
            thread.setSocket(socket);
            thread.startThread();
          } else {
            socket.close();
          }
        } catch (SocketException e) {
          if (!isListening) {
                  continue;
          }
          ServletExec.logException(e);
        } catch (NoSuchElementException e) {
          socket.close();
        } catch (InterruptedIOException e) {
          // accept timed out; check for shutdown again
        }
      }
    } catch (IOException e) {
      System.err.println(ProductInfo.PRODUCT_NAME + " " + ProductInfo.EDITION +
        this.getClass().getName() + ".run() received IOException: " + e.getMessage());
      e.printStackTrace();
    }
    // Close the listen socket.
    stopListening();
    // then shut down the servlet container listener
    stopAdapterListener();
    try {
      // wait for a bit for socket close to take
      Thread.sleep(SLEEP_TIME);
    } catch (Throwable t) { }
    try {
      int waitPeriod = settings.getShutdownWaitPeriod();
      if (waitPeriod > 0 && threadPool.threadsInUse() > 0) {
        System.out.println(ProductInfo.PRODUCT_NAME + ": Waiting up to " + waitPeriod + " minute(s) for " + threadPool.threadsInUse() + " request(s) to finish processing...");
        int count = 0;
        while (threadPool.threadsInUse() > 0 && count < (waitPeriod*60)) {
          Thread.sleep(1000);
          count++;
          if ((count%60) == 0 && count < (waitPeriod*60)) {
            System.out.println(ProductInfo.PRODUCT_NAME + ": Waiting up to " + (waitPeriod-(count/60)) + " minute(s) for " + threadPool.threadsInUse() + " request(s) to finish processing...");
          }
        }
      }
    } catch (InterruptedException e) {
      ServletExec.logException(e);
    }
    if (threadPool.threadsInUse() > 0) {
      System.out.println(ProductInfo.PRODUCT_NAME + ": " + threadPool.threadsInUse() + " request(s) will be terminated prematurely.");
    }
    ServletExec.Shutdown();
    accessLogger.Shutdown();
    threadPool.releasePool();
    System.exit(0);
  }

  public static void main(String[] args) {
    seServer = new ServletExecServer();
    seServer.initServer(args);
  }

    
}
