/*
 * Stand-in for the application server's session context (not part of this project): a temporary
 * session context restores the thread's session principal when it is closed.
 */
package wt.session;

public class SessionContext {

    public static class TempSessionContext implements AutoCloseable {

        private final String savedPrincipal = SessionHelper.manager.getPrincipal();

        @Override
        public void close() {
            SessionHelper.manager.setPrincipal(savedPrincipal);
        }
    }
}
