package wt.boot;

import java.applet.Applet;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
*
* Manufactures a ClassLoader out of a jar and the jars named in the
* Class-Path attributes of their manifests.
*
**/
public abstract class 
JarClassLoaderFactory 
{
    /**
     * ZipFile entry lookup is case-sensitive, so each spelling is tried in turn, starting with the
     * standard one.
     */
    private static final String MANIFEST_NAME_UU = "META-INF/MANIFEST.MF";
    private static final String MANIFEST_NAME_LL = "meta-inf/manifest.mf";
    private static final String MANIFEST_NAME_UL = "META-INF/manifest.mf";
    private static final String MANIFEST_NAME_LU = "meta-inf/MANIFEST.MF";
    private static final String CLASS_PATH_ATTR = "Class-Path";

    /**
     * Installer property names read in getJar; each boolean flag is on only when its value equals
     * "true", ignoring case.
     */
    static final String VERBOSE_INSTALLER     = "verboseInstaller";
    static final String VERBOSE_LOADER        = "verboseLoader";
    static final String CAPTURE_FILE          = "captureFile";
    static final String CAPTURE_FILE_STACK_TRACE = "captureFileStackTrace";
    static final String SHOW_MISSING_FILES = "showMissingFiles";

    protected String		jarFileName;
    protected URL		codebase;
    protected Applet		applet;
    protected ThreadGroup	threadGroup;
    protected String[]		archiveNames;
    protected String[]		cabinetNames;
    protected Frame		parentFrame;
    protected Locale		locale;
    protected boolean		verbose;
    protected boolean		verboseLoader;
    protected boolean		success;
    protected String		captureFile;
    protected boolean		captureFileStackTrace;
    protected boolean        showMissingFiles;

    private JarInstaller installer;

    protected 
    JarClassLoaderFactory (String jarFileName, URL codebase) 
    {
	// A null name becomes "". getJar returns null for it, and getAllJars records it as missing.
	this.jarFileName = (jarFileName != null) ? jarFileName : "";
	this.codebase = codebase;
    }



    //----------------------------------------------------------------
    //                        Property setters
    //----------------------------------------------------------------


    public void
    setApplet (Applet applet) 
    {
	this.applet = applet;
    }


    public void
    setThreadGroup (ThreadGroup threadGroup) 
    {
	this.threadGroup = threadGroup;
    }


    public void
    setArchiveNames (String[] archiveNames) 
    {
	this.archiveNames = archiveNames;
    }


    public void
    setCabinetNames (String[] cabinetNames) 
    {
	this.cabinetNames = cabinetNames;
    }


    public void
    setParentFrame (java.awt.Frame parentFrame) 
    {
	this.parentFrame = parentFrame;
    }


    public void
    setLocale (java.util.Locale locale) 
    {
	this.locale = locale;
    }



    //----------------------------------------------------------------
    //   Factory - create an object that can actually load the jar
    //----------------------------------------------------------------


    public static JarClassLoaderFactory
    getFactory (String jarFileName, URL codebase) 
    {
	JarClassLoaderFactory factory = null;

	// Walks the security manager's class and its superclasses; the first name starting with "sun."
	// selects the sun12 factory. With no security manager, or no such ancestor, the default
	// factory is used.
	SecurityManager security_manager = System.getSecurityManager();
	if (security_manager != null) {

	    // Only interested in the proprietary implementations
	    Class sm_class = security_manager.getClass();
	    while ((factory == null) && (sm_class != null)) {

		String class_name = sm_class.getName();
		if (class_name.startsWith("sun.")) {

		    factory = newFactory_sun(jarFileName, codebase);
		}
		else {
		    // Keep climbing up the security manager's family tree
		    sm_class = sm_class.getSuperclass();
		}
	    }
	}
	if (factory == null) {
	    factory = newFactory_default(jarFileName, codebase);
	}

	return factory;
    }


    //----------------------------------------------------------------
    //                  Proprietary factory creators
    //----------------------------------------------------------------


    private static JarClassLoaderFactory
    newFactory_sun (String jarFileName, URL codebase) 
    {
	return newFactory_sun12(jarFileName, codebase);
    }


    private static JarClassLoaderFactory
    newFactory_sun12 (String jarFileName, URL codebase) 
    {
	return new JarClassLoaderFactory_sun12(jarFileName, codebase);
    }



    //----------------------------------------------------------------
    //                         Default factory
    //----------------------------------------------------------------


    private static JarClassLoaderFactory
    newFactory_default (String jarFileName, URL codebase) 
    {
	return new JarClassLoaderFactory_default(jarFileName, codebase);
    }



    //----------------------------------------------------------------
    //                        Jar installation
    //----------------------------------------------------------------


    private ZipFile
    getJar (String jarFileName) 
    {
	// Create the jar installer
	if (installer == null) {
	    // The installer is built and initialised only on the first call. The verbose and capture
	    // settings are read from it even when init fails, and stay unset until a jar is first
	    // requested.
	    installer = JarInstaller.newInstaller(codebase);

	    installer.setParentFrame(parentFrame);
	    installer.setLocale(locale);
	    if (applet != null) {
		installer.setAppletContext(applet.getAppletContext());
	    }

	    boolean success = installer.init();
	    verbose = "true".equalsIgnoreCase(
			installer.getProperty(VERBOSE_INSTALLER));
	    verboseLoader = "true".equalsIgnoreCase(
			installer.getProperty(VERBOSE_LOADER));
	    captureFile = installer.getProperty(CAPTURE_FILE);
	    captureFileStackTrace = "true".equalsIgnoreCase(
			installer.getProperty(CAPTURE_FILE_STACK_TRACE));
        showMissingFiles = "true".equalsIgnoreCase(
            installer.getProperty(SHOW_MISSING_FILES));
	    if ( ! success) {
		return null;
	    }
 	}

	// Checked after installer setup, so an empty name still initialises the installer and its
	// settings.
	if (jarFileName.length() == 0) {
	    return null;
	}
	return installer.getJar(jarFileName);
    }


    //----------------------------------------------------------------
    //                        Get all dependencies
    //----------------------------------------------------------------


    protected ZipFile[]
    getJars (Vector<String> jarNames,
	     Vector<ZipFile> jarFiles,
	     Vector<String> missingJarNames) 
    {
	// Fills the three vectors in place: the main jar first, then its dependencies depth-first in
	// Class-Path order.
	getAllJars(jarFileName, jarNames, jarFiles, missingJarNames);

	// Null, not an empty array, when no jar could be installed.
	ZipFile[] jars = null;
	if (jarFiles.size() > 0) {
	    jars = new ZipFile[jarFiles.size()];
	    jarFiles.copyInto(jars);
	}

	return jars;
    }


    /**
     * Installs name and, recursively, every jar named in its manifest Class-Path. A name already
     * in jarNames or missingJarNames is skipped. Cycles end because a jar is added to jarNames
     * before its dependencies are visited.
     */
    private void
    getAllJars
	    (String name,
	     Vector<String> jarNames,
	     Vector<ZipFile> jarFiles,
	    Vector<String> missingJarNames) 
    {
	// If the jar file is in a subdirectory of codebase, the
	// classpath attribute must come in relative to the subdirectory
	java.io.File file = new java.io.File(name);
	boolean isRelative = false;
	String dirName = file.getParent();
	if (dirName != null) {

	    // Dependencies resolve against the jar's own directory. For example, "lib/a.jar" with
	    // Class-Path "b.jar c.jar" gives "lib/b.jar" and "lib/c.jar". A name with no directory
	    // leaves the tokens as written.
	    isRelative = true;

	    // Fix irregularities in DOS path
	    dirName = dirName.replace('\\', '/');
	}

	// If we've already processed this jar, don't install again
	if (jarNames.contains(name) || missingJarNames.contains(name)) {
	    return;
	}

	// Install the jar
	ZipFile jar = getJar(name);
	// Failed names are remembered so they are not requested again.
	if (jar == null) {
        if(name != null)
           missingJarNames.addElement(name);
	    return;
	}

	// Add to our lists
	jarNames.addElement(name);
	jarFiles.addElement(jar);

	// Read manifest and get embedded classpath
	// This is how we'll find out about satellite jar files
	String classpath = getManifestClassPath(jar);

	if (classpath != null && classpath.length() > 0) {

	    // The default delimiters split on spaces, tabs and line breaks, matching the
	    // space-separated Class-Path value.
	    java.util.StringTokenizer st =
		new java.util.StringTokenizer(classpath);
	    while (st.hasMoreElements()) {

		String nextJarName = null;
		if (isRelative) {

		    nextJarName = dirName + '/' + st.nextToken().trim();
		}
		else {
		    nextJarName = st.nextToken().trim();
		}
		getAllJars(nextJarName, jarNames, jarFiles, missingJarNames);
	    }
	}
    }


    /**
     * Returns the Class-Path value, or null when there is no manifest, no such attribute, or any
     * exception while reading. Errors are printed, not thrown, so the main jar still loads.
     */
    private String
    getManifestClassPath (ZipFile jar) 
    {
	String classpath = null;

	try {
	    ZipEntry manifest = jar.getEntry(MANIFEST_NAME_UU);

	    // If first incarnation wasn't found then check alternate name
	    if (manifest == null) {
		manifest = jar.getEntry(MANIFEST_NAME_LL);
	    }
	    if (manifest == null) {
		manifest = jar.getEntry(MANIFEST_NAME_UL);
	    }
	    if (manifest == null) {
		manifest = jar.getEntry(MANIFEST_NAME_LU);
	    }
	    if (manifest != null) {

		if (verbose) {
		    System.out.println(manifest.getName()
				+ " found - checking for dependencies");
         }

		InputStream is = jar.getInputStream(manifest);
		if (is != null) {
		    try {
			classpath =
				readClassPathAttr(new BufferedInputStream(is));
		    } finally {
			is.close();
		    }
		}
		if (verbose) {
		    if (classpath != null) {
			System.out.println("Class-Path attribute = "
				    + classpath);
            }
		    else {
			System.out.println("Class-Path attribute not found"
					+ " - assuming no dependencies");
            }
		}
	    }
	    else if (verbose) {
		    System.out.println(MANIFEST_NAME_UU
				+ " not found - assuming no dependencies");
        }

	// Just in case - we must be able to load something ...
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return classpath;
    }


    // This will take an arbitrary length of class-path value, breaking
    // it up into lines
    private String
    readClassPathAttr (InputStream m) throws IOException 
    {
	// Parses main-section headers of the form "Name: value" up to the first blank line. Returns
	// the Class-Path value joined across continuation lines, or null. Every line, including the
	// last, must end in "\n" within 512 bytes, or IOException is thrown.
	int lineLength = 512;
	String current_header_name = null;
	String current_header_value = null;

	for (;;) {
	    byte[] line = new byte[lineLength];
	    int ch;
	    int len = 0;

	    /* Note: do not simplify the following */
	    while (((ch = m.read()) >= 0) && len < lineLength) {
		
		// need to assume that there will be a line break
		// before end-of-file
		line[len++] = (byte) ch;

		// only concerned with unix and windows line breaks
		if (ch == '\n') {
		    break;
		}
	    }

	    // end of input
	    if (len == 0) {
		break;
	    }

	    // Ensure line length is okay
	    len--;
	    // Reached by a line that filled the buffer, or that hit end of input without "\n".
	    if (line[len] != '\n') {
		throw new IOException("line too long");
	    }
	    if (len > 0) {

		// Drop trailing carriage return, if present - allows for unix and
		// windows line breaks.
		if (line[len - 1] == '\r') {
		    len--;
		}
	    }
	    // A blank line ends the main section; per-entry sections after it are never read.
	    if (len == 0) {
		break;
	    }

	    if (line[0] == ' ') {

		// Continuation line
		if (current_header_name == null) {
		    throw new IOException("misplaced continuation line");
		}

		// Start appending to value at first char (drop leading " ")
		current_header_value += new String(line, 0, 1, len - 1);
	    }
	    else {

		// A header's value is complete only once a non-continuation line arrives, so Class-Path is
		// returned here rather than when first seen.
		if (CLASS_PATH_ATTR.equalsIgnoreCase(current_header_name)) {

		    // The next one is ours, stop.
		    break;
		}

		// Look for separator
		int index = 0;
		// A line with no ':' before its end is rejected. After this loop, index is one past the
		// ':'.
		while (line[index++] != ':') {
		    if (index >= len) {
			throw new IOException("invalid header field");
		    }
		}

		if (line[index++] != ' ') {
		    throw new IOException("invalid header field");
		}

		// Split up into name and value
		current_header_name = new String(line, 0, 0, index - 2);
		current_header_value = new String(line, 0, index, len - index);
	    }
	}

	// The last header read may be ours
	if (CLASS_PATH_ATTR.equalsIgnoreCase(current_header_name)) {
	    return current_header_value;
	}
	return null;
    }




    //----------------------------------------------------------------
    //                    Register custom protocol
    //----------------------------------------------------------------


    protected void
    setBootProtocolHandler()
    {
        // The property is a '|'-separated package list, and "wt" is appended only if absent. For
        // example, "a.b" becomes "a.b|wt", and "" becomes "wt". URL caches handlers per protocol,
        // so this affects only protocols not yet resolved.
        Properties props = System.getProperties();
        String handlers = props.getProperty("java.protocol.handler.pkgs",""); 
        boolean foundWt = false;

        StringTokenizer st = new StringTokenizer(handlers,"|");
        while(st.hasMoreTokens() && !foundWt)
        {
            String p  = st.nextToken().trim();
            if(p.equals("wt"))
                foundWt = true;   
        }

        if(!foundWt)
        {
            if (!handlers.equals("")) {
                handlers += "|";
            }
            props.put("java.protocol.handler.pkgs", handlers + "wt");
        }
    }


    //----------------------------------------------------------------
    //                     Get applet parameters
    //----------------------------------------------------------------


    // Retrieves each jar file named in an applet tag.
    protected String[]
    getArchiveNames() 
    {
        // Computed once from the applet tag and then kept; a value given to setArchiveNames is
        // returned as is. "archive" (or "java_archive" when that is absent) is joined with
        // "archives".
        if (archiveNames == null && applet != null) {

            // do we have any archives?
            String names = applet.getParameter("archive");

            if (names == null) {
			
                names = applet.getParameter("java_archive");
            }

            String more_names = applet.getParameter("archives");

            if (more_names != null) {
                if (names != null) {

                    // cater for "archives", the plural of "archive"
                    names = names + ',' + more_names;
                }
                else {
                    names = more_names;
                }
            }
            if (names != null) {

                // convert the comma separated list into an array
                java.util.StringTokenizer st =
                    new java.util.StringTokenizer(names, ",");
                // empty names, as after a trailing comma, are skipped
                int numberOfArchives = st.countTokens();

                archiveNames = new String[numberOfArchives];

                for (int i = 0; i < numberOfArchives; i++) {
                    String archive = st.nextToken().trim();

                    // Strip a leading "null" prefix
                    if (archive.startsWith("null")) {
                        // For example, "nulla.jar" becomes "a.jar".
                        archive = archive.substring(4);
                    }

                    archiveNames[i] = archive;
                }
            }
        }
        return archiveNames;
    }



    //----------------------------------------------------------------
    //                        Get capture file
    //----------------------------------------------------------------


    protected java.io.PrintWriter
    getCaptureFile()
    {
        // Opens captureFile for writing, truncating it, with autoflush on println. Returns null
        // when no capture file is set or it cannot be opened.
        java.io.PrintWriter captureStream = null;

        if (captureFile != null) {

            System.out.println("Opening capture file " + captureFile);

            try {
                captureStream = new java.io.PrintWriter(
                        new java.io.BufferedWriter(
                        new java.io.OutputStreamWriter(
                        new java.io.FileOutputStream(captureFile)),
                        256), true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return captureStream;
    }



    //----------------------------------------------------------------
    //                         Find success or failure
    //----------------------------------------------------------------


    public boolean
    getSuccess()
    {
        return success;
    }



    //----------------------------------------------------------------
    //                        Get class loader object
    //----------------------------------------------------------------


    public abstract ClassLoader
        getLoader();


    public abstract void
        cleanCache();
    
}
