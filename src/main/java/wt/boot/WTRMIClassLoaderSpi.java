package wt.boot;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClassLoaderSpi;

/**
 * RMI's class loader provider, installed by WTRMIClassLoaderSPIUtil: each call goes to RMI's
 * default provider.
 */
public class WTRMIClassLoaderSpi extends RMIClassLoaderSpi {

    private static final String PROVIDER_PROPERTY = "java.rmi.server.RMIClassLoaderSpi";

    /**
     * Names this class as RMI's provider, read when RMIClassLoader is first loaded.
     * @return <code>true</code> if this class is the provider named; <code>false</code> if another one is.
     */
    public static synchronized Boolean install() {
        String provider = System.getProperty(PROVIDER_PROPERTY);
        if (provider == null) {
            System.setProperty(PROVIDER_PROPERTY, WTRMIClassLoaderSpi.class.getName());
            return Boolean.TRUE;
        }
        return Boolean.valueOf(provider.equals(WTRMIClassLoaderSpi.class.getName()));
    }

    private static RMIClassLoaderSpi getDefault() {
        return RMIClassLoader.getDefaultProviderInstance();
    }

    public Class<?> loadClass(String codebase, String name, ClassLoader defaultLoader)
            throws MalformedURLException, ClassNotFoundException {
        return getDefault().loadClass(codebase, name, defaultLoader);
    }

    public Class<?> loadProxyClass(String codebase, String[] interfaces, ClassLoader defaultLoader)
            throws MalformedURLException, ClassNotFoundException {
        return getDefault().loadProxyClass(codebase, interfaces, defaultLoader);
    }

    public ClassLoader getClassLoader(String codebase) throws MalformedURLException {
        return getDefault().getClassLoader(codebase);
    }

    public String getClassAnnotation(Class<?> cl) {
        return getDefault().getClassAnnotation(cl);
    }
}
