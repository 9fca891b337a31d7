/*
 * Builds an HTTPS URL for the host's java-rmi.cgi script, passing the target port as the forward
 * parameter.
 */
package wt.boot;

import java.net.MalformedURLException;
import java.net.URL;

public class WTRMIHttpsToCGISocketFactory extends WTRMIURLSocketFactory {
	
	@Override
	protected URL getUrlForCreateSocket(String host, int port) throws MalformedURLException {
		return new URL("https", host, "/cgi-bin/java-rmi.cgi?forward="+port);
	}
}
