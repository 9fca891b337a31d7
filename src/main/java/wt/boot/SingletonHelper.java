package wt.boot;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper to access singleton objects. Singletons are stored until they are GC'ed.
 **/
public final class SingletonHelper {

    /**
     * Values are held weakly, so an entry lives only while some caller keeps a strong reference.
     * Collected entries are purged only in setObject.
     */
    private static final Map<String,WeakReference<Object>> objectMap = new HashMap<>();
    private static final Logger logger = Logger.getLogger(SingletonHelper.class.getName());

    private static boolean shouldLog() {
        return logger.isLoggable(Level.FINER);
    }

    private static void log(final String message){
        logger.finer(message);
    }

    /**
     * Provides a mechanism for retrieving or creating a singleton object.
     **/
    public interface Builder<T> {
        /**
         * Implement this to return the singleton object which will be stored for subsequent calls to {@link
         * SingletonHelper#getOrCreateObject(String, String, wt.boot.SingletonHelper.Builder)}
         * @return The singleton object.
         * @throws Exception Exceptions will be propagated to the caller of {@link
         * SingletonHelper#getOrCreateObject(String, String, wt.boot.SingletonHelper.Builder)}
         */
        T build() throws Exception;
    }

    /**
     * Gets the object identified by “<namespace>.<name>” key.
     * @param namespace The first part of the lookup key.
     * @param name The second part of the lookup key.
     * @return The object or <code>null</code>.
     **/
    public static Object getObject(final String namespace, final String name) {
        final String key = getKey(namespace, name);
        // The log level is sampled outside the lock; all map access happens inside it.
        final boolean shouldLog = shouldLog();
        synchronized (objectMap) {   // ensure atomicity of getOrCreate ops.
            return getObject(key, shouldLog);
        }
    }

    private static String getKey(final String namespace, final String name) {
        // Parts are joined with '.', so ("a.b", "c") and ("a", "b.c") both give "a.b.c". A null
        // part appears as "null".
        return namespace + '.' + name;
    }

    private static Object getObject(final String key, final boolean shouldLog) {
        final WeakReference<?> entry = objectMap.get(key);

        // Null means either no entry or a collected value; callers cannot tell which.
        if (entry == null) {
            if (shouldLog) {
                log("No entry for key: " + key);
            }

            return null;
        }

        final Object value = entry.get();

        if (shouldLog) {
            if (value == null) {
                log("Value for key, " + key + ", was garbage collected");
            } else {
                log("Value for key, " + key + ", is: " + value);
            }
        }

        return value;
    }

    /**
     * Sets the object identified by “<namespace>.<name>” key.
     * @param namespace The first part of the lookup key.
     * @param name The second part of the lookup key.
     * @param value The value of the key. Set to <code>null</code> to remove the key.
     **/
    public static void setObject(final String namespace, final String name, final Object value) {
        final String key = getKey(namespace, name);
        final boolean shouldLog = shouldLog();
        synchronized (objectMap) {   // ensure atomicity of getOrCreate ops.
            setObject(key, value, shouldLog);
        }
    }

    private static void setObject(final String key, final Object value, final boolean shouldLog) {
        removeDeadEntries(shouldLog);

        if (value != null) {
            if (shouldLog) {
                log("For key, " + key + ", putting new value: " + value);
            }

            objectMap.put(key, new WeakReference<>(value));
        } else {
            if (shouldLog) {
                log("Removing entry for key: " + key);
            }

            objectMap.remove(key);
        }
    }

    private static void removeDeadEntries(final boolean shouldLog) {
        final Iterator<Map.Entry<String,WeakReference<Object>>> i = objectMap.entrySet().iterator();

        while (i.hasNext()) {
            final Map.Entry<String,WeakReference<Object>> e = i.next();

            if (e.getValue().get() == null) {
                if (shouldLog) {
                    log("Removing entry with garbage collected value for key: " + e.getKey());
                }
                i.remove();
            }
        }
    }

    /**
     * Gets or creates the object identified by “<namespace>.<name>” key. If the object is in the cache, it is returned.
     * If not, creates the object using the <tt>builder</tt>, puts it in the cache and returns it.
     *
     * Note that the <code>T build()</code> method is called while holding the lock on the internal object map.
     * Therefore objects built with <tt>builder</tt> should not use this {@link
     * SingletonHelper} class directly or indirectly, or the system is prone to deadlock.
     * @param namespace The first part of the lookup key.
     * @param name The second part of the lookup key.
     * @param builder The builder than can be used to create the value if it doesn't exist.
     * @return The singleton object.
     * @throws Exception Exceptions thrown by <tt>builder</tt> are propagated.
     **/
    @SuppressWarnings("unchecked")
    public static <T> T getOrCreateObject(final String namespace, final String name, final Builder<T>
            builder) throws Exception {
        final String key = getKey(namespace, name);
        final boolean shouldLog = shouldLog();
        synchronized (objectMap) {   // ensure atomicity of getOrCreate ops.

            final Object entry = getObject(key, shouldLog);

            // The cast is unchecked: a value of another type stored under the same key fails with
            // ClassCastException at the caller.
            if (entry != null) {
                return (T) entry;
            }

            // Runs under the map lock. If build throws, the map is unchanged. If it returns null,
            // nothing is stored and the next call builds again.
            final T value = builder.build();
            setObject(key, value, shouldLog);
            return value;
        }
    }

    /**
     * Gets or creates the Class object identified by “<namespace>.<name>” associated with the specified classloader.
     * If the Class object exists in the cache, it is returned. If not, the given ClassLoader loads the class,
     * the Class object is put into the cache and returned.
     * @param namespace The first part of the Class find key.
     * @param className The second part of the Class find key.
     * @param classLoader The ClassLoader to use to find class
     * @return The singleton object.
     * @throws Exception Exceptions thrown while loading the class are propagated.
     **/
    public static Class getOrLoadClass(final String namespace, final String className, final ClassLoader classLoader)
            throws Exception {
        // The key omits the loader, so while the cached Class stays reachable, calls with another
        // loader get the first loader's Class.
        return getOrCreateObject(namespace, className, new Builder<Class>() {
            @Override
            public final Class build() throws ClassNotFoundException {
                if (shouldLog()) {
                    log("Attempting to load class, " + className + ", via classloader, " + classLoader);
                }
                return classLoader.loadClass(className);
            }
        });
    }
}
