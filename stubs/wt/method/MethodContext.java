/*
 * Stand-in for the application server's method context (not part of this project): a context
 * registered for the thread that creates it until it is unregistered.
 */
package wt.method;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodContext {

    private static final Map<Thread, MethodContext> contexts = new ConcurrentHashMap<Thread, MethodContext>();
    private static final ThreadLocal<Integer> bypasses = ThreadLocal.withInitial(() -> 0);

    private static volatile MethodContext lastUnregistered;

    private final Thread thread;
    private Throwable unregisteredWith;

    public MethodContext(Object requestor, Object arguments) {
        thread = Thread.currentThread();
        contexts.put(thread, this);
    }

    public static MethodContext getContext(Thread thread) {
        return contexts.get(thread);
    }

    public void unregister(Throwable t) {
        unregisteredWith = t;
        contexts.remove(thread, this);
        lastUnregistered = this;
    }

    public static MethodContext getLastUnregistered() {
        return lastUnregistered;
    }

    public Throwable getUnregisteredWith() {
        return unregisteredWith;
    }

    /** Whether an AccessControlByPass is open on the current thread. */
    public static boolean isAccessControlBypassed() {
        return bypasses.get() > 0;
    }

    /** Turns access control off on the current thread until it is closed. */
    public static class AccessControlByPass implements AutoCloseable {

        public AccessControlByPass() {
            bypasses.set(bypasses.get() + 1);
        }

        @Override
        public void close() {
            bypasses.set(bypasses.get() - 1);
        }
    }
}
