package wt.boot;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tunnels over HTTP through the java-rmi.cgi program on the host's default http port.
 */
public class WrappedRMIHttpToCGISocketFactory extends WTRMIURLSocketFactory {

	@Override
	protected URL getUrlForCreateSocket(String host, int port) throws MalformedURLException {
		return new URL("http", host, "/cgi-bin/java-rmi.cgi?forward=" + port);
	}
}
