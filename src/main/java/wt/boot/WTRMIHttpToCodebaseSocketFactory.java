/*
 * Builds the HTTP URLs through which RMI sockets are tunnelled, by sending each connection to a
 * forwarding script on the server codebase. The codebase is resolved lazily: a URL given to the
 * constructor, else the security manager's context URL, else the wt.server.codebase property, else
 * the last class path entry of the current class loader. It is then made to end with '/'. The
 * script path is read once per codebase from wt.properties and kept in a table shared by all
 * instances. If the constructor cannot resolve the codebase, the lookup is retried on each socket
 * creation.
 */
package wt.boot;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Properties;

public class WTRMIHttpToCodebaseSocketFactory extends WTRMIURLSocketFactory {
    /**
     * The table is shared across instances and keyed by the codebase's URI form where possible,
     * because URI comparison does not resolve host names the way URL.equals does.
     */
    private static final Hashtable<Object,String> javarmiTable = new Hashtable<Object,String>();
    private URL codebase;
    /**
     * The property is kept only once it is found; while it is null, each resolution reads it
     * again.
     */
    private String codebase_property;

    public WTRMIHttpToCodebaseSocketFactory() throws IOException {
        this(null);
    }


    public WTRMIHttpToCodebaseSocketFactory(URL url) {
        this(url, null);
    }


    //----------------------------------------------------------------
    //                           Constructor
    //----------------------------------------------------------------


    public WTRMIHttpToCodebaseSocketFactory(URL url, String hostname) {
        // A given URL is the codebase; without one, determineCodebase looks for it.
        codebase = url;
        try {
            determineCodebase();
        }
        catch (java.io.IOException ioe) {
            // ignore, retry later
        }
    }


    @Override
    protected URL getUrlForCreateSocket(String host, int port) throws IOException {
        determineCodebase();
        return new URL(codebase,
                getJavaRMI(codebase) + "?forward=" + port);
    }


    //----------------------------------------------------------------
    //                        Determine Codebase
    //----------------------------------------------------------------


    private void determineCodebase() throws IOException {
         // Sources are tried in a fixed order, and each later one runs only while the codebase is
         // still null.
         if (codebase == null) {
             codebase = getSecurityContextCodebase();
         }
        if (codebase == null) {
            try {
                if (codebase_property == null) {
                    codebase_property = WTRMIMasterSocketFactory.getProperty(
                            "wt.server.codebase");
                }
                if (codebase_property != null) {
                    codebase = new URL(codebase_property);
                }
            }
            catch (SecurityException ex) {
                // ignore - fall back to the class loader codebase
            }
            catch (java.net.MalformedURLException mfurlex) {
                // A malformed property leaves the codebase null, so the class loader fallback is
                // tried next.
                mfurlex.printStackTrace();
            }
        }
        if (codebase == null) {
            codebase = getClassLoaderCodebase();
        }
        if (codebase == null) {
            // The constructor swallows this exception, but getUrlForCreateSocket passes it on to
            // its caller.
            throw new IOException("Unable to determine server codebase");
        }

        if (!codebase.getFile().endsWith("/")) {
            try {
                codebase = new URL(codebase, codebase.getFile() + '/');
            }
            catch (java.net.MalformedURLException mfurlex) {
                mfurlex.printStackTrace();
            }
        }
    }


    private static Object getKeyForURL(URL codebase)
    {
        try
        {
            return codebase.toURI();
        } catch (URISyntaxException e)
        {
            // A URL that is not valid URI syntax is used as its own key.
            return codebase;
        }
    }



    //----------------------------------------------------------------
    //                       URL for createSocket
    //----------------------------------------------------------------


    private String getJavaRMI(final URL codebase) {

        Object key = getKeyForURL(codebase);
        String javarmi = javarmiTable.get(key);
        // Two threads may both miss and both read the file. Each then stores the same value, so
        // the later put does no harm.
        if (javarmi == null) {
            // Remember the result for this codebase, including the default,
            // so the lookup is not repeated
            javarmi = AccessController.doPrivileged(new PrivilegedAction<String>() {
                public final String run() {
                    String javarmi = null;
                    try {
                        Properties props = new Properties();
                        InputStream in = new URL(codebase, "wt.properties")
                                .openStream();
                        try {
                            BufferedInputStream bis = new BufferedInputStream(in);
                            try {
                                props.load(bis);
                            } finally {
                                bis.close();
                            }
                        } finally {
                            in.close();
                        }
                        javarmi = props.getProperty("wt.rmi.javarmicgi");
                        if (javarmi != null) {
                            javarmi = javarmi.trim();
                        }
                    }
                    catch (IOException ioe) {
                        // A missing or unreadable wt.properties yields null, which falls through
                        // to the default path.
                        ioe.printStackTrace();
                    }
                    return javarmi;
                }
            });
            if (javarmi == null) {
                javarmi = "/cgi-bin/java-rmi.cgi";
            }
            // The default is cached too, so a codebase without the property is not fetched again.
            javarmiTable.put(key, javarmi);
        }
        return javarmi;
    }


    private URL getSecurityContextCodebase() {
        SecurityManager sec_mgr = System.getSecurityManager();
        URL codebase = null;
        if (sec_mgr != null) {
            // Only a context that is a URL counts as a codebase; any other kind of context is
            // ignored.
            Object sec_context = sec_mgr.getSecurityContext();
            // A security manager may be established without any codebase.
            if (sec_context instanceof URL) {

                // OK the codebase of the class loader is the codebase
                codebase = (URL) sec_context;
            }
        }

        return codebase;
    }


    private URL getClassLoaderCodebase() {
        URL codebase = null;

        try {
            ClassLoaderFinder finder =
                    AccessController.doPrivileged(new PrivilegedAction<ClassLoaderFinder>() {
                public final ClassLoaderFinder run() {
                    return new ClassLoaderFinder();
                }
            });

            final ClassLoader loader = finder.getClassLoader();
            // A null loader means no frame on the stack has a class loader.
            if (loader == null) {

                // Just give up
                return null;
            }

            // Call getURLs reflectively, as the loader need not be a URLClassLoader
            final Class loader_class = loader.getClass();

            Method methodGetURLs = AccessController.doPrivileged(new PrivilegedAction<Method>() {
                public final Method run() {
                    Method method = null;
                    try {
                        // If the loader class has no public getURLs, the method is null, and the
                        // invoke below throws an exception that the catch turns into a null
                        // codebase.
                        method = loader_class.getMethod("getURLs");
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return method;
                }
            });

            Object urls_obj = methodGetURLs.invoke(loader);
            if (urls_obj instanceof URL[]) {
                URL[] urls = (URL[]) urls_obj;

                // The codebase of the last element of the class path
                if (urls.length > 0) {
                    codebase = urls[urls.length - 1];
                }
            }
        }
        catch (Exception e) {
            // Virtual machine errors are rethrown, while any other failure leaves the codebase
            // null.
            WTRMIMasterSocketFactory.unwrapAndRethrowVirtualMachineErrors(e);
        }
        return codebase;
    }

    // Exposes the class loader of the most recently executing non-system class.
    static final class ClassLoaderFinder extends SecurityManager {
    	ClassLoader getClassLoader(){
    		return super.currentClassLoader();
    	}
    }
}
