/*
 * Stand-in for the application server's client context (not part of this project): a context per
 * thread group, with its locale, and the group that is current for context lookups.
 */
package wt.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WTContext {

    private static final Map<ThreadGroup, WTContext> contexts = new ConcurrentHashMap<ThreadGroup, WTContext>();
    private static volatile ThreadGroup contextGroup;
    private static volatile boolean isolationMode;

    private final ThreadGroup threadGroup;
    private final Locale locale;

    /** Creates the context of a thread group and registers it. */
    public WTContext(ThreadGroup threadGroup, Locale locale) {
        this.threadGroup = threadGroup;
        this.locale = locale;
        contexts.put(threadGroup, this);
    }

    public static WTContext findContext() {
        return findContext(currentThreadGroup());
    }

    public static WTContext findContext(ThreadGroup group) {
        return group == null ? null : contexts.get(group);
    }

    /** The group set by setContextGroup, else the current thread's group. */
    public static ThreadGroup currentThreadGroup() {
        ThreadGroup group = contextGroup;
        return group != null ? group : Thread.currentThread().getThreadGroup();
    }

    public static void setContextGroup(ThreadGroup group) {
        contextGroup = group;
    }

    public static boolean isInIsolationMode() {
        return isolationMode;
    }

    public static void setIsolationMode(boolean isolation) {
        isolationMode = isolation;
    }

    /** Removes the context of a thread group. */
    public static void remove(ThreadGroup group) {
        contexts.remove(group);
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    public Locale getLocale() {
        return locale;
    }
}
