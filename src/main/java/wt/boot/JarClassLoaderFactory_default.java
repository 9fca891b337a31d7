/*
 * Collects the jars for the boot jar and each archive into one list and wraps them in a
 * JarClassLoader whose parent is the loader of the boot classes; cleanCache closes them again.
 */
package wt.boot;

import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipFile;

/**
 * Installs the boot jar, its dependencies and the archives, and makes a JarClassLoader over them.
 */
class JarClassLoaderFactory_default extends JarClassLoaderFactory {

    private final Vector<ZipFile> jarFiles = new Vector<ZipFile>();

    JarClassLoaderFactory_default(String jarFileName, URL codebase) {
	super(jarFileName, codebase);
    }

    public ClassLoader getLoader() {
	Vector<String> jarNames = new Vector<String>();
	Vector<String> missingJarNames = new Vector<String>();
	getJars(jarNames, jarFiles, missingJarNames);
	// Cabinet names are not installed: Java cannot load CAB archives.
	String[] archives = getArchiveNames();
	if (archives != null) {
	    for (String archive : archives) {
		// getJars runs again with the same three vectors, so the results for each archive add to
		// those of the boot jar; jarFileName is left holding the last archive name.
		jarFileName = archive;
		getJars(jarNames, jarFiles, missingJarNames);
	    }
	}
	success = jarFiles.size() > 0;
	if (showMissingFiles) {
	    for (String name : missingJarNames) {
		System.out.println("Missing file: " + name);
	    }
	}
	ZipFile[] jars = new ZipFile[jarFiles.size()];
	// The loader gets its own array, but the ZipFile objects in it are the same ones cleanCache
	// later closes.
	jarFiles.copyInto(jars);
	return new JarClassLoader(JarClassLoaderFactory.class.getClassLoader(), jars,
				  verboseLoader, getCaptureFile(), captureFileStackTrace);
    }

    public void cleanCache() {
	for (ZipFile jar : jarFiles) {
	    try {
		jar.close();
	    } catch (java.io.IOException e) {
		e.printStackTrace();
	    }
	}
	jarFiles.removeAllElements();
    }
}
