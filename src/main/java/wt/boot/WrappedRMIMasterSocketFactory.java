package wt.boot;

/**
 * The server side of WTRMIMasterSocketFactory: plain server sockets.
 */
public class WrappedRMIMasterSocketFactory extends WrappedRMIDirectSocketFactory {
}
