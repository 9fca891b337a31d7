package wt.boot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads classes and resources from the jars that a JarClassLoaderFactory installed into the
 * local cache, in their order: the boot jar, the jars of its manifest Class-Path, then the
 * archives. The parent, the loader of the boot classes, is asked first.
 */
public class JarClassLoader extends ClassLoader {

    private final ZipFile[] jars;
    private final boolean verbose;
    private final PrintWriter capture;
    private final boolean captureStackTrace;

    JarClassLoader(ClassLoader parent, ZipFile[] jars, boolean verbose,
		   PrintWriter capture, boolean captureStackTrace) {
	super(parent);
	this.jars = jars;
	this.verbose = verbose;
	this.capture = capture;
	this.captureStackTrace = captureStackTrace;
    }

    /**
     * @return the local paths of the cached jars, in loading order
     */
    public String[] getJarFileNames() {
	String[] names = new String[jars.length];
	for (int i = 0; i < jars.length; i++) {
	    names[i] = jars[i].getName();
	}
	return names;
    }

    /**
     * Loads a class without initialising it.
     */
    public void preload(String className) throws ClassNotFoundException {
	Class.forName(className, false, this);
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
	String path = name.replace('.', '/') + ".class";
	for (ZipFile jar : jars) {
	    ZipEntry entry = jar.getEntry(path);
	    if (entry == null) {
		continue;
	    }
	    byte[] bytes;
	    try (InputStream in = jar.getInputStream(entry)) {
		bytes = readAll(in);
	    } catch (IOException e) {
		throw new ClassNotFoundException(name, e);
	    }
	    Class<?> klass = defineClass(name, bytes, 0, bytes.length);
	    if (verbose) {
		System.out.println("Loaded " + name + " from " + jar.getName());
	    }
	    if (capture != null) {
		synchronized (capture) {
		    capture.println(name);
		    if (captureStackTrace) {
			new Throwable("Loaded " + name).printStackTrace(capture);
		    }
		}
	    }
	    return klass;
	}
	throw new ClassNotFoundException(name);
    }

    protected URL findResource(String name) {
	Enumeration<URL> urls = findResources(name);
	return urls.hasMoreElements() ? urls.nextElement() : null;
    }

    protected Enumeration<URL> findResources(String name) {
	Vector<URL> urls = new Vector<URL>();
	for (ZipFile jar : jars) {
	    if (jar.getEntry(name) != null) {
		try {
		    urls.addElement(new URL("jar:" + new File(jar.getName()).toURI().toURL() + "!/" + name));
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		}
	    }
	}
	return urls.elements();
    }

    private static byte[] readAll(InputStream in) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] buffer = new byte[8192];
	int n;
	while ((n = in.read(buffer)) > 0) {
	    out.write(buffer, 0, n);
	}
	return out.toByteArray();
    }
}
