package wt.boot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BootstrapMain is the entry point invoked by java at startup.
 * It installs the JarClassLoader to load later classes, then
 * loads and invokes the true main class (the one provided via
 * the boot_class parameter).
 */

public class BootstrapMain implements Runnable {

    private static final String RESOURCE = "wt.boot.BootRB";

    private static String MISSING_PARAMETER_EXCEPTION =
	"missing {0} parameter";

    /**
     * Shrinks as getParameter removes boot parameters; the loaded main class receives whatever is
     * left.
     */
    static private String[] args;
    static private boolean preload = true;
    private String preloadResource;
    private ClassLoader preloadLoader;

    private BootstrapMain() {}

    public static void main(String[] args) {
	try {
	    BootstrapMain.args = args;
	    // wt.context.locale is read without removal, so it stays in args and is read again below.
	    Locale locale = getLocale();
	    localize(locale);

	    /*
	     *	Retrieve the environmental values and command parameters.
	     */
	    String jarName = getParameter("boot_jar");
	    String command = getParameter("boot_command");
	    String className = getParameter("boot_class");
	    // boot_class may be omitted only with boot_command, because execCommand exits the VM
	    // before the class would be loaded.
	    if (className == null  &&  command == null) {
		throw new ExceptionInInitializerError(
		    getMessage(MISSING_PARAMETER_EXCEPTION, new Object[]{"boot_class"}));
	    }

	    String codebase = getParameter("boot_codebase");
	    if (codebase == null) {
		throw new ExceptionInInitializerError(
		    getMessage(MISSING_PARAMETER_EXCEPTION, new Object[]{"boot_codebase"}));
	    }

	    /*
	     *	Define the system property wt.server.codebase if it
	     *	doesn't already exist.  This is used to identify the
	     *	base codebase URL (NOT including any additional
	     *	cabbase value).
	     */
	    if (System.getProperty("wt.server.codebase") == null) {
		System.getProperties().put("wt.server.codebase", codebase);
	    }

	    String securityManagerClass = getParameter("boot_security");

	    /*
	     *	Retrieve the thread group of this thread, climbing the
	     *	tree to find the topmost thread group.  This group is
	     *	handed to the class loader factory.
	     */
	    ThreadGroup group = Thread.currentThread().getThreadGroup();
	    // Climbs to the root group, the one with no parent.
	    while (true) {
		ThreadGroup parent = group.getParent();
		if (parent == null) {
		    break;
		}
		group = parent;
	    }

	    /*
	     *	Install the network Authenticator.
	     */
	    try {
		Class.forName("com.lorlevik.net.auth.NetAuthenticatorInstaller")
		    .getMethod("install").invoke(null);
	    } catch (Throwable t0) {
	    	// Failures here only print a warning; startup continues.
	    	Throwable t = WTRMIMasterSocketFactory.unwrapAndRethrowVirtualMachineErrors(t0);
	    	System.err.println("Warning: Failed to install NetAuthenticator; " + t.getClass().getName() + " thrown");
		// Ignore
	    }

	    /*
	     *	Install the default HTTP Cookie handler.
	     */
	    try {
		Class.forName("com.lorlevik.http.cookies.CookieHandlerInstaller").getMethod("ensureHandler").invoke(null);
	    } catch (Throwable t0) {
	    	Throwable t = WTRMIMasterSocketFactory.unwrapAndRethrowVirtualMachineErrors(t0);
	    	System.err.println("Warning: Failed to ensure a CookieHandler; " + t.getClass().getName() + " thrown");
		// Ignore
	    }

	    /*
	     *	Install the SecurityManager (if any) specified
	     *	in the boot_security parameter.
	     */
	    if (securityManagerClass != null) {
		// Installed after the authenticator and cookie handler and before the class loader factory
		// is set up.
		System.setSecurityManager((SecurityManager)
		    Class.forName(securityManagerClass).newInstance());
	    }

	    /*
	     *	Install JarClassLoaderFactory, given the boot_jar= and
	     *	boot_codebase= parameters.
	     */
	    URL url = new URL((codebase.endsWith("/") ? codebase : codebase + '/'));
	    JarClassLoaderFactory factory = JarClassLoaderFactory.getFactory(jarName, url);

	    /*
	     *	Set up things within the factory and the loader.
	     */
	    String factoryLocale = getParameter("wt.context.locale", false);
	    // Serves only as a flag; the locale passed is the one already parsed by getLocale.
	    if (factoryLocale != null) {
		factory.setLocale(locale);
	    }
	    factory.setThreadGroup(group);
	    factory.setArchiveNames(getArchiveNames());
	    factory.setCabinetNames(getCabinetNames());
	    ClassLoader loader = factory.getLoader();
	    // Preloading runs only if the factory reported success.
	    preload = factory.getSuccess();
	    Class klass;
  	    if (command != null) {
		// execCommand never returns normally; it exits the VM or throws.
		execCommand(command, ((JarClassLoader) loader).getJarFileNames());
	    }
	    try {
		klass = loader.loadClass(className);
	    } catch (ExceptionInInitializerError t) {
		Throwable rootCause = t.getException();
		if (rootCause != null) {
		    throw rootCause;
		} else {
		    throw t;
		}
	    }
	    
	    /*
	     *  Start the preloader if enabled.
	     */
	    if (preload) {
		String resource = getParameter("boot_preload");
		if (resource == null) {
		    // Default resource name, e.g. "com.x.Main" gives "com/x/Main.pre".
		    resource = className.replace('.', '/') + ".pre";
		}

		new BootstrapMain().startPreloadThread(resource, loader);
	    }

	    /*
	     *	Invoke the main() method in the loaded class.
	     */
	    Class[] types = { String[].class };
	    // Read after every getParameter call, so main sees args without the removed boot
	    // parameters.
	    Object[] parms = { BootstrapMain.args };
	    Method method = klass.getMethod("main", types);
	    try {
		method.invoke(null, parms);
	    } catch (InvocationTargetException exception) {
		Throwable rootCause = exception.getTargetException();
		if (rootCause instanceof ExceptionInInitializerError) {
		    Throwable cause = ((ExceptionInInitializerError) rootCause).getException();
		    if (cause != null) {
			rootCause = cause;
		    }
		}
		throw rootCause;
	    }
	} catch (Throwable t) {
	    /*
	     *	A refused exit shows up as a SecurityException raised
	     *	from checkExit; in that case exit quietly.
	     */
	    if (t instanceof SecurityException) {
		/*
		 *	Check to see if the checkExit string is buried in
		 *	the stackTrace (if so, then exit gracefully).
		 */
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		// A refused exit is recognized only by "checkExit" appearing in the printed stack trace.
		if (sw.toString().indexOf("checkExit") != -1) {
		    System.exit(0);
		}
	    }

	    /*
	     *	Unwrap ExceptionInInitializerError (so we can print
	     *	the real underlying exception).
	     */
	    if (t instanceof ExceptionInInitializerError) {
		Throwable cause = ((ExceptionInInitializerError) t).getException();
		if (cause != null) {
		    t = cause;
		}
	    }
	    t.printStackTrace();
	    System.exit(-1);
	}
    }


    /**
     * Scan the command line arguments looking for a match to the
     * specified property name (minus the trailing equals sign).
     * If a match isn't found, then null is returned.  If a match is
     * found, then the corresponding substring is extracted and returned,
     * and the original parameter is removed from the arguments
     * (so that the main class doesn't see it).
     */
    private static String getParameter(String name) {
	return getParameter(name, true);
    }

    /**
     * Matches a case-insensitive "name=" prefix, takes the first match only, and keeps the value's
     * case, e.g. "Boot_Class=a.B" yields "a.B". When remove is false, the argument is left in
     * args.
     */
    private static String getParameter(String name, boolean remove) {
	String nameLowercase = (name + '=').toLowerCase();

	for (int i = 0; i < args.length; ++i) {
	    if (!args[i].toLowerCase().startsWith(nameLowercase)) {
		continue;
	    }

	    /*
	     *	Otherwise we found a match, so copy out the value following
	     *	the equals sign, optionally shrink the original args array
	     *	and return the value.
	     */
	    String value = args[i].substring(nameLowercase.length());

	    if (remove) {
		String[] newargs = new String[args.length - 1];
		for (int j = 0; j < i; ++j) {
		    newargs[j] = args[j];
		}
		for (int j = i + 1; j < args.length; ++j) {
		    newargs[j - 1] = args[j];
		}
		args = newargs;
	    }
	    return value;
	}
	return null;
    }

    private static String[] getArchiveNames() {
	String[] archiveNames = null;
	String archive = getParameter("boot_archive");
	String archives = getParameter("boot_archives");
	if (archives != null) {
	    if (archive != null) {
		// boot_archive entries come before boot_archives entries.
		archive = archive + ',' + archives;
	    } else {
		archive = archives;
	    }
	}

	if (archive != null) {
	    // The names between commas, e.g. "a.jar, b.jar," gives 2 names, each trimmed; empty
	    // ones are skipped.
	    StringTokenizer tokens = new StringTokenizer(archive, ",");
	    int count = tokens.countTokens();

	    archiveNames = new String[count];

	    for (int i = 0; i < count; ++i) {
		archiveNames[i] = tokens.nextToken().trim();
	    }
	}

	return archiveNames;
    }

    private static String[] getCabinetNames() {
	String[] cabinetNames = null;
	String cabinets = getParameter("boot_cabinets");
	String cabinet = getParameter("boot_cabbase");
	if (cabinet != null) {
	    if (cabinets != null) {
		// Unlike the archive list, boot_cabbase is appended after boot_cabinets.
		cabinets = cabinets + ',' + cabinet;
	    } else {
		cabinets = cabinet;
	    }
	}

	if (cabinets != null) {
	    StringTokenizer tokens = new StringTokenizer(cabinets, ",");
	    int count = tokens.countTokens();

	    cabinetNames = new String[count];

	    for (int i = 0; i < count; ++i) {
		cabinetNames[i] = tokens.nextToken().trim();
	    }
	}

	return cabinetNames;
    }

    private static void localize(Locale locale) {
	try {
	    ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, locale);

	    // Only this message is localized; if the bundle fails, the built-in English text stays.
	    MISSING_PARAMETER_EXCEPTION = rb.getString("50");
	} catch (Exception exception) {
	    exception.printStackTrace();
	}
    }

    private static String getMessage(String format, Object[] args) {
	try {
	    // If formatting fails, the raw pattern is returned.
	    return MessageFormat.format(format, args);
	} catch (Exception exception) {
	    return format;
	}
    }

    private static Locale getLocale() {
	try {
	    String s = getParameter("wt.context.locale", false);
	    if (s != null) {
		/*
		 * Converting the string into Locale.
		    */
		StringTokenizer st = new StringTokenizer(s, "_");

		// The locale string splits on "_", e.g. "en_US" gives language "en", country "US" and an
		// empty variant.
		String language = st.nextToken();
		String country = st.hasMoreTokens() ? st.nextToken() : "";
		String variant = st.hasMoreTokens() ? st.nextToken() : "";

		return new Locale(language, country, variant);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return Locale.getDefault();
    }

    private void startPreloadThread(String resource, ClassLoader loader) {
	preloadResource = resource;
	preloadLoader = loader;
	try {
	    // A minimum-priority thread, plus a yield after each class, keeps preloading from
	    // competing with the main class's startup.
	    Thread thread = new Thread(this, "Bootstrap preload");
	    thread.setPriority(Thread.MIN_PRIORITY);
	    thread.start();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void run() {
	ClassLoader loader;
	String resource;

	/*
	 *  Retrieve and clear the instance fields
	 */
	resource = preloadResource;
	loader = preloadLoader;
	// Only the loader field is cleared; the local copy is used from here on.
	preloadLoader = null;

	/*
	 *  Retrieve resource property file from either the
	 *  specified class loader (or the system class loader).
	 */
	InputStream in;
	if (loader != null) {
	    in = loader.getResourceAsStream(resource);
	} else {
	    in = ClassLoader.getSystemResourceAsStream(resource);
	}
	if (in != null) {
	    try {
		try (InputStreamReader in2 = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(in2);) {
		    String className;
		    while ((className = reader.readLine()) != null) {
			className = className.trim();
			try {
			    if (loader != null) {
				((JarClassLoader) loader).preload(className);
			    } else {
				Class.forName(className);
			    }
			    Thread.yield();
			} catch (Throwable t) {
			    t.printStackTrace();
			}

		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		try {
		    in.close();
		} catch (Exception ignore) {
		}
	    }
	}
    }

    static void execCommand(String command,
				    String [] jarFileNames)
              throws IOException {
	/*
	 *  Fail if jarFileNames is empty.
	 */
	if (jarFileNames.length == 0) {
	    System.err.println("Bootstrapping aborted.");
	    System.exit(-1);
	}

	/*
	 *  Create the classpath string.
	 */
	StringBuilder buffer = new StringBuilder(1024);
	// The classpath is the current java.class.path followed by each jar, e.g. "boot.jar" with
	// a.jar and b.jar gives "boot.jar:a.jar:b.jar" on Unix.
	buffer.append(System.getProperty("java.class.path"));
	for (int i = 0;  i < jarFileNames.length;  i++) {
	    buffer.append(File.pathSeparator);
	    buffer.append(jarFileNames[i]);
	}
	String classpath = buffer.toString();

	/*
	 *  Replace "$BOOT_CLASSPATH" by the correct string
	 */
	String target = "$BOOT_CLASSPATH";
	int targetLen = target.length();
	int k = command.indexOf(target);
	// Every occurrence of the placeholder is replaced, not just the first.
	while (k >= 0) {
	    String suffix = (k+targetLen < command.length()) ?
			     command.substring(k+targetLen) : "";
	    command = command.substring(0, k) + classpath + suffix;
	    k = command.indexOf(target);
	}

	/*
	 *  Execute the command and get the exit value
	 */
	// The child shares this program's input and output, so nothing it writes fills a pipe.
	Process process = new ProcessBuilder(splitCommandString(command)).inheritIO().start();
	int exitValue = -1;
	try {
	    // If interrupted, the exit code stays -1; otherwise the VM exits with the child's code.
	    exitValue = process.waitFor();
	} catch (InterruptedException e) {
	}
	System.exit(exitValue);
    }

    /* splitCommandString
       takes a command string and return an array of String[]
       Breaks up the command string into whitespace separated strings
       Except when contained within a double quoted string " */
    private static String[] splitCommandString(String command)
    {
        /* Declare position markers */
        int floatingMarker = 0;
        int previousMarker = 0;
        // Placeholder only; it is set on the first pass, where floatingMarker is 0.
        int currentCharLoc = Integer.MIN_VALUE;

        /* Create list of Strings */
        List<String> commandList = new ArrayList<String>();

        /* Create pattern mather for whitespace. */
        Pattern patternString = Pattern.compile("\\s+");
        Matcher matcherString = patternString.matcher(command);

        /* Determine what OS we are on */
        String os = System.getProperty("os.name");
        // On Windows a quote preceded by ^ is taken as escaped; elsewhere, one preceded by a
        // backslash. Group 1 is the position of the quote itself.
        boolean atWindows = ((os != null) && (os.startsWith("Windows")));

        /* Create pattern matcher for " */
        Pattern patternQuote = atWindows ? Pattern.compile("(?:^|[^\\^])(\")") :
                               Pattern.compile("(?:^|[^\\\\])(\")");  // double quote character
        Matcher matcherQuote = patternQuote.matcher(command);

        /* Parse until end of the string is reached. */
        while (matcherString.find(floatingMarker) == true)
        {
            /* Find the first " when starting at the beginning */
            if (floatingMarker == 0)
            {
                // Whitespace inside quotes does not split and the quotes are kept, e.g. java -cp
                // "a b" Main gives four tokens, the third being "a b" with its quotes.
                currentCharLoc = indexOfFirstGroup(matcherQuote, floatingMarker);
            }

            /* Check if next whitespace is within double quotes "  " */
            if ((currentCharLoc != -1) && (currentCharLoc <= matcherString.start()))
            {
                /* Place marker after " */
                floatingMarker = currentCharLoc + 1;

                /* Find next " occurrence. */
                currentCharLoc = indexOfFirstGroup(matcherQuote, floatingMarker);

                /* Found the closing " */
                if (currentCharLoc != -1) {
                    // After a closing quote, the search for whitespace resumes past it, so text
                    // joined to the quoted part stays in the same token.
                    floatingMarker = currentCharLoc + 1;

                    /* Get next occurrence of " */
                    currentCharLoc = indexOfFirstGroup(matcherQuote, floatingMarker);
                }
            }
            else
            {
                /* This is either not a whitespace inside of double quote or
                   double quoting is not present inside of the command string */

                /* Take substring from previousMarker to the whitespace */
                addIfNotEmpty(commandList,
                              command.substring(previousMarker, matcherString.start()));

                /* Place marker at next character after the whitespace */
                previousMarker = floatingMarker = matcherString.end();
            }
        }

        /* Add the remainder after the last whitespace. */
        addIfNotEmpty(commandList, command.substring(previousMarker));

        /* Convert list to String[] */
        return commandList.toArray(new String[commandList.size()]);
    }

    /* indexOfFirstGroup
       Finds index position for the first group found after the
       index position of the given integer. */
    private static int indexOfFirstGroup(Matcher m, int index)
    {
        /* Check for remaining matches */
        if (m.find(index) == false) return -1;

        /* First group is capture group and is identify by
           index position 1. */
        return m.start(1);
    }

    /* addIfNotEmpty
       Adds the item to the collection only if it is not empty. */
    private static void addIfNotEmpty(Collection<String> collection, String item )
    {
        // Leading or repeated whitespace yields empty pieces, which are dropped here.
        if ( ! item.isEmpty() )
        {
            collection.add( item );
        }
    }
}
