/*
 * Tests build jar bytes from source strings with compile and jar, then put them in a Codebase
 * served over HTTP on loopback. They boot from it either in a child JVM through java or boot, or
 * in this JVM on an executor through install, with a temporary user home whose properties point at
 * the codebase. Codebase logs every request and can demand Basic auth on jars, set a cookie or
 * stall jar downloads, so tests can check caching, conditional requests and interrupted downloads.
 * The AWT helpers let a test wait for a dialog, find its components and press its buttons from the
 * test thread.
 */
package wt.boot;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A codebase served on localhost, jars built from source, child boots and dialog driving. */
public final class TestSupport {

    private TestSupport() {}

    /** Serves files with Last-Modified, answers If-Modified-Since with 304, jars as application/java-archive. */
    static final class Codebase implements AutoCloseable {
        final HttpServer server;
        /**
         * files and modified share the same keys, paths without a leading slash; put updates both.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, Long> modified = new ConcurrentHashMap<>();
        /** "GET /path status", then " cookie=..." when the request had a Cookie header. */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        /** "user:password" that the jars need, or null. */
        volatile String basicAuth;
        /**
         * When non-null, sent as Set-Cookie on every response, whatever its status.
         */
        volatile String setCookie;
        /** When set, a jar's response stops after its first 1 KB until this is counted down. */
        volatile CountDownLatch hold;

        Codebase() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::handle);
            // A cached pool, so a jar response stalled on hold does not block other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            // Every codebase starts with a boot.properties of version 0.
            put("wt/boot/boot.properties", "version=0\n");
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        void put(String path, String text) {
            // Text files are dated one minute in the past.
            put(path, text.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() - 60000);
        }

        void put(String path, byte[] content, long lastModified) {
            files.put(path, content);
            // Truncated to whole seconds, as HTTP dates carry none, so a date sent back in
            // If-Modified-Since compares equal; for example 1234567 ms becomes 1234000.
            modified.put(path, lastModified / 1000 * 1000);
        }

        long count(String prefix) {
            // Copies the log first; streaming the synchronized list directly would need its lock
            // while handlers append.
            return new ArrayList<>(log).stream().filter(l -> l.startsWith(prefix)).count();
        }

        private void handle(HttpExchange exchange) throws IOException {
            // The leading slash is dropped to match the keys of files.
            String path = exchange.getRequestURI().getPath().substring(1);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            }
            byte[] content = files.get(path);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            int status = 200;
            // Auth applies only to jars and is checked before existence: a missing or wrong
            // Authorization header gets 401 with a challenge, even for a jar that is not there.
            if (basicAuth != null && path.endsWith(".jar") && !("Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes())).equals(auth)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"codebase\"");
                status = 401;
            } else if (content == null) {
                status = 404;
            } else {
                // SimpleDateFormat is not thread-safe, so each request makes its own.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                exchange.getResponseHeaders().add("Last-Modified", format.format(new Date(modified.get(path))));
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".jar") ? "application/java-archive" : "text/plain");
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                try {
                    // 304 when the client's date is at or after the file's time; an unparsable
                    // date gets the full file.
                    if (since != null && format.parse(since).getTime() >= modified.get(path)) {
                        status = 304;
                    }
                } catch (java.text.ParseException e) {
                    // sent in full
                }
            }
            // For example, "GET /app.jar 200 cookie=a=b".
            log.add(exchange.getRequestMethod() + " /" + path + " " + status + (cookie != null ? " cookie=" + cookie : ""));
            if (status != 200) {
                // Length -1 sends the 304, 401 or 404 with no body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sent in 1 KB chunks, each flushed, so the client has the first chunk before hold
                // stalls the rest; a 2500-byte jar goes out as 1024, 1024 and 452 bytes.
                for (int i = 0; i < content.length; i += 1024) {
                    out.write(content, i, Math.min(1024, content.length - i));
                    out.flush();
                    // Read into a local once per chunk, because another thread may set or clear
                    // the field.
                    CountDownLatch hold = this.hold;
                    if (hold != null && i == 0 && path.endsWith(".jar")) {
                        hold.await();
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        }

        /**
         * Releases a held download before stopping, so no handler is left waiting on the latch.
         */
        public void close() {
            if (hold != null) {
                hold.countDown();
            }
            server.stop(0);
        }
    }

    /** Compiles the sources ("package p; ..." each) and returns the class files by entry name. */
    static Map<String, byte[]> compile(String... sources) throws IOException {
        Path dir = Files.createTempDirectory("src");
        List<String> args = new ArrayList<>(List.of("-d", dir.toString()));
        for (String source : sources) {
            // The package comes from the leading package declaration, and the name from the first
            // public class or interface; javac needs the file named after that type.
            String pkg = source.replaceAll("(?s)^package ([\\w.]+);.*", "$1");
            String name = source.replaceAll("(?s).*?public (?:final )?(?:class|interface) (\\w+).*", "$1");
            Path file = dir.resolve(pkg.replace('.', '/') + "/" + name + ".java");
            Files.createDirectories(file.getParent());
            Files.write(file, source.getBytes(StandardCharsets.UTF_8));
            args.add(file.toString());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Null streams make javac report to the standard streams; a nonzero result means errors.
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IOException("compile failed");
        }
        // A TreeMap keeps entries in name order, so jars list their classes in a stable order.
        Map<String, byte[]> classes = new TreeMap<>();
        try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (p.toString().endsWith(".class")) {
                    // Keys are '/'-separated paths relative to the output directory, such as
                    // p/A.class, the form jar entry names use.
                    classes.put(dir.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
                }
            }
        }
        return classes;
    }

    /** A jar of the entries whose names start with one of the prefixes, with a manifest Class-Path. */
    static byte[] jar(String classPath, Map<String, byte[]> entries, String... prefixes) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null) {
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                // The break adds an entry once even when several prefixes match it.
                for (String prefix : prefixes) {
                    if (e.getKey().startsWith(prefix)) {
                        out.putNextEntry(new JarEntry(e.getKey()));
                        out.write(e.getValue());
                        break;
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A user home whose .wtboot.properties holds the lines given. */
    static File home(String... properties) throws IOException {
        File home = Files.createTempDirectory("home").toFile();
        // @HOME@ in the lines becomes the home path with forward slashes, so properties can name
        // files inside it; C:\t\home1 becomes C:/t/home1.
        Files.write(new File(home, JarInstaller.BOOT_PROPERTIES).toPath(),
                String.join("\n", properties).replace("@HOME@", home.getPath().replace('\\', '/')).getBytes());
        return home;
    }

    /** The outcome of a child process. */
    public static final class Run {
        public int exit;
        public String out;
        public String err;

        public String toString() {
            return "exit " + exit + "\n--- out\n" + out + "--- err\n" + err;
        }
    }

    /** Runs a class of this build in a child java, with the JVM options before the class name. */
    public static Run java(File home, Map<String, String> env, List<String> options, String mainClass, String... args)
            throws Exception {
        // Uses this JVM's java and class path, with user.home set to the given home; allowing the
        // security manager lets child code install one.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-Djava.security.manager=allow", "-cp", System.getProperty("java.class.path")));
        command.addAll(options);
        command.add(mainClass);
        command.addAll(List.of(args));
        // Output goes to files rather than pipes, so a child that writes a lot cannot block on a
        // full pipe while waitFor waits.
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(err);
        builder.environment().putAll(env);
        Process process = builder.start();
        // Waits up to 60 seconds, then kills the child.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        Run run = new Run();
        run.exit = process.exitValue();
        run.out = new String(Files.readAllBytes(out.toPath()));
        run.err = new String(Files.readAllBytes(err.toPath()));
        return run;
    }

    /** Runs BootstrapMain in a child java, as its users do. */
    static Run boot(File home, String... args) throws Exception {
        // No extra environment and no JVM options.
        return java(home, Map.of(), List.of(), "wt.boot.BootstrapMain", args);
    }

    /** Installs app.jar in-process as BootstrapMain does, on another thread; answers the cached jars. */
    static java.util.concurrent.Future<String[]> install(java.util.concurrent.ExecutorService executor,
            Codebase codebase, File home) {
        // Sets user.home for this whole JVM; it is not restored afterwards.
        System.setProperty("user.home", home.getPath());
        // Submitted to the executor, so the caller's thread stays free to drive dialogs or release
        // a Codebase hold while the install runs.
        return executor.submit(() -> {
            JarClassLoaderFactory factory = JarClassLoaderFactory.getFactory("app.jar", new java.net.URL(codebase.url()));
            String[] names = ((JarClassLoader) factory.getLoader()).getJarFileNames();
            // The jar names are read before cleanCache runs.
            factory.cleanCache();
            return names;
        });
    }

    /** Waits for a showing window of that type. */
    public static <T extends Window> T awaitWindow(Class<T> type) throws InterruptedException {
        // Polls every 50 ms, 400 times, so it fails after about 20 seconds.
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown");
    }

    /** Presses an AWT button on the event thread. */
    static void press(Button button) {
        // Queued on the event thread, so this returns before the button's listeners run.
        EventQueue.invokeLater(() -> button.dispatchEvent(
                new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
    }

    /** The components of that type inside a container, in layout order. */
    public static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first: a matching container is added before the matches inside it.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
