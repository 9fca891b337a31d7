/*
 * Stand-in for the application server's per-request context bean (not part of this project). It
 * keeps the state that WTContextBeanHandler sets, so the handler's effects can be seen.
 */
package wt.httpgw;

import javax.servlet.http.HttpServletRequest;

import wt.method.MethodAuthenticator;

public class WTContextBean {

    private HttpServletRequest request;
    private boolean active;
    private Throwable exception;
    private boolean destroyed;
    private MethodAuthenticator authentication;

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /** Records the exception of the operation, unless one is recorded already. */
    public void setExceptionIfUnset(Throwable exception) {
        if (this.exception == null) {
            this.exception = exception;
        }
    }

    public Throwable getException() {
        return exception;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public MethodAuthenticator getAuthentication() {
        return authentication;
    }

    public void setAuthentication(MethodAuthenticator authentication) {
        this.authentication = authentication;
    }
}
