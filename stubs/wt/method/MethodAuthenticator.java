/*
 * Stand-in for the application server's method authenticator type (not part of this project):
 * the authentication that a WTContextBean carries.
 */
package wt.method;

public interface MethodAuthenticator {
}
