package wt.boot;

/**
 * Marks a socket factory that reaches the server over HTTP; AsyncConnector pings through such a
 * factory before it makes the real connection.
 */
public interface RMIHttpSocketFactory {
}
