package wt.boot;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tunnels over HTTP, posting to the host's port itself.
 */
public class WrappedRMIHttpToPortSocketFactory extends WTRMIURLSocketFactory {

	@Override
	protected URL getUrlForCreateSocket(String host, int port) throws MalformedURLException {
		return new URL("http", host, port, "/");
	}
}
