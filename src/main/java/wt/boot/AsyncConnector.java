package wt.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.rmi.server.LogStream;
import java.rmi.server.RMISocketFactory;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Runs one connection attempt on its own thread. It reports back by notifying its own monitor on
 * failure, the last non-null entry of allConnectors on success, and the allConnectors monitor
 * whenever it exits.
 */
class AsyncConnector extends Thread {

// Establishes a connection in the background.

    final RMISocketFactory factory;
    final String host;

    long startTime;

    private final int port;
                // Private - may only be set during construction.
    private Exception exception;
                // Private - may only be set by run().
    private Socket socket;
                // Private - may only be set by run().
    private boolean aborted = false;
                // Private - may only be set by abort().
    private final AsyncConnector[] allConnectors;
                // Private - may only be set during construction.
    private final Object acc;
                // Private - may only be set during construction.

    AsyncConnector(RMISocketFactory factory, String host, int port,
				AsyncConnector []allConnectors, Object acc) {
	/*
	*	If no access control context was specified then check
	*	whether we have permission to open a socket with the
	*	specified host and port.
	*/
	if (acc == null) {
	    // The permission check happens only without a context; with a context, the connect later
	    // runs under doPrivileged with that context instead.
	    SecurityManager manager = System.getSecurityManager();
	    if (manager != null) {
		manager.checkConnect(host, port);
	    }
	}
	this.factory = factory;
	this.host = host;
	this.port = port;
	this.allConnectors = allConnectors;
	this.acc = acc;
    }

    synchronized Exception getException() {
	return exception;
    }

    synchronized Socket getSocket() {
	return socket;
    }

    synchronized void abort() {
	if (socket != null) {
	    try {
		socket.close();
	    } catch (IOException e) {}
	}
	aborted = true;
    }

    public void run() {
	if (acc == null){
	    runConnector();
	} else {
	    AccessController.doPrivileged(new PrivilegedAction<Void>()
		{
		    public Void run() {
			runConnector();
			return null;
		    }
		},
		(AccessControlContext)acc);
	}
    }

    private void runConnector() {
	try {
	    startTime = System.currentTimeMillis();

	    /*
	     *  If the factory is an RMIHttpSocketFactory then first
	     *  ping the server to verify that this process can
	     *  contact it
	     */
	    if (factory instanceof RMIHttpSocketFactory) {
		Socket socket;
		if (factory instanceof WTRMIURLSocketFactory) {
		    // The ping connection must answer with at least one byte or end of stream before the
		    // real connection below is attempted.
		    socket = ((WTRMIURLSocketFactory) factory).createPingSocket(host, port);
		} else {
		    socket = factory.createSocket(host, port);
		}
		try {
		    try (InputStream in = socket.getInputStream()) {
			in.read();  // Wait for reply
		    }
		} finally {
		    socket.close();
		}
	    }

	    /*
	    *	Establish the requested connection.
	    */
	    Socket socket = factory.createSocket(host, port);
	    // Stored under the lock so getSocket and abort see the new socket.
	    synchronized (this) {
		this.socket = socket;
	    }

	    /*
	    *	Wake up the last registered connection thread that
	    *	may be waiting for the first successful connection.
	    */
	    for (int i = allConnectors.length - 1; i >= 0; i--) {
		AsyncConnector connector = allConnectors[i];
		if (connector != null) {
		    synchronized (connector) {
			connector.notify();
		    }
		    break;
		}
	    }

	    /*
	    *	If we got aborted meanwhile, close the new socket.
	    */
	    if (aborted) {
		try {
		    this.socket.close();
		} catch (IOException ignore) {}
	    }

	} catch (Exception e) {

	    /*
	    *	Since the connection attempt failed, save the
	    *	exception and wake up anyone waiting on us.
	    */
	    synchronized (this) {
		exception = e;
		// Wakes threads waiting on this connector so they can read the stored exception.
		notify();

		// Failures after abort are not logged.
		if (!aborted) {
		    if (WTRMIMasterSocketFactory.logLevel >= LogStream.BRIEF) {
			LogStream log = LogStream.log("transport");
			log.println("WTRMIMasterSocketFactory.createSocket: factory failed: " + factory + ": " + e);
			e.printStackTrace(log);
		    }
		}
	    }

	} finally {
	    /*
	    *	Notify the caller waiting on allConnectors whenever
	    *	a connector thread exits.
	    */
	    synchronized (allConnectors) {
		// Runs on success and failure alike, so a waiter on allConnectors is woken once per
		// exiting thread.
		allConnectors.notify();
	    }
	}
    }
}
