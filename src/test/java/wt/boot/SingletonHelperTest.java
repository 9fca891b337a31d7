/*
 * Tests SingletonHelper's store of values kept under a pair of names. A value can be set and read
 * back, and setting null removes it. A value is built at most once, and a build that throws or
 * returns null leaves nothing stored. A class is loaded once and then returned from the store,
 * even when a later call passes a null loader.
 */
package wt.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SingletonHelperTest {

    @Test
    void objectsAreSetAndRemoved() {
        Object value = new Object();
        SingletonHelper.setObject("test", "set", value);
        assertSame(value, SingletonHelper.getObject("test", "set"));
        SingletonHelper.setObject("test", "set", null);
        assertNull(SingletonHelper.getObject("test", "set"));
    }

    @Test
    void objectIsBuiltOnceAndFailedBuildsStoreNothing() throws Exception {
        AtomicInteger builds = new AtomicInteger();
        // The throwing builder leaves the key empty, so the next call builds again.
        assertThrows(IllegalStateException.class, () -> SingletonHelper.getOrCreateObject("test", "built", () -> {
            builds.incrementAndGet();
            throw new IllegalStateException();
        }));
        // The null result is returned but not kept, so the third builder still runs and builds
        // reaches 3.
        assertNull(SingletonHelper.getOrCreateObject("test", "built", () -> {
            builds.incrementAndGet();
            return null;
        }));
        String built = SingletonHelper.getOrCreateObject("test", "built", () -> "v" + builds.incrementAndGet());
        assertEquals("v3", built);
        // A stored value is returned without calling the builder, so builds stays at 3.
        assertSame(built, SingletonHelper.getOrCreateObject("test", "built", () -> "v" + builds.incrementAndGet()));
        assertEquals(3, builds.get());
    }

    @Test
    void classIsLoadedOnce() throws Exception {
        Class<?> loaded = SingletonHelper.getOrLoadClass("test", "wt.boot.BootRB", getClass().getClassLoader());
        assertSame(BootRB.class, loaded);
        // The name is already stored, so the null loader is never used.
        assertSame(loaded, SingletonHelper.getOrLoadClass("test", "wt.boot.BootRB", null));
        assertThrows(ClassNotFoundException.class,
                () -> SingletonHelper.getOrLoadClass("test", "no.Such", getClass().getClassLoader()));
    }
}
