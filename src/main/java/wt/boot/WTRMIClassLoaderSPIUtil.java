package wt.boot;

import java.lang.reflect.InvocationTargetException;

public final class WTRMIClassLoaderSPIUtil {

    private static final String SPI_CLASSNAME = "wt.boot.WTRMIClassLoaderSpi";

    /**
     * If applicable (ie. if the {@link WTRMIClassLoaderSpi} class is on the classpath), installs a class loader SPI for
     * peforming remote method input deserialization in the RMI server process. This method assumes that it is called
     * before any remote method input is deserialized in the RMI server process.
     * @return <code>true</code> if the SPI was installed; <code>false</code> otherwise.
     **/
    public static boolean useWTRMIClassLoaderSPI() {
        try {
            // Loaded reflectively so this class works without the SPI on the classpath. install
            // must return a Boolean. Any failure, including a null result failing to unbox, gives
            // false.
            return (Boolean) Class.forName(SPI_CLASSNAME).getMethod("install").invoke(null);
        }
        catch (Throwable t) {
            // Only a VirtualMachineError found at the root cause escapes.
            unwrapAndRethrowVirtualMachineErrors(t);

            // Some error occurred.
            return false;
        }
    }

    private static Throwable unwrapAndRethrowVirtualMachineErrors(final Throwable t) {
        final Throwable nestedCause = getRootCause(t);
        if (nestedCause instanceof VirtualMachineError) {
            throw (VirtualMachineError) nestedCause;
        }
        return nestedCause;
    }

    /**
     * Unwraps only InvocationTargetException and ExceptionInInitializerError, stopping at any
     * other type or a null cause.
     */
    private static Throwable getRootCause(final Throwable t) {

        if (t instanceof InvocationTargetException) {

            final Throwable cause = t.getCause();
            if (cause != null) {
                return getRootCause(cause);
            }
        }
        else if (t instanceof ExceptionInInitializerError) {
            final Throwable cause = t.getCause();

            if (cause != null) {
                return getRootCause(cause);
            }
        }

        return t;
    }
}
