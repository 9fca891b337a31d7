/*
 * Runs BootstrapMain in a child java, through TestSupport.boot, against a local Codebase serving
 * apps/app.jar, apps/dep.jar and extra.jar. The child's x.Main prints which loader, arguments,
 * properties, RMI factory, Authenticator, CookieHandler and security manager it got, and the tests
 * match these lines. The server log counts GETs by path and status, which shows what was
 * downloaded or answered 304. Home folders come from nonInteractiveHome so the child opens no
 * dialogs. bootApp puts the four usual boot parameters before each test's own.
 */
package wt.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.boot.TestSupport.boot;
import static wt.boot.TestSupport.home;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import wt.boot.TestSupport.Codebase;
import wt.boot.TestSupport.Run;

/** BootstrapMain run as its users run it: a child java against a codebase on localhost. */
class BootstrapMainTest {

    /**
     * Compiled once for all tests and keyed by entry path, since the jars and the .pre files share
     * one map.
     */
    static Map<String, byte[]> classes;
    Codebase codebase;

    @BeforeAll
    static void compileApp() throws Exception {
        // Dep.NAME and Extra.NAME use new String, so they are not compile-time constants and
        // x.Main must load y.Dep and z.Extra at run time to print them. x.Exit writes 5000 lines,
        // more than a pipe buffer holds, before exiting with its argument. This checks that the
        // boot command's output is read while it runs.
        classes = TestSupport.compile("""
                package x;
                public class Main {
                    public static void main(String[] args) {
                        System.out.println("loader=" + Main.class.getClassLoader().getClass().getName());
                        System.out.println("args=" + String.join(" ", args));
                        System.out.println("dep=" + y.Dep.NAME + " extra=" + z.Extra.NAME);
                        System.out.println("props=" + System.getProperty("boot.test") + " " + System.getProperty("wt.fromServer"));
                        Object rmi = java.rmi.server.RMISocketFactory.getSocketFactory();
                        System.out.println("rmi=" + (rmi == null ? null : rmi.getClass().getName()));
                        System.out.println("auth=" + java.net.Authenticator.getDefault().getClass().getName());
                        System.out.println("cookies=" + java.net.CookieHandler.getDefault().getClass().getName());
                        Object sm = System.getSecurityManager();
                        System.out.println("security=" + (sm == null ? null : sm.getClass().getName()));
                    }
                }""", """
                package x;
                public class Exit {
                    public static void main(String[] args) {
                        for (int i = 0; i < 5000; i++) System.out.println("line " + i + " of more than a pipe holds");
                        System.exit(Integer.parseInt(args[0]));
                    }
                }""",
                "package y; public class Dep { public static final String NAME = new String(\"dep\"); }",
                "package y; public class Preloaded { }",
                "package y; public class Other { }",
                "package z; public class Extra { public static final String NAME = new String(\"extra\"); }");
    }

    @BeforeEach
    void serve() throws Exception {
        codebase = new Codebase();
        // A copy, so the .pre entries added below go only into app.jar and not into dep.jar or
        // extra.jar.
        Map<String, byte[]> app = new java.util.TreeMap<>(classes);
        // x/Main.pre lists y.Preloaded, which the tests expect to be preloaded for x.Main by
        // default. other/list.pre lists y.Other, which is used only when boot_preload names it.
        app.put("x/Main.pre", "y.Preloaded\n".getBytes());
        app.put("other/list.pre", "y.Other\n".getBytes());
        // One minute in the past, so a later put dated now counts as newer than the cached copy.
        long time = System.currentTimeMillis() - 60000;
        // app.jar is built with "dep.jar" as first argument to TestSupport.jar and holds only the
        // x/ and other/ entries. y.Dep is therefore found only by way of apps/dep.jar.
        codebase.put("apps/app.jar", TestSupport.jar("dep.jar", app, "x/", "other/"), time);
        codebase.put("apps/dep.jar", TestSupport.jar(null, classes, "y/"), time);
        codebase.put("extra.jar", TestSupport.jar(null, classes, "z/"), time);
    }

    @AfterEach
    void stop() {
        codebase.close();
    }

    static File nonInteractiveHome(String... more) throws Exception {
        // Interaction off and autoDownload on keep the child from opening any dialog; cacheDir
        // puts the cache under the home, where cached() looks.
        String[] lines = { "cacheDir=@HOME@/cache", "allowUserInteraction=false", "autoDownload=true" };
        // Appends the test's lines after the three defaults; ("enabled=false") gives four lines.
        String[] all = java.util.Arrays.copyOf(lines, lines.length + more.length);
        System.arraycopy(more, 0, all, lines.length, more.length);
        return home(all);
    }

    Run bootApp(File home, String... more) throws Exception {
        // boot_archive adds extra.jar, the only jar holding z.Extra.
        String[] args = { "boot_codebase=" + codebase.url(), "boot_jar=apps/app.jar", "boot_class=x.Main",
                "boot_archive=extra.jar" };
        String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return boot(home, all);
    }

    /** A file in the cache folder of the one codebase host. */
    static File cached(File home, String name) {
        // Takes the first entry under the cache folder, so it relies on exactly one host folder
        // there; listFiles returns null if the cache folder is missing.
        return new File(new File(home, "cache").listFiles()[0], name);
    }

    @Test
    void bootsTheMainClassFromTheCachedJars() throws Exception {
        // The server sends this cookie; the log's cookie= field below shows the jar request
        // carried it back.
        codebase.setCookie = "boot=1; Path=/";
        File home = nonInteractiveHome();
        Run run = bootApp(home, "a", "b");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("loader=wt.boot.JarClassLoader"), run.toString());
        assertTrue(run.out.contains("args=a b\n"), run.toString());
        assertTrue(run.out.contains("dep=dep extra=extra"), run.toString());
        assertTrue(cached(home, "apps/app.jar").isFile() && cached(home, "apps/dep.jar").isFile()
                && cached(home, "extra.jar").isFile());
        // installed by BootstrapMain: no warning, and the downloads carry the cookie set on the first response
        assertFalse(run.err.contains("Warning"), run.toString());
        assertTrue(run.out.contains("auth=com.lorlevik.net.auth.NetAuthenticator"), run.toString());
        assertTrue(run.out.contains("cookies=com.lorlevik.http.cookies.CookieManager"), run.toString());
        assertTrue(codebase.log.contains("GET /apps/app.jar 200 cookie=boot=1"), codebase.log.toString());

        // the archives of an applet's tag, where a trailing comma leaves an empty name
        JarClassLoaderFactory factory = JarClassLoaderFactory.getFactory("apps/app.jar", new URL(codebase.url()));
        factory.setApplet(new java.applet.Applet() {
            public String getParameter(String name) {
                return Map.of("archive", "extra.jar,", "archives", "other.jar").get(name);
            }
        });
        assertArrayEquals(new String[] { "extra.jar", "other.jar" }, factory.getArchiveNames());
    }

    @Test
    void downloadsOnlyWhatIsNewerAndInflatesOnRequest() throws Exception {
        File home = nonInteractiveHome();
        Run first = bootApp(home);
        assertEquals(0, first.exit, first.toString());
        // The first download keeps the entries as served, deflated.
        assertEquals(ZipEntry.DEFLATED, method(cached(home, "apps/app.jar")));
        Run second = bootApp(home);
        assertEquals(0, second.exit, second.toString());
        // The second boot finds the server's jar unchanged: one 304 and still only one 200.
        assertEquals(1, codebase.count("GET /apps/app.jar 304"), codebase.log.toString());
        assertEquals(1, codebase.count("GET /apps/app.jar 200"), codebase.log.toString());

        // The same bytes, now dated now, make the cached copy older. The appended autoInflate line
        // makes the third download be stored with uncompressed entries.
        codebase.put("apps/app.jar", codebase.files.get("apps/app.jar"), System.currentTimeMillis());
        Files.write(new File(home, ".wtboot.properties").toPath(), "\nautoInflate=true\n".getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
        Run third = bootApp(home);
        assertEquals(0, third.exit, third.toString());
        assertEquals(2, codebase.count("GET /apps/app.jar 200"), codebase.log.toString());
        assertEquals(ZipEntry.STORED, method(cached(home, "apps/app.jar")));
    }

    static int method(File jar) throws Exception {
        try (ZipFile zip = new ZipFile(jar)) {
            return zip.getEntry("x/Main.class").getMethod();
        }
    }

    @Test
    void runsTheBootCommandWithTheCachedJars() throws Exception {
        // The java of the running JVM. The command only works if the child replaces
        // $BOOT_CLASSPATH with a classpath holding x.Exit.
        String java = System.getProperty("java.home") + "/bin/java";
        Run run = bootApp(nonInteractiveHome(), "boot_command=" + java + " -cp $BOOT_CLASSPATH x.Exit 7");
        assertEquals(7, run.exit, run.toString());
        assertTrue(run.out.contains("line 4999 "), run.toString());

        // Leaves only boot.properties on the server, so no jar can be downloaded and the boot is
        // expected to abort with exit code 255.
        codebase.files.clear();
        codebase.put("wt/boot/boot.properties", "version=0\n");
        run = bootApp(nonInteractiveHome(), "boot_command=" + java + " -cp $BOOT_CLASSPATH x.Exit 7");
        assertEquals(255, run.exit, run.toString());
        assertTrue(run.err.contains("Bootstrapping aborted."), run.toString());
    }

    @Test
    void preloadsTheListedClassesAndCapturesWhatIsDefined() throws Exception {
        // captureFile makes the child write the name of each class it defines, one per line.
        File home = nonInteractiveHome("captureFile=@HOME@/capture.txt");
        assertEquals(0, bootApp(home).exit);
        String captured = new String(Files.readAllBytes(new File(home, "capture.txt").toPath()));
        assertTrue(captured.contains("x.Main\n") && captured.contains("y.Dep\n") && captured.contains("y.Preloaded\n"),
                captured);
        // other/list.pre is not read unless boot_preload names it.
        assertFalse(captured.contains("y.Other"), captured);

        // boot_preload replaces the default x/Main.pre list instead of adding to it.
        assertEquals(0, bootApp(home, "boot_preload=other/list.pre").exit);
        captured = new String(Files.readAllBytes(new File(home, "capture.txt").toPath()));
        assertTrue(captured.contains("y.Other\n") && !captured.contains("y.Preloaded"), captured);

        Files.write(new File(home, ".wtboot.properties").toPath(), "\ncaptureFileStackTrace=true\n".getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
        assertEquals(0, bootApp(home).exit);
        captured = new String(Files.readAllBytes(new File(home, "capture.txt").toPath()));
        // With captureFileStackTrace each name is followed by a Throwable's stack trace, starting
        // at JarClassLoader.findClass. x.Main comes first.
        assertTrue(captured.startsWith("x.Main\njava.lang.Throwable: Loaded x.Main\n\tat wt.boot.JarClassLoader.findClass"),
                captured);
    }

    @Test
    void reportsMissingParametersAndFiles() throws Exception {
        File home = nonInteractiveHome("showMissingFiles=true");
        // No boot_codebase, so the child exits with 255 before any download.
        Run run = boot(home, "boot_jar=apps/app.jar", "boot_class=x.Main", "wt.context.locale=xx_YY");
        assertEquals(255, run.exit);
        assertTrue(run.err.contains("missing boot_codebase parameter"), run.toString());

        run = boot(home, "boot_codebase=" + codebase.url(), "boot_jar=apps/app.jar");
        assertEquals(255, run.exit);
        assertTrue(run.err.contains("missing boot_class parameter"), run.toString());

        // The jar does not exist. showMissingFiles adds the "Missing file:" line on stdout, and
        // x.Main then cannot be found.
        run = boot(home, "boot_codebase=" + codebase.url(), "boot_jar=apps/none.jar", "boot_class=x.Main");
        assertEquals(255, run.exit);
        assertTrue(run.err.contains(codebase.url() + "apps/none.jar not found or missing modification date."),
                run.toString());
        assertTrue(run.out.contains("Missing file: apps/none.jar"), run.toString());
        assertTrue(run.err.contains("ClassNotFoundException: x.Main"), run.toString());
    }

    @Test
    void appliesTheBootProperties() throws Exception {
        // Counted before the first boot below. That boot downloads app.jar once, so a count of one
        // more at the end shows the disabled boot fetched nothing.
        long downloads = codebase.count("GET /apps/app.jar");
        // The server's setProperty line and the user file's setProperty line are both expected to
        // reach the child.
        codebase.put("wt/boot/boot.properties", "version=0\nsetProperty.wt.fromServer=server\n");
        Run run = bootApp(nonInteractiveHome("setProperty.boot.test=user",
                "rmiSocketFactory=wt.boot.WTRMIMasterSocketFactory"));
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("props=user server"), run.toString());
        assertTrue(run.out.contains("rmi=wt.boot.WTRMIMasterSocketFactory"), run.toString());

        // With enabled=false the child runs boot_class directly, here printing the preferred
        // locales for "en".
        run = boot(nonInteractiveHome("enabled=false"), "boot_codebase=" + codebase.url(), "boot_jar=apps/app.jar",
                "boot_class=wt.httpgw.LanguagePreference", "en");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Bootstrap loader disabled by properties file."), run.toString());
        assertTrue(run.out.contains("Preferred locales:\n0:en"), run.toString());
        assertEquals(downloads + 1, codebase.count("GET /apps/app.jar"), codebase.log.toString());
    }

    @Test
    void installsTheSecurityManagerBeforeTheLoader() throws Exception {
        // The security manager named by boot_security is set, and x.Main is still loaded by
        // JarClassLoader.
        Run run = bootApp(nonInteractiveHome(), "boot_security=sun.boottest.OpenSecurityManager");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("security=sun.boottest.OpenSecurityManager"), run.toString());
        assertTrue(run.out.contains("loader=wt.boot.JarClassLoader"), run.toString());
    }

    /** Its class is outside sun., its superclass inside. */
    static class SubclassOfSunManager extends sun.boottest.OpenSecurityManager {
    }

    @Test
    void choosesTheFactoryByTheSecurityManagersPackage() throws Exception {
        URL url = new URL(codebase.url());
        // Without a security manager the default factory is chosen.
        assertEquals(JarClassLoaderFactory_default.class, JarClassLoaderFactory.getFactory("a.jar", url).getClass());
        try {
            System.setSecurityManager(new SubclassOfSunManager());
            // The manager's own class is outside sun., but its superclass is inside, and the sun12
            // factory is expected. The choice therefore goes by the class's superclasses, not only
            // its own package.
            assertEquals(JarClassLoaderFactory_sun12.class, JarClassLoaderFactory.getFactory("a.jar", url).getClass());
            System.setSecurityManager(new SecurityManager() {
                public void checkPermission(java.security.Permission perm) {
                }
            });
            // An anonymous subclass of SecurityManager has no sun. class in its chain, so the
            // default factory is chosen again.
            assertEquals(JarClassLoaderFactory_default.class, JarClassLoaderFactory.getFactory("a.jar", url).getClass());
        } finally {
            // Both managers permit every check, so setting null again is allowed.
            System.setSecurityManager(null);
        }
    }
}
