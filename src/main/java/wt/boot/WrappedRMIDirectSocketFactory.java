/*
 * Hands RMI plain sockets and server sockets with no tunnelling or wrapping.
 */
package wt.boot;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Plain TCP sockets, straight to the host and port.
 */
public class WrappedRMIDirectSocketFactory extends RMISocketFactory {

    public Socket createSocket(String host, int port) throws IOException {
	return new Socket(host, port);
    }

    /**
     * A port of 0 lets the system pick any free port, as ServerSocket defines.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
	return new ServerSocket(port);
    }
}
