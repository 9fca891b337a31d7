/*
 * Stand-in for the application server's gateway authenticator (not part of this project): an
 * authentication that names the remote user.
 */
package wt.httpgw;

import wt.method.MethodAuthenticator;

public class GatewayAuthenticator implements MethodAuthenticator {

    private String remoteUser;

    public void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    public String getRemoteUser() {
        return remoteUser;
    }
}
