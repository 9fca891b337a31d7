/*
 * Stand-in for the application server's session helper (not part of this project): the session
 * principal of the current thread, which setAdministrator makes the administrator's.
 */
package wt.session;

import wt.org.UserNotFoundException;

public class SessionHelper {

    public static final SessionManager manager = new SessionManager();

    public static class SessionManager {

        private final ThreadLocal<String> principals = new ThreadLocal<String>();

        /** The administrator's name; null when the administrator does not exist. */
        public volatile String administrator = "Administrator";

        public void setAdministrator() throws UserNotFoundException {
            String name = administrator;
            if (name == null) {
                throw new UserNotFoundException("administrator not found");
            }
            principals.set(name);
        }

        public String getPrincipal() {
            return principals.get();
        }

        public void setPrincipal(String principal) {
            principals.set(principal);
        }
    }
}
