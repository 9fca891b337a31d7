package wt.boot;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * The factory used under a security manager of a <code>sun.</code> package: it builds the same
 * loader as the default factory, with the privileges of the boot classes.
 */
class JarClassLoaderFactory_sun12 extends JarClassLoaderFactory_default {

    JarClassLoaderFactory_sun12(String jarFileName, URL codebase) {
	super(jarFileName, codebase);
    }

    public ClassLoader getLoader() {
	return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
	    public ClassLoader run() {
		return JarClassLoaderFactory_sun12.super.getLoader();
	    }
	});
    }
}
