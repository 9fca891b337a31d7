/*
 * Chooses how RMI client sockets reach a host, and passes server-socket creation to a separately
 * loaded factory. A client call first reuses the factory cached for that host, then tries a
 * factory named in system properties. Otherwise it races connectors in stages: direct first, then
 * HTTP tunneling to the port and over the codebase URL, then CGI tunneling (plus HTTPS when
 * enabled), each stage waiting up to the failover timeout before the next starts. The winner is
 * cached per host in a shared table. The constructor reads settings from system properties into
 * static fields that every instance shares.
 */
package wt.boot;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.LogStream;
import java.rmi.server.RMISocketFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

/**
 * Holds no instance state: every setting and cache is static, so all instances behave alike.
 */
public class WTRMIMasterSocketFactory extends RMISocketFactory 
implements Serializable {

    /**
     * Each is created on first use and then kept; a failed load leaves the field null, so the next
     * call tries again.
     */
    private static RMISocketFactory directSocketFactory = null;
    private static RMISocketFactory httpToPortSocketFactory = null;
    private static RMISocketFactory httpToCGISocketFactory = null;
    private static RMISocketFactory httpsToCGISocketFactory = null;
    private static RMISocketFactory serverSocketFactory;
  
    /**
     * Default to false here and are overwritten by each constructor call.
     */
    private static boolean disableHttp;
    private static boolean enableHttps;

    /**
     * Maps a host name to the factory that last connected to it or was configured for it;
     * Hashtable synchronizes each get and put.
     */
    private static final Hashtable<String, RMISocketFactory> factoryTable = new Hashtable<String, RMISocketFactory>(25);

    /**
     * Milliseconds; the constructor keeps failoverTimeout no larger than connectTimeout.
     */
    private static long connectTimeout;
    private static long failoverTimeout;

    /**
     * Compared against LogStream levels; BRIEF or higher turns on transport logging.
     */
    static int logLevel = 0;

    /**
     * Codebase URL given to the codebase tunneling factory; null when the property is unset.
     */
    static String codebase;

    static final long serialVersionUID = 7856945881450096441L;

    static {
        disableHttp = false;
        enableHttps = false;
        // Any failure to preload this nested class, other than a VirtualMachineError, is only
        // printed, so class initialization still completes.
        try {
            loadClass("wt.boot.WTRMIURLSocketFactory$URLSocket");
        }
        catch (VirtualMachineError vme) {
            throw vme;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
  
  
    /**
     * The instance is built when this holder class is first touched, so the reflective lookup runs
     * once, on the first connect that reaches the tunneling stage.
     */
    private static final class RMIServerHolder {
        static RMIServerHolder instance = new RMIServerHolder();
        private final Method isLocalHostMethod;
    
        /**
         * If the class or method cannot be found, the error is swallowed (VirtualMachineErrors
         * excepted) and the method stays null, so every host counts as not local.
         */
        private RMIServerHolder(){
             Method aMethod = null;
             try {
                 Class aClass = Class.forName("wt.util.RMIServer");
                 aMethod = aClass.getMethod("isLocalHost", new Class[]{String.class, boolean.class});
             }
              catch (Throwable e) {
                 unwrapAndRethrowVirtualMachineErrors(e);
            }
            isLocalHostMethod = aMethod;
        }
    
        boolean isKnownToBeLocalHost(String host){
            if(isLocalHostMethod != null){
                try {
                    // Any failure in the call other than a VirtualMachineError falls through to
                    // return false, so tunneling is still tried.
                    return ((Boolean)isLocalHostMethod.invoke(null, new Object[] {host, false})).booleanValue();
                }
                catch (Throwable e) {
                    unwrapAndRethrowVirtualMachineErrors(e);
                }
            }
            return false;
        }
    }

    /**
     * Each construction rereads properties and overwrites the shared statics, so the newest
     * instance's settings apply everywhere. A non-numeric timeout property makes Long.parseLong
     * throw NumberFormatException out of the constructor.
     */
    public WTRMIMasterSocketFactory() {
        disableHttp = "true".equalsIgnoreCase(getProperty("java.rmi.server.disableHttp"));
        enableHttps = "true".equalsIgnoreCase(getProperty("wt.boot.enableHttps"));
        String connectTimeoutString = getProperty("sun.rmi.transport.proxy.connectTimeout");
        connectTimeout = connectTimeoutString == null ? 15000
                : Long.parseLong(connectTimeoutString);

        String failoverTimeoutString = getProperty("wt.boot.failoverTimeout");
        failoverTimeout = failoverTimeoutString == null ? 5000
                : Long.parseLong(failoverTimeoutString);


        // Keeps a stage's wait within the overall limit; for example connectTimeout 3000 and
        // failoverTimeout 5000 leave both at 3000.
        if (failoverTimeout > connectTimeout)
            failoverTimeout = connectTimeout;

        // An unset property leaves logging at 0, which is below BRIEF.
        String logLevelString = getProperty("sun.rmi.transport.proxy.logLevel");
        logLevel = logLevelString == null ? 0
                : LogStream.parseLevel(logLevelString);

        codebase = getProperty("wt.server.codebase");
    }

  /** true if other is an instance of WTRMIMasterSocketFactory */
  public boolean equals(Object other) {
    return other instanceof WTRMIMasterSocketFactory;
  }

  /**
   * A constant value agrees with equals treating every instance as equal, keeping the
   * equals/hashCode contract.
   */
  public int hashCode() {
    return 123456;
  }

  /**
   * create client socket.  Uses a previously successful or configured factory
   * if there is one; otherwise tries in parallel to connect directly, via HTTP
   * tunneling to the port, via the codebase URL and via a CGI program.
   */
  public Socket createSocket(String host, int port)
    throws IOException
  {
    if (logLevel >= LogStream.BRIEF)
      LogStream.log("transport").
        println("WTRMIMasterSocketFactory.createSocket: host: " +
                host + ", port: " + port);

    // is there a previously successful factory?
    RMISocketFactory sf = factoryTable.get(host);
    // A cached factory is used without a race, and its failure goes straight to the caller with no
    // fallback to other factories.
    if (sf != null) {
      if (logLevel >= LogStream.BRIEF)
        LogStream.log("transport").
          println("WTRMIMasterSocketFactory.createSocket: " +
                  "previously successful factory found: " + sf);
      return sf.createSocket(host, port);
    }

    // is there a configured factory?
    String factoryName =
      getProperty("wt.boot.socketFactory." + host); //try per host
    // The per-host property wins over the global one, e.g. wt.boot.socketFactory.<host> before
    // wt.boot.socketFactory.
    if (factoryName == null)
      factoryName = getProperty("wt.boot.socketFactory"); //fall back to system

    if (factoryName != null) {
      if (logLevel >= LogStream.BRIEF)
        LogStream.log("transport").
          println("WTRMIMasterSocketFactory.createSocket: " +
                  "configured factory: " + factoryName);
      try {
        // Needs a public no-argument constructor; any Exception here, including a missing class,
        // becomes the IOException below.
        sf = (RMISocketFactory)Class.forName(factoryName).newInstance();
        try {
          // setLogLevel is optional: if it is absent or fails, this is ignored unless the root
          // cause is a VirtualMachineError, which as an Error escapes both catch blocks.
          Method m = sf.getClass().getMethod("setLogLevel",
                                             new Class[] {int.class});
          m.invoke(sf, new Object[] {Integer.valueOf(logLevel)});
        }
        catch (Exception e) {
            unwrapAndRethrowVirtualMachineErrors(e);
        }
      }
      catch (Exception e) {
        throw(new IOException("Exception creating configured " +
                              "socket factory: " + e));
      }
      // Cached before it is tried, so a failed connect still leaves it in place for later calls.
      factoryTable.put(host, sf);
      return sf.createSocket(host, port);
    }

    // Slots below current always hold started connectors, because a failed start leaves current
    // unchanged and the next start reuses that slot. Five slots fit the direct, port, codebase,
    // CGI and HTTPS attempts.
    int current = 0;
    AsyncConnector[] connectors = new AsyncConnector[5];
    AsyncConnector success = null;
    try{
        // Local copies give this call one fixed pair of timeouts even if another constructor
        // rewrites the statics meanwhile.
        long failoverTimeout = this.failoverTimeout;
        long connectTimeout = this.connectTimeout;
        //try to connect directly (no http tunneling)
        RMISocketFactory directSocketFactory = getDirectSocketFactory();
        // The direct connector gets a head start of up to failoverTimeout before any tunneling
        // begins.
        if (startConnector(current, connectors, directSocketFactory, host, port)) {
            current++;
            success = checkConnectors(0, connectors, failoverTimeout);
        }
        
        //if not in use and they aren't running in the server
        if (success == null && !disableHttp && !RMIServerHolder.instance.isKnownToBeLocalHost(host)) {
            
            //try http tunneling to the port
            if( startConnector(current, connectors, getHttpToPortSocketFactory(), host, port)){
                current++;
            }
            try{
                //try to connect over the codebase URL
                if(startConnector(current, connectors, getHttpToCodebaseSocketFactory(), host, port)){
                    current++;
                }
            } catch (Exception e){
                e.printStackTrace();
            } catch (LinkageError e){
                e.printStackTrace();
            }
            
            // Waits on the newest connector but accepts a socket from any earlier slot, so the
            // direct attempt can still win during this wait.
            success = checkConnectors(current - 1, connectors, failoverTimeout);
            
            // CGI tunneling starts only after the port and codebase attempts have had a failover
            // period without a socket.
            if(success == null){
                // if no response, then try tunneling via CGI
                if (startConnector(current, connectors, getHttpToCGISocketFactory(), host, port)) {
                    current++;
                }
                if (enableHttps && startConnector(current, connectors, getHttpsToCGISocketFactory(), host, port)) {
                    current++;
                }
                success = checkConnectors(current - 1, connectors, failoverTimeout);
            }
        }

        //if all failed, wait for any connector to succeed until the connect timeout
        if (success == null) {
            // Waits on the shared array; a notify on it ends a wait early, and each pass rechecks
            // every slot before waiting again.
            while (true) {
                synchronized (connectors) {
                    if((success = checkSuccess(current - 1, connectors)) != null){
                        break;
                    }
                    //start time of the latest connector still pending
                    long t0 = 0L;
                    // The deadline counts from the most recently started connector that has not
                    // failed; if all have failed, t0 stays 0, t comes out negative and the loop
                    // ends.
                    for (int i = current - 1; i >= 0; i--) 
                        if (connectors[i].getException() == null) {
                            t0 = connectors[i].startTime;
                            break;
                        }
                    // Example: connectTimeout 15000 with the latest pending connector started 4000
                    // ms ago allows a wait of up to 11000 ms.
                    long t = connectTimeout - (System.currentTimeMillis() - t0);
                    if (t <= 0L)
                      break;
                    try {
                      // wait for any connector thread to notify
                      connectors.wait(t);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }
      // The first IOException in slot order is rethrown, so a direct-connector failure is reported
      // ahead of tunneling failures; the timeout message appears only when none is an IOException.
      if (success == null) {
        for (int i = 0; i <= current - 1; i++) {
          Exception exception = connectors[i].getException();
          if (exception instanceof IOException)
            throw (IOException)exception;
        }
  
        throw new ConnectException("all connectors timed out: " +
          host + ":" + port);
      }

      // if success w/ something other than the direct socket factory, retry
      // the direct factory with the longer of the timeouts and prefer it
      // if it also succeeds
      if (directSocketFactory != null &&
        success.factory != directSocketFactory) {
        // Slot 0 is reused for the retry, so the connector that lost there earlier is aborted
        // before it is replaced.
        if (connectors[0] != null && connectors[0] != success)
          connectors[0].abort();
        // The retry waits the longer timeout, 15000 ms with the defaults of 15000 and 5000. Only
        // slot 0 is checked; if it yields a socket, it replaces success, and the tunneled winner
        // is aborted in the cleanup below.
        if (startConnector(0, connectors, directSocketFactory, host, port)) {
          long retryTimeout = Math.max(failoverTimeout, connectTimeout);
          AsyncConnector retry = checkConnectors(0, connectors, retryTimeout);
          if (retry != null)
            success = retry;
        }
      }

      // Later calls to this host use this factory directly and skip the race.
      factoryTable.put(success.host, success.factory);

      if (logLevel >= LogStream.BRIEF)
        LogStream.log("transport").
          println("WTRMIMasterSocketFactory.createSocket: " +
                  "factory succeeded: " + success.factory);
    }
    finally {
      // Runs on success and on exceptions alike; slot 0 can be null after a failed retry start,
      // hence the null check.
      for (int i = 0; i <= current - 1; i++) {
        AsyncConnector connector = connectors[i];
        if (connector != success && connector != null) {
          connector.abort();
        }
      }
    }

    return success.getSocket();
  }

    /**
     * Returns whether a connector was started in slot current, passing it the caller's access
     * control context. On a RuntimeException the slot is cleared and false tells the caller not to
     * advance.
     */
    private boolean startConnector(int current, AsyncConnector[] connectors, RMISocketFactory sf, String host, int port){
         if (logLevel >= LogStream.BRIEF)
             LogStream.log("transport").
                println("WTRMIMasterSocketFactory.createSocket: " +
                      "trying with factory: "  + sf);
        try {
            AsyncConnector connector = new AsyncConnector(sf, host, port,
                    connectors, AccessController.getContext());
            connectors[current] = connector;
            connector.start();
            return true;
        }
        catch(RuntimeException e) {
            if (logLevel >= LogStream.BRIEF) {
                LogStream.log("transport").
                  println("WTRMIMasterSocketFactory.createSocket: "+
                  " unable to use factory: " + sf);
                e.printStackTrace(LogStream.log("transport"));
            }
            connectors[current] = null;
        }
        return false;
    }
	  
    /**
     * Checks under the lock of the connector in slot last, and waits on it only while that
     * connector has no exception; wait releases the lock while blocked. Afterwards it checks slots
     * 0 through last again and returns the first with a socket, or null.
     */
    private AsyncConnector checkConnectors(int last, AsyncConnector[] connectors, long timeout) throws IOException {
        AsyncConnector retVal = null;
        AsyncConnector connector = connectors[last];
        synchronized(connector){
            if( (retVal = checkSuccess(last, connectors)) == null ){
                // this releases lock and waits for timeout
                if(connector.getException()==null){
                    try{
                        connector.wait(timeout);} catch (InterruptedException e){}
                    }
                retVal = checkSuccess(last, connectors);
            }
        }
        if(retVal == null && logLevel >= LogStream.BRIEF && connector.getException()==null){ 
            LogStream.log("transport").
              println("WTRMIMasterSocketFactory.createSocket: "+
                    "factory timed out: " + connector.factory);
        }
        return retVal;
    }
    
    /**
     * Scans in slot order, so a lower slot such as the direct connector wins when several have
     * sockets; a last of -1 returns null.
     */
    private AsyncConnector checkSuccess(int last, AsyncConnector[] connectors) throws IOException{
        for (int i = 0; i <= last; i++) {
            AsyncConnector connector = connectors[i];
            if (connector.getSocket() != null) {
                return connector;
            }
        }
        return null;
    }

  /**
   * Returns null instead of throwing when the class cannot be loaded or instantiated, logging the
   * failure at BRIEF.
   */
  private static RMISocketFactory getFactory(String classname) {
    RMISocketFactory factory;
    try {
      Class c = loadClass(classname);
      factory = (RMISocketFactory) c.newInstance();
    } catch (Exception e) {
      if (logLevel >= LogStream.BRIEF) {
        LogStream.log("transport").
          println("WTRMIMasterSocketFactory.getFactory: "+
          "factory instantiation failure: " + classname + ": " + e);
      }
      factory = null;
    }
    return factory;
  }

  /**
   * Falls back in order: the wrapped direct factory, then the factory installed globally for RMI,
   * then the platform default.
   */
  private static synchronized RMISocketFactory getDirectSocketFactory() {
    if (directSocketFactory == null) {
      directSocketFactory =
             WTRMIMasterSocketFactory.getFactory("wt.boot.WrappedRMIDirectSocketFactory");
    }
    if (directSocketFactory == null) {
      directSocketFactory = RMISocketFactory.getSocketFactory();
    }
    if (directSocketFactory == null) {
      directSocketFactory = RMISocketFactory.getDefaultSocketFactory();
    }
    return directSocketFactory;
  }

  /**
   * Returns null when the wrapped class cannot be loaded.
   */
  private static synchronized RMISocketFactory getHttpToPortSocketFactory() {
    if (httpToPortSocketFactory == null) {
      httpToPortSocketFactory =
             WTRMIMasterSocketFactory.getFactory("wt.boot.WrappedRMIHttpToPortSocketFactory");
    }
    return httpToPortSocketFactory;
  }

  private static synchronized RMISocketFactory getHttpToCGISocketFactory() {
    if (httpToCGISocketFactory == null) {
      httpToCGISocketFactory =
             WTRMIMasterSocketFactory.getFactory("wt.boot.WrappedRMIHttpToCGISocketFactory");
    }
    return httpToCGISocketFactory;
  }

  /**
   * The log level is set once at creation; later changes to logLevel do not reach this cached
   * factory.
   */
  private static synchronized RMISocketFactory getHttpsToCGISocketFactory() {
    if (httpsToCGISocketFactory == null) {
        httpsToCGISocketFactory = new WTRMIHttpsToCGISocketFactory();
        ((WTRMIURLSocketFactory)httpsToCGISocketFactory).setLogLevel(logLevel);
    }
    return httpsToCGISocketFactory;
  }

  /**
   * Built anew on each call from the current codebase; the caller catches its exceptions and
   * linkage errors, so the race goes on without it.
   */
  private static RMISocketFactory getHttpToCodebaseSocketFactory() throws IOException{
      WTRMIURLSocketFactory factory;
      factory = new WTRMIHttpToCodebaseSocketFactory(null, codebase);
      factory.setLogLevel(logLevel);
      return factory;
  }

  /**
   * Server sockets come from this separately loaded factory, never from the client-side chain.
   */
  private static synchronized RMISocketFactory getServerSocketFactory() {
    if (serverSocketFactory == null) {
      serverSocketFactory =
             WTRMIMasterSocketFactory.getFactory("wt.boot.WrappedRMIMasterSocketFactory");
    }
    return serverSocketFactory;
  }

  public ServerSocket createServerSocket(int port) throws IOException {
    return getServerSocketFactory().createServerSocket(port);
  }

  /**************************** Utility Methods ****************************/

  /** get property wrapper to run in "privileged" block */
  static String getProperty(final String name) {
    return getProperty(name, null);
  }

  /** get property wrapper to run in "privileged" block */
  static String getProperty(final String name, final String def) {
    // Runs the read with this code's own permissions rather than the callers'; returns def when
    // the property is unset.
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public final String run() {
        return System.getProperty(name, def);
      }
    });
  }

    /**
     * Example: an InvocationTargetException wrapping an ExceptionInInitializerError wrapping an
     * OutOfMemoryError throws the OutOfMemoryError; any other root is returned, and the callers
     * here ignore it.
     */
    static Throwable unwrapAndRethrowVirtualMachineErrors(Throwable e){
        Throwable retval = getRootCause(e);
        if(retval instanceof VirtualMachineError){
            throw (VirtualMachineError)retval;
        }
        return retval;
    }

    // need to keep digging to get at root
    private static Throwable getRootCause(Throwable e){
        // Recursion stops at the first throwable that is neither wrapper type or whose cause is
        // null.
        if (e instanceof InvocationTargetException || e instanceof ExceptionInInitializerError) {
            Throwable cause = e.getCause();
            if(cause != null){
                return getRootCause(cause);
            }
        }
        return e;
    }

  private static Class loadClass(final String classname)
    throws ClassNotFoundException
  {
    try {
      return AccessController.doPrivileged(
          new PrivilegedExceptionAction<Class>() {
        public final Class run() throws ClassNotFoundException {
            return Class.forName(classname);
        }
      });
    } catch (PrivilegedActionException pae) {
      // run declares only ClassNotFoundException, so that is the only checked cause this can
      // carry.
      throw (ClassNotFoundException)pae.getCause();
    }
  }
}
