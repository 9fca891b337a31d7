/*
 * Stand-in for the application server's method server (not part of this project): only the flag
 * that tells whether the code runs inside the server.
 */
package wt.method;

public class RemoteMethodServer {

    public static boolean ServerFlag = false;
}
