/*
 * Stand-in for the JDK 8 internal interface sun.rmi.transport.proxy.RMISocketInfo, which later
 * JDKs dropped together with RMI's HTTP transport. Only the member that URLSocket implements.
 */
package sun.rmi.transport.proxy;

public interface RMISocketInfo {

    /** Whether the RMI transport may reuse the socket for another call. */
    boolean isReusable();
}
