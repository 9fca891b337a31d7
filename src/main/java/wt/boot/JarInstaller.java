/*
 * Keeps a local copy of a jar served from a codebase URL under a user-chosen cache directory,
 * downloads it again only when the server reports a newer modification date, and returns an open
 * ZipFile for it. getJar drives the flow: init loads default properties from the classpath and the
 * codebase, overlays the user's boot file, may prompt for a cache directory, and applies system
 * properties and an RMI socket factory. getLatest then makes a conditional HTTP request,
 * saveJarFile and inflate write through temporary files on worker threads, and openJarFile returns
 * a reference-counted shared handle. Per-jar state lives in a sidecar .properties file beside the
 * cached jar, and all window calls run on the AWT event thread.
 */
package wt.boot;

import java.applet.AppletContext;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.rmi.server.RMISocketFactory;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * An instance keeps the boot properties loaded by its first successful init for later getJar
 * calls, because init runs only while cacheDirName is still null.
 */
@SuppressWarnings({"deprecation", "ThrowablePrintedToSystemOut", "UseOfSystemOutOrSystemErr", "CallToThreadYield", "CallToThreadRun"})
class JarInstaller {

    // Base name of the resource bundle read by localize for the two console messages below.
    private static final String RESOURCE = "wt.boot.BootRB";
    // Set once localize has run, whether or not the bundle loaded, and cleared by setLocale so the
    // next message is looked up again for the new locale.
    private boolean localized = false;

    /**
     * Localized from resource key 58.
     */
    private String NOT_FOUND_OR_MISSING_DATE = "{0} not found or missing modification date.";

    /**
     * Localized from resource key 59.
     */
    private String NOT_AVAILABLE = "{0} not available";

    // Keys read through getProperty from the merged boot properties, except inflate, lastModified
    // and size, which are stored per jar in its sidecar .properties file.
    static final String CACHE_DIR = "cacheDir";
    static final String VERBOSE_INSTALLER = "verboseInstaller";
    static final String VERBOSE_LOADER = "verboseLoader";
    static final String INFLATE = "inflate";
    static final String LAST_MODIFIED = "lastModified";
    static final String SIZE = "size";
    static final String CHECK_VERSION = "checkVersion";
    static final String VERSION = "version";
    static final String DOWNLOAD_URL = "downloadUrl";

    // File name placed in the user's home directory, and a path that is read both as a classpath
    // resource and relative to the codebase path.
    static final String BOOT_PROPERTIES = ".wtboot.properties";
    static final String PACKAGE_PROPERTIES = "/wt/boot/boot.properties";

    // Prefix of boot keys whose remainder names a Java system property, so
    // setProperty.user.language=fr sets user.language to fr.
    static final String SET_PROPERTY = "setProperty.";
    static final String RMI_SOCKET_FACTORY = "rmiSocketFactory";
    static final String RMI_FAILOVER_TIMEOUT = "rmiFailoverTimeout";
    static final String SHOW_CLASSPATH = "showClasspath";

    static final String ENABLED = "enabled";

    static final String USE_FULL_HOST_NAMES = "useFullHostNames";
    static final String AUTO_DOWNLOAD = "autoDownload";
    static final String AUTO_INFLATE = "autoInflate";
    static final String ALLOW_USER_INTERACTION = "allowUserInteraction";
    static final String CAPTURE_FILE = "captureFile";

    // Base URL for the jar, the remote package properties and the host-based cache directory name.
    private URL codebase;
    private String jarFileName;
    // Cache location of the jar, built by getJar from the cache directory, host, port, codebase
    // path and jar name.
    private File jarFile;
    // Null until init succeeds; getJar checks it to decide whether init still has to run.
    private String cacheDirName;
    private File bootPropertiesFile;
    private Properties bootProperties;
    // Fetched at most once per instance by getRemotePackageProperties and reused by
    // getDefaultProperties and checkVersion.
    private Properties remoteBootProperties;
    private File jarPropertiesFile;
    private Properties jarProperties;
    // Modification time of the cached copy as read from its sidecar file, or 0 when nothing is
    // cached; it is also the key used to share open handles.
    private long lastModified;
    // Result handed back by getJar; reset to null on each call so a declined or failed download
    // returns null.
    private ZipFile jar;
    // The jar's own URL, resolved from codebase and jarFileName in getLatest and reused by the
    // dialogs and log lines.
    private URL sourceUrl;

    // Open jar handles shared by path and modification time, so repeated requests for the same
    // unchanged file reuse one ZipFile and it is closed only when its last user closes it.
    static class SharedJarFile extends ZipFile {
        /**
         * Guarded by its own monitor in every method that walks or changes it.
         */
        private static final Vector<SharedJarFile> cache = new Vector<SharedJarFile>(10);

        private String jarFileName;
        private long lastModified;
        boolean verbose;
        /**
         * Number of callers holding this handle; the file is closed and dropped from the cache
         * only when it falls to zero.
         */
        private int refCount;

        /**
         * Only called inside the synchronized block of getSharedJarFile, so adding itself to the
         * cache here happens under the cache lock with a starting count of one.
         */
        private SharedJarFile(File file, long lastModified, boolean verbose) throws IOException {
            super(file);
            jarFileName = file.getPath();
            this.lastModified = lastModified;
            this.verbose = verbose;
            refCount = 1;
            cache.addElement(this);
        }

        /**
         * Each caller's close releases one reference; for a handle obtained twice, the first close
         * only lowers the count to one and the file stays open.
         */
        public void close() throws IOException {
            synchronized (cache) {
                refCount--;
                if (refCount == 0) {
                    if (verbose) {
                        System.out.println("Closing " + jarFileName);
                    }
                    cache.removeElement(this);
                    super.close();
                }
            }
        }

        /**
         * A match needs both the same path and the same modification time; a cached handle for an
         * older copy of the same path is not reused, and a new handle is opened beside it.
         */
        static SharedJarFile getSharedJarFile(File file, long lastModified, boolean verbose) throws IOException {
            String fileName = file.getPath();
            synchronized (cache) {
                int i = 0;
                for (; i < cache.size(); i++) {
                    SharedJarFile jarFile = cache.elementAt(i);
                    if (jarFile.jarFileName.equals(fileName) && jarFile.lastModified == lastModified) {
                        if (verbose) {
                            System.out.println("Reusing open " + fileName);
                        }
                        jarFile.refCount++;
                        return jarFile;
                    }
                }
                if (verbose) {
                    System.out.println("Opening " + fileName);
                }
                return new SharedJarFile(file, lastModified, verbose);
            }
        }

        /**
         * Forces every handle for the path shut, whatever its time, by setting the count to one
         * before close, so the file can be deleted and replaced.
         */
        static void closeSharedJarFile(File file, boolean verbose) throws IOException {
            String fileName = file.getPath();
            synchronized (cache) {
                // Backwards, as close removes the handle from the cache.
                for (int i = cache.size() - 1; i >= 0; i--) {
                    SharedJarFile jarFile = cache.elementAt(i);
                    if (jarFile.jarFileName.equals(fileName)) {
                        jarFile.refCount = 1;
                        jarFile.close();
                    }
                }
            }
        }
    }

    // Rewrites line endings while properties are saved: any run of CR and LF bytes becomes one
    // platform line separator, so CR LF and LF LF each end up as a single line break.
    static class PropertiesOutputStream extends FilterOutputStream {
        PrintWriter writer;
        boolean skip = false;

        public PropertiesOutputStream(OutputStream out) {
            // The PrintWriter writes to the same buffered stream as the plain bytes, and is
            // flushed after each line break so its output keeps its place among the bytes written
            // directly.
            super(new BufferedOutputStream(out));
            this.writer = new PrintWriter(this.out);
        }

        /**
         * Only the single-byte write is overridden; the FilterOutputStream array writes call it
         * once per byte, so every byte passes through this filter.
         */
        public void write(int b) throws IOException {
            if (b == '\n' || b == '\r') {
                if (!skip) {
                    writer.println();
                    writer.flush();
                    // Set after a line break and cleared by the next ordinary byte, which is what
                    // merges consecutive CR and LF bytes.
                    skip = true;
                }
            }
            else {
                out.write(b);
                skip = false;
            }
        }
    }

    private boolean verbose = false;
    // Connection from the latest getLatest attempt, kept so getJar can disconnect it after the
    // download stream has been read.
    private HttpURLConnection httpUrlConnection;

    // Cleared when the jar is missing, unreachable, declined or cancelled; getJar then opens no
    // cached copy and returns null.
    private boolean useCache = true;
    // Owner for all modal dialogs; getParentFrame creates a bare Frame when none was supplied.
    private Frame parentFrame;
    private Locale locale;
    // Passed to the new-version dialog only.
    private AppletContext appletContext;

    /**
     * Whether the installer may show dialogs to the user. When false and no
     * automatic download is configured, a newer jar is not downloaded.
     */
    private boolean allowUserInteraction;

    // The jar name is resolved against the codebase URL, and its slash-separated parts also become
    // directories under the cache path.
    JarInstaller(URL codebase, String jarFileName) {
        this.codebase = codebase;
        this.jarFileName = jarFileName;
    }

    static JarInstaller newInstaller(URL codebase) {
        return newInstaller(codebase, null);
    }

    // Both factory forms end in the plain constructor; the one-argument form leaves the jar name
    // null until getJar(String) supplies it.
    static JarInstaller newInstaller(URL codebase, String jarKey) {
        return newInstaller_default(codebase, jarKey);
    }

    private static JarInstaller newInstaller_default(URL codebase, String jarKey) {
        return new JarInstaller(codebase, jarKey);
    }

    void setParentFrame(Frame parentFrame) {
        this.parentFrame = parentFrame;
    }

    // Created lazily so dialogs have an owner even when the caller set no frame.
    protected Frame getParentFrame() {
        if (parentFrame == null) {
            parentFrame = new Frame();
        }
        return parentFrame;
    }

    void setLocale(Locale locale) {
        this.locale = locale;
        localized = false;
    }

    protected Locale getLocale() {
        if (locale != null) {
            return locale;
        }
        return Locale.getDefault();
    }

    protected void setAppletContext(AppletContext appletContext) {
        this.appletContext = appletContext;
    }

    // Switches this installer to another jar on the same codebase; the boot state from init is
    // kept and only the per-jar fields are rebuilt.
    ZipFile getJar(String jarFileName) {
        this.jarFileName = jarFileName;
        return getJar();
    }

    // Returns an open shared handle to the up-to-date cached jar, or null when init fails, the jar
    // cannot be fetched or checked, the user declines, or a security or other exception occurs, in
    // which case other exceptions are also shown to the user.
    ZipFile getJar() {
        try {
            if (cacheDirName == null) {
                if (!init()) {
                    return null;
                }
            }
            if (verbose) {
                System.out.println("Getting " + jarFileName);
            }
            jar = null;
            // Starts optimistic; getLatest and confirmDownload clear it on each path that must not
            // fall back to a cached copy.
            useCache = true;

            // Lowercased so the same host spelled differently maps to one cache directory, for
            // example host Srv on port 8080 gives the directory srv.8080, while port 80 or no port
            // adds nothing.
            String hostName = getFullCodebaseHostName().toLowerCase();
            int port = codebase.getPort();
            if (port > -1 && port != 80) {
                hostName = hostName + "." + Integer.toString(port);
            }
            jarFile = new File(cacheDirName, hostName);
            // Colons are separators here as well as slashes, so no codebase path part can put a
            // colon into a file name; for a codebase path /app/ and jar lib/a.jar the file is
            // cacheDir/host/app/lib/a.jar.
            StringTokenizer st = new StringTokenizer(codebase.getFile(), "/:");
            while (st.hasMoreTokens()) {
                jarFile = new File(jarFile, st.nextToken());
            }
            st = new StringTokenizer(jarFileName, "/");
            while (st.hasMoreTokens()) {
                jarFile = new File(jarFile, st.nextToken());
            }

            getJarProperties();
            // With no sidecar file the stored time is 0, so any dated server copy counts as newer
            // and is downloaded.
            lastModified = Long.parseLong(jarProperties.getProperty(LAST_MODIFIED, "0"));

            // A non-null stream means a newer copy was accepted; the sidecar is written only after
            // the jar itself is saved, so an interrupted download leaves no sidecar and the next
            // run starts over from time 0.
            try (InputStream in = getLatest(lastModified)) {
                if (in != null) {
                    saveJarFile(in);
                    saveJarProperties();
                    // A failure while inflating is dropped, leaving the jar as downloaded in
                    // place.
                    if ("true".equalsIgnoreCase(jarProperties.getProperty(INFLATE))) {
                        try {
                            inflate();
                        }
                        catch (OutOfMemoryError ofme) {
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
            finally {
                // http connection must be disconnected after reading response
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }

            // Also reached when getLatest returned null because the server copy was not newer, so
            // the existing cached jar is opened under its stored time.
            if (useCache) {
                openJarFile();
            }
            return jar;
        }
        catch (SecurityException se) {
            return null;
        }
        catch (Exception e) {
            displayException(e);
            return null;
        }
    }

    // Returns true only when boot properties are loaded, the version check passes, a cache
    // directory is known and the loader is not disabled; any exception yields false, and
    // non-security ones are shown to the user.
    boolean init() {
        try {
            getBootProperties();
            if (verbose) {
                System.out.println("Initializing JAR installer, codebase = " + codebase.toExternalForm());
            }
            // User interaction is on unless the property is the word false, so a missing or blank
            // value allows dialogs.
            allowUserInteraction = !"false".equalsIgnoreCase(getProperty(ALLOW_USER_INTERACTION));
            // The version check is skipped without interaction because its only outcome is a
            // dialog that lets the user stop.
            if (allowUserInteraction && !"false".equalsIgnoreCase(getProperty(CHECK_VERSION))) {
                if (!checkVersion()) {
                    return false;
                }
            }

            cacheDirName = getProperty(CACHE_DIR);
            if (cacheDirName == null) {
                // Without interaction there is no way to ask for a directory, so init fails; with
                // it, a cancelled setup dialog also leaves the key null and fails.
                if (allowUserInteraction) {
                    setBootProperties();
                    cacheDirName = getProperty(CACHE_DIR);
                    if (cacheDirName == null) {
                        return false;
                    }
                    // Saved only after a directory was chosen, so the user is not asked again on
                    // the next start.
                    saveBootProperties();
                }
                else {
                    return false;
                }
            }

            // now check for persistent property settings
            Enumeration propertyNames = bootProperties.propertyNames();
            // Finds whether any setProperty key exists; setSystemProperties walks all keys itself,
            // so it is called once and the loop stops.
            while (propertyNames.hasMoreElements()) {
                String name = (String) propertyNames.nextElement();
                if (name.startsWith(SET_PROPERTY)) {
                    setSystemProperties();
                    break;
                }
            }

            String socketFactory = getProperty(RMI_SOCKET_FACTORY);
            if (socketFactory != null) {
                setRMISocketFactory(socketFactory);
            }

            // Like allowUserInteraction, only the literal false turns the loader off.
            boolean enabled = !("false".equalsIgnoreCase(getProperty(ENABLED)));
            if (!enabled) {
                System.out.println("Bootstrap loader disabled by properties file.");
            }
            return enabled;
        }
        catch (SecurityException se) {
            return false;
        }
        catch (Exception e) {
            displayException(e);
            return false;
        }
    }

    // Compares the integer version from the codebase with the one in the merged boot properties,
    // which never takes its version from the remote file, and asks the user only when the remote
    // one is higher; a non-numeric value throws NumberFormatException.
    boolean checkVersion() throws IOException {
        getRemotePackageProperties();
        int remoteVersion = Integer.parseInt(remoteBootProperties.getProperty(VERSION, "0"));
        int localVersion = Integer.parseInt(getProperty(VERSION, "0"));
        if (remoteVersion > localVersion) {
            URL downloadUrl = null;
            String url = remoteBootProperties.getProperty(DOWNLOAD_URL);
            if (url != null) {
                // A leading slash means a path under the codebase: codebase path /app/ with url
                // /get gives /app/get, since the trailing slash is dropped before joining.
                if (url.startsWith("/")) {
                    String path = codebase.getFile();
                    if (path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    }
                    path += url;
                    downloadUrl = new URL(codebase, path);
                }
                else {
                    // absolute url
                    downloadUrl = new URL(url);
                }
            }
            // The dialog's answer decides whether init continues or returns false.
            return announceNewVersion(remoteVersion, localVersion, downloadUrl);
        }
        else {
            return true;
        }
    }

    // Returns the trimmed value, treating missing, empty and all-blank values as null so that
    // defaults and checks such as equalsIgnoreCase see one absent state.
    String getProperty(String key) {
        String value = null;
        if (bootProperties != null) {
            value = bootProperties.getProperty(key);
            if (value != null) {
                value = value.trim();
                if (value.length() == 0) {
                    value = null;
                }
            }
        }
        return value;
    }

    String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    // Always prints the stack trace; the modal dialog is shown only when interaction is allowed,
    // and this call waits until the user closes it.
    protected void displayException(Throwable e) {
        e.printStackTrace();
        if (allowUserInteraction) {
            ExceptionDialog dialog = new ExceptionDialog(getParentFrame(), true);
            dialog.localize(getLocale());
            // The text is cleared before pack so the dialog is sized for an empty message, then
            // setException fills it.
            dialog.exception.setText("");

            dialog.pack();
            dialog.setSize(dialog.getPreferredSize());

            dialog.setException(e);
            setVisible(dialog, true);
            dialog.dispose();
        }
    }

    // Returns the codebase host as written unless useFullHostNames is true, in which case it
    // resolves the name and, if the result has no dot, does a reverse lookup on the address; a
    // resolution failure falls back to the written host.
    protected String getFullCodebaseHostName() {
        String hostName;
        if ("true".equalsIgnoreCase(getProperty(USE_FULL_HOST_NAMES))) {
            try {
                InetAddress address = InetAddress.getByName(codebase.getHost());
                hostName = address.getHostName();
                if (hostName.indexOf('.') < 0) {
                    // just because the fully qualified name was not resolved doesn't
                    // mean it doesn't exist so let's try again using the IP address
                    address = InetAddress.getByName(address.getHostAddress());
                    hostName = address.getHostName();
                }
            }
            catch (UnknownHostException uhe) {
                hostName = codebase.getHost();
            }
        }
        else {
            hostName = codebase.getHost();
        }
        return hostName;
    }

    // Builds the boot properties in layers: defaults from the classpath overlaid with allowed
    // remote keys, then the user's file in the home directory, whose entries win on load.
    protected void getBootProperties() throws IOException {
        // Runs before verbose and allowUserInteraction are set from any file, so the remote fetch
        // here logs nothing and its connection has user interaction off.
        bootProperties = getDefaultProperties();
        String userHome = System.getProperty("user.home");
        // A home directory reported inside double quotes is unquoted so the file path resolves.
        if (userHome.startsWith("\"") && userHome.endsWith("\"")) {
            userHome = userHome.substring(1, userHome.length() - 1);
        }
        File userHomeDir = new File(userHome);
        bootPropertiesFile = new File(userHomeDir, BOOT_PROPERTIES);

        if (bootPropertiesFile.exists()) {
            try (FileInputStream fis = new FileInputStream(bootPropertiesFile);
                 BufferedInputStream bis = new BufferedInputStream(fis)) {
                bootProperties.load(bis);
            }

            // Verbose logging is read only from the user's file; when no file exists it stays
            // false.
            verbose = "true".equalsIgnoreCase(getProperty(VERBOSE_INSTALLER));
            if (verbose) {
                System.out.println("Boot properties read from " + bootPropertiesFile.getPath());
            }
        }

        if ("true".equalsIgnoreCase(getProperty(SHOW_CLASSPATH))) {
            StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
            System.out.println("java.class.path =");
            while (st.hasMoreElements()) {
                System.out.println("\t" + st.nextElement());
            }
        }
    }

    // Shows the modal setup dialog and copies back a chosen cache directory; a null choice leaves
    // the properties unchanged so init sees no directory.
    protected void setBootProperties() {
        if (verbose) {
            System.out.println("Setting boot properties.");
        }
        SetupDialog dialog = new SetupDialog(getParentFrame(), true);
        dialog.localize(getLocale());
        dialog.setPropertiesLocation(bootPropertiesFile);

        dialog.pack();
        dialog.setSize(dialog.getPreferredSize());
        setVisible(dialog, true);
        dialog.dispose();

        String cacheDir = dialog.cacheDir;
        if (cacheDir != null) {
            bootProperties.put(CACHE_DIR, cacheDir);
        }
    }

    // Creates the home directory path if needed and writes all boot properties, defaults included,
    // through the line-ending filter.
    protected void saveBootProperties() throws IOException {
        if (verbose) {
            System.out.println("Saving boot properties to " + bootPropertiesFile.getPath());
        }
        File dir = new File(bootPropertiesFile.getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(bootPropertiesFile);
             OutputStream out = new PropertiesOutputStream(fos)) {
            bootProperties.save(out, BOOT_PROPERTIES);
        }
    }

    // Copies each setProperty entry into the Java system properties without its prefix, then runs
    // the locale or HTTP reset once if any copied key called for it.
    protected void setSystemProperties() {
        boolean localeReset = false;
        boolean httpReset = false;
        Properties props = System.getProperties();
        Enumeration propertyNames = bootProperties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            if (key.startsWith(SET_PROPERTY)) {
                String value = getProperty(key);
                key = key.substring(SET_PROPERTY.length());
                if (verbose) {
                    System.out.println("Setting Java system property " + key + " = " + value);
                }
                props.put(key, value);
                // Changing the language or region system property alone does not change the
                // default Locale, so resetLocale is run after all keys are copied.
                if (key.equals("user.language") || key.equals("user.region")) {
                    localeReset = true;
                }
                else if (key.startsWith("http.") || key.equals("proxyHost")) {
                    httpReset = true;
                }
            }
        }
        if (localeReset) {
            resetLocale();
        }
        if (httpReset) {
            resetHttp();
        }
    }

    // Builds the default Locale from the language and region properties, using EN and an empty
    // region when they are unset.
    protected void resetLocale() {
        if (verbose) {
            System.out.println("Resetting default locale");
        }
        String language = System.getProperty("user.language", "EN");
        String region = System.getProperty("user.region", "");
        Locale.setDefault(new Locale(language, region));
    }

    protected void resetHttp() {
    }

    // Publishes the HTTPS and failover settings as system properties, loads the named class by
    // reflection and installs an instance only when no RMI socket factory was set before; all
    // failures are printed and otherwise ignored.
    protected void setRMISocketFactory(String classname) {
        try {
            // When a factory is already installed the class is still loaded and instantiated, but
            // the existing factory is kept.
            boolean override = RMISocketFactory.getSocketFactory() != null;
            if (verbose && !override) {
                System.out.println("Setting RMI socket factory to " + classname);
            }
            // These system properties are set before the factory class is loaded and instantiated.
            if ("https".equals(codebase.getProtocol())) {
                System.getProperties().put("wt.boot.enableHttps", "true");
            }
            String timeout = getProperty(RMI_FAILOVER_TIMEOUT);
            if (timeout != null) {
                System.getProperties().put("wt.boot.failoverTimeout", timeout);
            }
            Class cl = Class.forName(classname);
            RMISocketFactory socketFactory = (RMISocketFactory) cl.newInstance();
            if (!override) {
                RMISocketFactory.setSocketFactory(socketFactory);
            }
        }
        catch (LinkageError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads the sidecar file named after the jar plus .properties; with no sidecar the jar
    // defaults to being inflated after download.
    protected void getJarProperties() throws IOException {
        jarProperties = new Properties();
        jarPropertiesFile = new File(jarFile.getPath() + ".properties");
        if (jarPropertiesFile.exists()) {
            if (verbose) {
                System.out.println("Reading properties from " + jarPropertiesFile.getPath());
            }
            try (FileInputStream fis = new FileInputStream(jarPropertiesFile);
                 BufferedInputStream bis = new BufferedInputStream(fis)) {
                jarProperties.load(bis);
            }
        }
        else {
            jarProperties.put(INFLATE, "true");
        }
    }

    // Writes to a .tmp file first and renames it over the sidecar, deleting the partial file if
    // writing fails.
    protected void saveJarProperties() throws IOException {
        if (verbose) {
            System.out.println("Saving properties to " + jarPropertiesFile.getPath());
        }
        File tmp = new File(jarPropertiesFile.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp);
             OutputStream out = new PropertiesOutputStream(fos)) {
            jarProperties.save(out, jarFileName);
        }
        catch (Throwable t) {
            tmp.delete();
            throw t;
        }
        tmp.renameTo(jarPropertiesFile);
    }

    // Makes a conditional request for the jar and returns a stream only when the server copy is
    // newer and the download is accepted; otherwise it returns null and leaves useCache saying
    // whether the existing copy may be used. It also records the server's time and size in the
    // in-memory jar properties.
    protected InputStream getLatest(long lastModified) throws IOException {
        sourceUrl = new URL(codebase, jarFileName);
        if (verbose) {
            System.out.println("Checking for new " + sourceUrl.toExternalForm());
        }
        URLConnection conn = getURLConnection(lastModified);

        long newLastModified = 0;
        try {
            // At most two connects: if the first reply is HTTP but not a jar, a form-based login
            // is tried once and, on success, the request is repeated on a fresh connection.
            for (int i = 0; i < 2; i++) {
                conn.connect();
                httpUrlConnection =
                conn instanceof HttpURLConnection ? (HttpURLConnection) conn : null;
                // Non-HTTP connections, such as file URLs, have no content type to check and are
                // accepted as they are.
                if (httpUrlConnection == null) {
                    break;
                }
                String contentType = httpUrlConnection.getContentType();
                if ("application/java-archive".equals(contentType)) {
                    break;
                }
                if (verbose) {
                    System.out.println(
                    "Unexpected/incorrect response content type: " + contentType +
                    "; possibly a form-based login challenge");
                }
                if (i != 0) {
                    break;
                }
                if (forceFormBasedLogin(codebase)) {
                    if (verbose) {
                        System.out.println("Form-based login succeeded; re-attempting original request...");
                    }
                    httpUrlConnection.disconnect();
                    httpUrlConnection = null;
                    conn = getURLConnection(lastModified);
                    continue;
                }
                if (verbose) {
                    System.out.println("Attempt to force form-based login failed.");
                }
                break;
            }

            // A 304 reply usually carries no Last-Modified date, so a zero here goes through the
            // header and status checks that follow.
            newLastModified = conn.getLastModified();
            if (newLastModified == 0) {
                try {
                    // try getting last-modified from response header
                    String lastModifiedHeader = conn.getHeaderField("Last-modified");
                    if (lastModifiedHeader != null) {
                        newLastModified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                        .parse(lastModifiedHeader + ".").getTime();
                    }
                    else {
                        int responseCode =
                        httpUrlConnection != null ? httpUrlConnection.getResponseCode() : -1;
                        // Not modified means the cached copy is current, so its own time is kept;
                        // with cached time 1000 the result is 1000, not newer, so no stream is
                        // returned and the cached jar is opened.
                        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            newLastModified = lastModified;
                        }
                        else {
                            // Field 0 is the HTTP status line; when it is missing the status is
                            // rebuilt from the code and message.
                            String resp = conn.getHeaderField(0);
                            if (resp == null && httpUrlConnection != null) {
                                // must have tried to get a response code (see above)
                                if (responseCode >= 0) {
                                    resp = String.valueOf(responseCode);
                                    String responseMessage =
                                    httpUrlConnection.getResponseMessage();
                                    if (responseMessage != null) {
                                        resp += " " + responseMessage;
                                    }
                                }
                                else {
                                    if (verbose) {
                                        System.out.println("Invalid HTTP response");
                                    }
                                }
                            }
                            if (resp == null) {
                                if (verbose) {
                                    System.out.println("No last-modified, exception, or response code, assuming 304");
                                }
                                newLastModified = lastModified;
                            }
                            else {
                                // Any status text containing 304 is treated as not modified.
                                if (resp.indexOf("304") != -1) {
                                    newLastModified = lastModified;
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With no date the server copy cannot be compared, so the cache is not used and the
            // status line and a localized not-found message go to standard error.
            if (newLastModified == 0) {
                useCache = false;
                String statusMessage = conn.getHeaderField(0);
                if (statusMessage != null) {
                    // Show the HTTP status code and reason phrase.
                    System.err.println(statusMessage);
                }
                localize(getLocale());
                Object[] args = {
                        sourceUrl.toExternalForm()
                };
                System.err.println(getMessage(NOT_FOUND_OR_MISSING_DATE, args));
            }
        }
        catch (IOException ioe) {
            // Any I/O failure during connect or header reads marks the jar unavailable and
            // disables the cache for this call.
            useCache = false;
            System.err.println(ioe.toString());
            localize(getLocale());
            Object[] args = {
                    sourceUrl.toExternalForm()
            };
            System.err.println(getMessage(NOT_AVAILABLE, args));
        }
        InputStream in = null;
        if (useCache) {
            // Recorded even when nothing is downloaded, but only written to disk by getJar after a
            // download.
            jarProperties.put(LAST_MODIFIED, Long.toString(newLastModified));
            // The content length is -1 when the server sends none, and that value is stored as the
            // size.
            jarProperties.put(SIZE, Integer.toString(conn.getContentLength()));
            if (newLastModified > lastModified) {
                // With autoDownload the inflate choice comes from autoInflate and no dialog is
                // shown.
                boolean autoDownload = "true".equalsIgnoreCase(getProperty(AUTO_DOWNLOAD));
                if (autoDownload) {
                    boolean inflate = "true".equalsIgnoreCase(getProperty(AUTO_INFLATE));
                    jarProperties.put(INFLATE, inflate ? "true" : "false");
                }
                // Without autoDownload and without interaction a newer jar cannot be fetched, and
                // the stale cached copy is not used either.
                if (autoDownload || allowUserInteraction) {
                    if (autoDownload || confirmDownload()) {
                        in = conn.getInputStream();
                    }
                }
                else {
                    useCache = false;
                }
            }
        }
        return in;
    }

    // Opens a connection on sourceUrl that bypasses URL caches and carries If-Modified-Since both
    // through the API and as an explicit GMT header; with time 0 the header holds the epoch date.
    private URLConnection getURLConnection(long lastModified) throws IOException {
        URLConnection conn = sourceUrl.openConnection();
        conn.setIfModifiedSince(lastModified);
        conn.setAllowUserInteraction(allowUserInteraction);
        conn.setUseCaches(false);

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        conn.setRequestProperty("If-Modified-Since", dateFormat.format(new Date(lastModified)));

        return conn;
    }

    /**
     * Attempt (reflectively) to force form-based login.
     */
    private boolean forceFormBasedLogin(URL codebase) {
        // Calls a static login(URL) method on a class looked up by name and returns its boolean
        // result; any throwable, including a missing class, gives false, and it is printed only in
        // verbose mode.
        if (verbose) {
            System.out.println("Attempting to perform form-based login for: " + codebase);
        }
        try {
            // Reflectively calls the static login(URL) method of com.lorlevik.fba.FormBasedLogin
            Class formBasedLoginClass = Class.forName("com.lorlevik.fba.FormBasedLogin");
            java.lang.reflect.Method loginMethod =
            formBasedLoginClass.getMethod("login", new Class[] {URL.class});
            return ((Boolean) loginMethod.invoke(null, new Object[] {codebase})).booleanValue();
        }
        catch (Throwable t) {
            t = WTRMIMasterSocketFactory.unwrapAndRethrowVirtualMachineErrors(t);
            if (verbose) {
                t.printStackTrace(System.out);
            }
            return false;
        }
    }

    // Shows the modal download dialog and maps its choice: inflate or plain download return true
    // and set the inflate flag, keeping the old file returns false, and cancelling also clears
    // useCache so nothing is opened.
    private boolean confirmDownload() {
        if (verbose) {
            System.out.println("Confirming download.");
        }
        DownloadDialog dialog = new DownloadDialog(getParentFrame(), true);
        dialog.localize(getLocale());

        dialog.setRemoteFile(sourceUrl);
        // These values were stored just before by getLatest, so the dialog shows the server's date
        // and size.
        dialog.setRemoteModified(Long.parseLong(jarProperties.getProperty(LAST_MODIFIED, "0")));
        dialog.setSize(Long.parseLong(jarProperties.getProperty(SIZE, "0")));
        dialog.setLocalFile(jarFile);
        dialog.setLocalModified(lastModified);

        boolean inflate = !"false".equalsIgnoreCase(jarProperties.getProperty(INFLATE));
        // Time 0 means no cached copy exists, so the keep-old option is disabled and the
        // preselected inflate choice follows the boot autoInflate setting instead of the sidecar.
        if (lastModified == 0) {
            dialog.oldFileRadioButton.setEnabled(false);
            inflate = !"false".equalsIgnoreCase(bootProperties.getProperty(AUTO_INFLATE));
        }
        if (!inflate) {
            dialog.inflateRadioButton.setState(false);
            dialog.downloadRadioButton.setState(true);
        }

        dialog.pack();
        dialog.setSize(dialog.getPreferredSize());
        setVisible(dialog, true);
        dialog.dispose();

        if (dialog.inflateRadioButton.getState()) {
            jarProperties.put(INFLATE, "true");
            return true;
        }
        else if (dialog.downloadRadioButton.getState()) {
            jarProperties.put(INFLATE, "false");
            return true;
        }
        else if (dialog.oldFileRadioButton.getState()) {
            return false;
        }
        else {
            // user canceled out
            useCache = false;
            return false;
        }
    }

    // Replaces the cached jar with the stream's bytes: open handles to the path are closed, the
    // old jar and sidecar are deleted, the download goes to a .tmp file on a worker thread and
    // only a complete download is renamed into place.
    protected void saveJarFile(InputStream in) throws IOException {
        if (verbose) {
            System.out.println("Saving " + sourceUrl.toExternalForm() + " to " + jarFile.getPath());
        }
        File dir = new File(jarFile.getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (jarFile.exists()) {
            SharedJarFile.closeSharedJarFile(jarFile, verbose);
            deleteJarFile();
        }
        // The old sidecar is removed as well, so a failed download does not leave a time that
        // would mark a missing or partial jar as current.
        if (jarPropertiesFile.exists()) {
            deleteJarPropertiesFile();
        }

        File tmp = new File(jarFile.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp);
             OutputStream out = new BufferedOutputStream(fos, 8192)) {
            DownloadProgressDialog progress = null;
            if (allowUserInteraction) {
                progress = new DownloadProgressDialog(getParentFrame(), true);
                progress.localize(getLocale());
                progress.setSize(Long.parseLong(jarProperties.getProperty(SIZE, "0")));

                progress.pack();
                progress.setSize(progress.getPreferredSize());
            }

            // The copy runs on its own thread so this thread can block in the modal progress
            // dialog; the thread disposes the dialog when done, which lets setVisible return.
            DownloadThread thread = new DownloadThread(in, out, progress);
            thread.start();

            if (allowUserInteraction) {
                setVisible(progress, true);
            }
            try {
                // Without interaction there is no dialog, so the join is the only wait.
                thread.join();
            }
            catch (InterruptedException ie) {
            }
            // A cancel from the dialog becomes InterruptedIOException, and any copy error becomes
            // an IOException with its text; both delete the .tmp file below.
            if (thread.cancelled) {
                throw new InterruptedIOException();
            }
            if (thread.thrown != null) {
                throw new IOException(thread.thrown.toString());
            }
        }
        catch (Throwable t) {
            tmp.delete();
            throw t;
        }
        tmp.renameTo(jarFile);
    }

    // Copies the download stream to the file in 8192-byte chunks, reporting each chunk to the
    // progress dialog and stopping when the dialog reports a cancel.
    static class DownloadThread extends Thread {
        InputStream inputStream;
        OutputStream outputStream;
        DownloadProgressDialog progressDialog;
        Throwable thrown;
        boolean cancelled = false;

        DownloadThread(InputStream inputStream, OutputStream outputStream,
                DownloadProgressDialog dialog) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.progressDialog = dialog;
        }

        public void run() {
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Stops on end of stream; the cancel flag is checked after each chunk, so up to
                // one more chunk is written after the user cancels.
                while ((n = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, n);
                    if (progressDialog != null) {
                        progressDialog.received(n);
                    }
                    Thread.yield();

                    if (progressDialog != null && progressDialog.cancelled) {
                        cancelled = true;
                        break;
                    }
                }
            }
            catch (Throwable t) {
                // Stored for the waiting thread, which turns it into an IOException after join.
                thrown = t;
            }
            finally {
                // Disposing the dialog on every exit is required: otherwise the modal setVisible
                // in saveJarFile never returns.
                if (progressDialog != null) {
                    disposeForGood(progressDialog);
                }
            }
        }

        private static void disposeForGood(final DownloadProgressDialog dialog) {
            runInEventThreadAndWaitForCompletion(
                    new Runnable() {
                        public void run() {
                            dialog.disposeForGood();
                        }
                    });
        }
    }

    // Rewrites the cached jar with every entry uncompressed (STORED) into a .tmp2 file on a worker
    // thread, then replaces the jar with it; .tmp2 keeps it apart from the .tmp name used for
    // downloads.
    protected void inflate() throws IOException {
        if (verbose) {
            System.out.println("Inflating " + jarFile.getPath());
        }
        File tmp = new File(jarFile.getPath() + ".tmp2");
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            try (FileOutputStream fos = new FileOutputStream(tmp);
                 OutputStream fout = new BufferedOutputStream(fos, 8192);
                 ZipOutputStream zout = new ZipOutputStream(fout)) {
                // STORED entries need their size and CRC before putNextEntry, which is why the
                // worker copies both from each source entry.
                zout.setMethod(ZipOutputStream.STORED);

                int totalEntries = 0;
                // Entries are counted in a first pass so the progress dialog knows the total
                // before copying starts.
                for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
                    totalEntries++;
                    e.nextElement();
                }

                InflateProgressDialog progress = null;
                if (allowUserInteraction) {
                    progress = new InflateProgressDialog(getParentFrame(), true);
                    progress.localize(getLocale());
                    progress.setTotalEntries(totalEntries);

                    progress.pack();
                    progress.setSize(progress.getPreferredSize());
                }

                InflateThread thread = new InflateThread(zipFile, zout, progress);
                thread.start();

                if (allowUserInteraction) {
                    setVisible(progress, true);
                }
                try {
                    thread.join();
                }
                catch (InterruptedException ie) {
                }
                if (thread.cancelled) {
                    throw new InterruptedIOException();
                }
                if (thread.thrown != null) {
                    throw new IOException(thread.thrown.toString());
                }
            }
            catch (Throwable t) {
                tmp.delete();
                throw t;
            }
            // close before we delete and rename
        }
        // Runs only after the zip handle is closed by the try-with-resources, since the jar cannot
        // be deleted while it is open.
        deleteJarFile();
        tmp.renameTo(jarFile);
    }

    // Copies each entry's uncompressed bytes into the stored output, carrying over name, size,
    // CRC, time, comment and extra data.
    static class InflateThread extends Thread {
        ZipFile zipFile;
        ZipOutputStream zipOutputStream;
        InflateProgressDialog progressDialog;
        Throwable thrown;
        boolean cancelled = false;

        InflateThread(ZipFile zipFile, ZipOutputStream zipOutputStream,
                InflateProgressDialog dialog) {
            this.zipFile = zipFile;
            this.zipOutputStream = zipOutputStream;
            this.progressDialog = dialog;
        }

        public void run() {
            try {
                byte[] buffer = new byte[4096];
                int totalEntries = 0;
                for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    long len = entry.getSize();
                    ZipEntry outputEntry = new ZipEntry(entry.getName());
                    outputEntry.setSize(len);
                    outputEntry.setCrc(entry.getCrc());
                    outputEntry.setTime(entry.getTime());
                    outputEntry.setComment(entry.getComment());
                    outputEntry.setExtra(entry.getExtra());
                    zipOutputStream.putNextEntry(outputEntry);

                    try (InputStream in = zipFile.getInputStream(entry)) {
                        // Reads exactly the entry's uncompressed size, counting down by each
                        // read's length.
                        while (len > 0) {
                            int n = in.read(buffer, 0, buffer.length);
                            zipOutputStream.write(buffer, 0, n);
                            len -= n;
                        }
                    }
                    zipOutputStream.closeEntry();

                    // Progress and cancel are checked only every 100 entries; with 250 entries the
                    // dialog shows 100 and 200, and a cancel is noticed only at those points.
                    if (++totalEntries % 100 == 0) {
                        if (progressDialog != null) {
                            progressDialog.setInflatedEntries(totalEntries);
                        }
                        Thread.yield();
                        if (progressDialog != null && progressDialog.cancelled) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            }
            catch (Throwable t) {
                thrown = t;
            }
            finally {
                if (progressDialog != null) {
                    closeWindow(progressDialog);
                }
            }
        }

        /**
         * Hides the progress window on the event thread so the modal setVisible call in inflate
         * can return.
         */
        private static void closeWindow(final Window window) {
            runInEventThreadAndWaitForCompletion(
                    new Runnable() {
                        public void run() {
                            /*
                            If window is not yet visible, and if setVisible(false)
                            is called, then window can never be closed. So wait
                            until window is actually open/visible. But can't do
                            this synchronously or will be waiting forever, and can't
                            simply check for opened status in case window has already
                            been open (i.e., the window's add/removeWindowListener
                            methods are ignored). So if not visible, add a listener
                            that will close window when the window is opened.
                             */
                            if (window.isVisible()) {
                                window.setVisible(false);
                            }
                            else {
                                window.addWindowListener(
                                new WindowAdapter() {
                                    public void windowOpened(WindowEvent event) {
                                        window.setVisible(false);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    // Shows or hides a component on the event thread and waits; for a modal dialog, showing blocks
    // until the dialog is hidden or disposed.
    static void setVisible(final Component component, final boolean visible) {
        JarInstaller.runInEventThreadAndWaitForCompletion(
        new Runnable() {
            public void run() {
                component.setVisible(visible);
            }
        });
    }

    // Runs the task directly when already on the event thread, since invokeAndWait cannot be
    // called from there. Errors and runtime exceptions from the task are rethrown unchanged and
    // checked ones are wrapped; an interrupt is printed and the call returns with the task
    // possibly unfinished.
    static void runInEventThreadAndWaitForCompletion(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        }
        else {
            try {
                EventQueue.invokeAndWait(runnable);
            }
            catch (InvocationTargetException ite) {
                Throwable thrown = ite.getCause();
                if (thrown instanceof Error) {
                    throw (Error) thrown;
                }
                else if (thrown instanceof RuntimeException) {
                    throw (RuntimeException) thrown;
                }
                throw new RuntimeException(thrown);
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    // Makes the jar path free or throws: a delete refused by a security check falls back to
    // renaming the file to .tmp, or .tmp2 when .tmp exists, and any file still there raises
    // IOException.
    protected void deleteJarFile() throws IOException {
        try {
            jarFile.delete();
        }
        catch (SecurityException se) {
            File tmp = new File(jarFile.getPath() + ".tmp");
            if (tmp.exists()) {
                tmp = new File(jarFile.getPath() + ".tmp2");
            }
            jarFile.renameTo(tmp);
        }
        if (jarFile.exists()) {
            throw new IOException("Unable to delete " + jarFile.getPath());
        }
    }

    // Same rule as deleteJarFile for the sidecar, with .tmp as the only rename target.
    protected void deleteJarPropertiesFile() throws IOException {
        try {
            jarPropertiesFile.delete();
        }
        catch (SecurityException se) {
            jarPropertiesFile.renameTo(new File(jarPropertiesFile.getPath() + ".tmp"));
        }
        if (jarPropertiesFile.exists()) {
            throw new IOException("Unable to delete " + jarPropertiesFile.getPath());
        }
    }

    // Keys the shared handle on the stored time, so a jar replaced under the same path gets a new
    // handle while one opened earlier stays open.
    protected void openJarFile() throws IOException {
        jar = SharedJarFile.getSharedJarFile(jarFile, lastModified, verbose);
    }

    // Starts from the classpath package properties and overlays remote ones except version,
    // cacheDir and captureFile; setProperty keys are copied only for the listed prefixes, so
    // setProperty.wt.x is taken and setProperty.user.language is not.
    protected Properties getDefaultProperties() throws IOException {
        getRemotePackageProperties();
        Properties defaultProps = getLocalPackageProperties();

        Enumeration propertyNames = remoteBootProperties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            if (!key.equals(VERSION) && !key.equals(CACHE_DIR) && !key.equals(CAPTURE_FILE)) {
                if (!key.startsWith(SET_PROPERTY) || key.startsWith(SET_PROPERTY + "HTTPClient.")
                    || key.startsWith(SET_PROPERTY + "wt.") || key.startsWith(SET_PROPERTY + "com.lorlevik.")) {
                    defaultProps.put(key, remoteBootProperties.getProperty(key));
                }
            }
        }

        return defaultProps;
    }

    // Fetches boot.properties under the codebase path once, so codebase path /app/ gives
    // /app/wt/boot/boot.properties. The empty Properties object is assigned before connecting, so
    // if the fetch throws, later calls return it empty without trying again.
    protected Properties getRemotePackageProperties() throws IOException {
        if (remoteBootProperties == null) {
            String packagePath = codebase.getFile();
            if (packagePath.endsWith("/")) {
                packagePath = packagePath.substring(0, packagePath.length() - 1);
            }
            packagePath += PACKAGE_PROPERTIES;
            URL packagePropertiesUrl = new URL(codebase, packagePath);

            remoteBootProperties = new Properties();
            if (verbose) {
                System.out.println("Getting remote package properties from " + packagePropertiesUrl.toExternalForm());
            }

            URLConnection conn = packagePropertiesUrl.openConnection();
            try {
                conn.setAllowUserInteraction(allowUserInteraction);
                // Unlike the jar request, this fetch may be answered from URL caches.
                conn.setUseCaches(true);

                conn.connect();
                try (InputStream in = conn.getInputStream()) {
                    if (in != null) {
                        try (BufferedInputStream bis = new BufferedInputStream(in)) {
                            remoteBootProperties.load(bis);
                        }
                    }
                }
            }
            finally {
                // must disconnect http connections after reading response
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).disconnect();
                }
            }
        }
        return remoteBootProperties;
    }

    // Reads the package properties bundled on the classpath; a missing resource gives an empty
    // set.
    protected Properties getLocalPackageProperties() throws IOException {
        Properties packageProperties = new Properties();
        try (InputStream in = getClass().getResourceAsStream(PACKAGE_PROPERTIES)) {
            if (in != null) {
                try (BufferedInputStream bis = new BufferedInputStream(in)) {
                    packageProperties.load(bis);
                }
            }
        }
        return packageProperties;
    }

    // Shows the modal new-version dialog with both versions and the optional download link, and
    // returns whether the user chose to continue; false makes init fail.
    protected boolean announceNewVersion(int remoteVersion, int localVersion, URL downloadUrl) {
        NewVersionDialog dialog = new NewVersionDialog(getParentFrame(), true);
        dialog.localize(getLocale());
        dialog.setAppletContext(appletContext);
        dialog.setRemoteVersion(remoteVersion);
        dialog.setLocalVersion(localVersion);
        dialog.setDownloadUrl(downloadUrl);

        dialog.pack();
        dialog.setSize(dialog.getPreferredSize());
        setVisible(dialog, true);
        dialog.dispose();

        return dialog.okToContinue;
    }

    // Replaces the two English console messages with the bundle's strings for the locale; if the
    // bundle or a key is missing, the stack trace is printed and the English text stays, and the
    // flag stops any retry until setLocale.
    private void localize(Locale locale) {
        if (localized) {
            return;
        }
        localized = true;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE, locale);
            NOT_FOUND_OR_MISSING_DATE = bundle.getString("58");
            NOT_AVAILABLE = bundle.getString("59");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Fills {0} with the first argument, so a url U gives U not available; a malformed localized
    // pattern is returned as it stands.
    private String getMessage(String pattern, Object[] args) {
        try {
            return MessageFormat.format(pattern, args);
        }
        catch (Exception e) {
            return pattern;
        }
    }
}
