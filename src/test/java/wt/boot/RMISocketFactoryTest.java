/*
 * Tests the RMI master socket factory, the HTTP socket factories and the class loader SPI hook,
 * using servers bound only to loopback addresses. Each test adds what it opens to servers. stop
 * then closes all of them and clears every system property the tests set, so a factory made in one
 * test never sees another test's settings. upperCaseServer is a raw TCP peer. httpServer is a
 * small web server that serves files to GET and hands POSTs to a handler such as forward. exchange
 * sends text through a socket made by the factory under test and reads the whole reply. The SPI
 * check runs in a child JVM started through TestSupport.java.
 */
package wt.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The master socket factory's routes, the HTTP sockets and the class loader SPI; servers on loopback only. */
class RMISocketFactoryTest {

    /**
     * Everything a test started, closed in insertion order by stop; lambdas adapt servers whose
     * shutdown is not a close method.
     */
    final List<AutoCloseable> servers = new ArrayList<>();
    /** "METHOD /path?query" of each request the HTTP server answered. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @AfterEach
    void stop() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
        // Cleared whether or not the test ran to its end, so each later test starts with no
        // routing, codebase or timeout settings.
        for (String name : List.of("wt.server.codebase", "wt.boot.socketFactory", "wt.boot.socketFactory.127.0.0.4",
                "java.rmi.server.disableHttp", "sun.rmi.transport.proxy.connectTimeout", "wt.boot.failoverTimeout")) {
            System.clearProperty(name);
        }
    }

    /**
     * Each method declares RemoteException, as RMI requires of a remote interface.
     */
    public interface Echo extends Remote {
        String echo(String text) throws RemoteException;
    }

    /**
     * Reads until end of stream, so it returns only after the peer closes or shuts down its
     * output.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Answers each connection with what it was sent, upper-cased. */
    ServerSocket upperCaseServer(String address) throws IOException {
        // Port 0 picks a free port; binding to one address leaves the same port on other 127.x
        // addresses refusing connections.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(address));
        servers.add(server);
        Thread thread = new Thread(() -> {
            // Serves one connection at a time until accept throws, which happens once stop closes
            // the server socket.
            while (true) {
                try (Socket s = server.accept()) {
                    // readAll waits for end of stream, so the peer must half-close before any
                    // reply is written; forward does this.
                    byte[] request = readAll(s.getInputStream());
                    s.getOutputStream().write(new String(request, StandardCharsets.UTF_8).toUpperCase().getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** An HTTP server on loopback; files are served to GET, POSTs go to the handler. */
    String httpServer(Map<String, String> files, com.sun.net.httpserver.HttpHandler post) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Logged before dispatch, with the query, so tests can assert the exact sequence of
            // GETs and POSTs.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String file = files.get(exchange.getRequestURI().getPath());
            // POST is tested first, so a POST goes to the handler even for a path that is also in
            // files.
            if (exchange.getRequestMethod().equals("POST")) {
                post.handle(exchange);
            } else if (file != null) {
                exchange.sendResponseHeaders(200, file.length());
                exchange.getResponseBody().write(file.getBytes());
            } else {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // HttpServer has no close method, so stop(0), which does not wait for open exchanges, is
        // wrapped as an AutoCloseable.
        servers.add(() -> server.stop(0));
        // Returned without a trailing slash; callers append their own paths.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A stand-in java-rmi.cgi: forwards the POST body to localhost:forward and answers what that returned. */
    static void forward(HttpExchange exchange) throws IOException {
        // The query must be exactly forward=<port>: forward=5123 gives 5123, and any other query
        // makes parseInt throw.
        int port = Integer.parseInt(exchange.getRequestURI().getQuery().replace("forward=", ""));
        byte[] body = readAll(exchange.getRequestBody());
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write(body);
            // The half-close lets the upper-case server's readAll see end of stream and answer,
            // while its reply can still be read here.
            s.shutdownOutput();
            body = readAll(s.getInputStream());
        }
        // The URL-socket test shows the HTTP sockets accept this type and reject text/plain.
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The socket is closed after the reply has been read to end of stream. For example, hello sent
     * over the upper-case route returns HELLO.
     */
    static String exchange(Socket socket, String text) throws IOException {
        try (socket) {
            socket.getOutputStream().write(text.getBytes());
            return new String(readAll(socket.getInputStream()));
        }
    }

    @Test
    void remoteCallsGoDirectAndTheFactoryIsKeptPerHost() throws Exception {
        // setSocketFactory can be called only once per JVM and a second call throws, so this is
        // the only test that installs a global factory. The registry lookup and the remote call
        // below then connect through master.
        WTRMIMasterSocketFactory master = new WTRMIMasterSocketFactory();
        RMISocketFactory.setSocketFactory(master);
        // Only the server sockets of the registry and the exported object use this loopback
        // factory; with a null client factory, their client sockets come from master.
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        int port;
        // Binding port 0 and closing again yields a free port number, which both createRegistry
        // and the later getRegistry need.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Registry registry = LocateRegistry.createRegistry(port, null, loopback);
        // Unexported forcibly at stop, which releases the registry port.
        servers.add(() -> UnicastRemoteObject.unexportObject(registry, true));
        Echo echo = text -> "echo " + text;
        registry.bind("echo", UnicastRemoteObject.exportObject(echo, 0, null, loopback));
        servers.add(() -> UnicastRemoteObject.unexportObject(echo, true));

        Echo remote = (Echo) LocateRegistry.getRegistry("127.0.0.1", port).lookup("echo");
        assertEquals("echo hi", remote.echo("hi"));

        // known now: a configured factory that cannot be made is not consulted for this host
        System.setProperty("wt.boot.socketFactory", "no.such.Factory");
        master.createSocket("127.0.0.1", port).close();
        // Asked for port 0, so any free port will do; the test only checks that the socket is
        // bound.
        try (ServerSocket server = master.createServerSocket(0)) {
            assertTrue(server.isBound());
        }
    }

    @Test
    void fallsBackToTheHttpRoutesAndKeepsTheWinner() throws Exception {
        ServerSocket upper = upperCaseServer("127.0.0.1");
        // The wt.properties served at the codebase root names the CGI path that the codebase route
        // posts to.
        String cgi = httpServer(Map.of("/wt.properties", "wt.rmi.javarmicgi=/rmi/forward.cgi\n"),
                RMISocketFactoryTest::forward);
        System.setProperty("wt.server.codebase", cgi + "/");
        WTRMIMasterSocketFactory master = new WTRMIMasterSocketFactory();
        // 127.0.0.2 refuses; only the codebase's forwarder reaches the server on 127.0.0.1
        assertEquals("HELLO", exchange(master.createSocket("127.0.0.2", upper.getLocalPort()), "hello"));
        String post = "POST /rmi/forward.cgi?forward=" + upper.getLocalPort();
        // There are three requests: one GET of wt.properties and two POSTs to the path it named,
        // each with forward set to the server's port.
        assertEquals(List.of("GET /wt.properties", post, post), requests); // the ping, then the socket
        // The second connection to the same host adds exactly one POST, with no new GET and no
        // second POST, so the route that won the first time is reused.
        assertEquals("AGAIN", exchange(master.createSocket("127.0.0.2", upper.getLocalPort()), "again"));
        assertEquals(4, requests.size());
    }

    /**
     * Every connect fails with an IOException naming this class and the host, so the message shows
     * which configured factory master used.
     */
    public static class ConfiguredFactory extends RMISocketFactory {
        public Socket createSocket(String host, int port) throws IOException {
            throw new IOException(getClass().getSimpleName() + " " + host);
        }

        public ServerSocket createServerSocket(int port) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Same behaviour under another name, to tell the per-host property apart from the general one.
     */
    public static class PerHostFactory extends ConfiguredFactory {
    }

    @Test
    void configuredFactoriesAndFailures() throws Exception {
        System.setProperty("wt.boot.socketFactory", ConfiguredFactory.class.getName());
        // The per-host property is keyed by the address appended to the general property's name.
        System.setProperty("wt.boot.socketFactory.127.0.0.4", PerHostFactory.class.getName());
        WTRMIMasterSocketFactory master = new WTRMIMasterSocketFactory();
        assertEquals("PerHostFactory 127.0.0.4", assertThrows(IOException.class, () -> master.createSocket("127.0.0.4", 1)).getMessage());
        assertEquals("ConfiguredFactory 127.0.0.5", assertThrows(IOException.class, () -> master.createSocket("127.0.0.5", 1)).getMessage());
        // Without a configured factory, the next factories try their built-in routes.
        System.clearProperty("wt.boot.socketFactory");

        // every route refused: the first IOException
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Binding and then closing leaves a port where nothing listens, so a direct connect is
        // refused.
        closed.close();
        assertThrows(ConnectException.class, () -> new WTRMIMasterSocketFactory().createSocket("127.0.0.6", closed.getLocalPort()));

        // a server whose backlog is full leaves the connect hanging: no route answers in time
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.7"));
        servers.add(full);
        // Connects that time out after 200 ms are ignored; every socket is still kept and closed
        // at stop.
        for (int i = 0; i < 3; i++) {
            Socket s = new Socket();
            servers.add(s);
            try {
                s.connect(full.getLocalSocketAddress(), 200);
            } catch (IOException e) {
                // queue full
            }
        }
        // HTTP routes are disabled and the connect timeout is 1000 ms, so the hanging direct
        // connect decides the outcome within about a second.
        System.setProperty("java.rmi.server.disableHttp", "true");
        System.setProperty("sun.rmi.transport.proxy.connectTimeout", "1000");
        WTRMIMasterSocketFactory impatient = new WTRMIMasterSocketFactory();
        ConnectException timedOut = assertThrows(ConnectException.class, () -> impatient.createSocket("127.0.0.7", full.getLocalPort()));
        assertEquals("all connectors timed out: 127.0.0.7:" + full.getLocalPort(), timedOut.getMessage());
    }

    @Test
    void urlSocketsPostWhatIsWrittenAndReadTheResponse() throws Exception {
        // The reply is the request's Content-type plus the upper-cased body. A body of gzip gets a
        // gzip-encoded reply, a body of text gets a text/plain type, and any other body gets
        // octet-stream.
        String url = httpServer(Map.of("/app/wt.properties", "wt.rmi.javarmicgi=/x/rmi.cgi\n"), exchange -> {
            String body = new String(readAll(exchange.getRequestBody()));
            boolean gzip = body.equals("gzip");
            exchange.getResponseHeaders().add("Content-Type", body.equals("text") ? "text/plain" : "application/octet-stream");
            if (gzip) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // Length 0 makes the response chunked, since the gzip size is not known in advance.
            exchange.sendResponseHeaders(200, 0);
            // Closing the GZIP stream writes its trailer and closes the response body.
            try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                out.write((exchange.getRequestHeaders().getFirst("Content-type") + " " + body.toUpperCase()).getBytes());
            }
        });
        int port = new URL(url).getPort();
        // This factory posts straight to the given host and port. The three exchanges show that
        // the request is typed application/octet-stream, that gzip replies are decoded, and that a
        // text/plain reply is refused.
        WrappedRMIHttpToPortSocketFactory toPort = new WrappedRMIHttpToPortSocketFactory();
        assertEquals("application/octet-stream HELLO", exchange(toPort.createSocket("127.0.0.1", port), "hello"));
        assertEquals("application/octet-stream GZIP", exchange(toPort.createSocket("127.0.0.1", port), "gzip"));
        assertThrows(UnsupportedContentTypeException.class, () -> exchange(toPort.createSocket("127.0.0.1", port), "text"));
        // The CGI factory posts to /cgi-bin/java-rmi.cgi on the target host, with the port as
        // forward.
        assertEquals(new URL("http://h/cgi-bin/java-rmi.cgi?forward=7"),
                new WrappedRMIHttpToCGISocketFactory().getUrlForCreateSocket("h", 7));

        // The factory reads wt.properties from the /app codebase and resolves its
        // wt.rmi.javarmicgi path against the server root. The target host h is not part of the
        // URL; only its port is.
        System.setProperty("wt.server.codebase", url + "/app");
        assertEquals(new URL(url + "/x/rmi.cgi?forward=1099"),
                new WTRMIHttpToCodebaseSocketFactory(null, null).getUrlForCreateSocket("h", 1099));
        // Nothing is served at /other/wt.properties (404), so the default /cgi-bin/java-rmi.cgi
        // path is used on the codebase's server.
        System.setProperty("wt.server.codebase", url + "/other/");
        assertEquals(new URL(url + "/cgi-bin/java-rmi.cgi?forward=1099"),
                new WTRMIHttpToCodebaseSocketFactory(null, null).getUrlForCreateSocket("h", 1099));
        assertEquals(new URL(url + "/x/rmi.cgi?forward=1099"), // a given codebase comes first
                new WTRMIHttpToCodebaseSocketFactory(new URL(url + "/app")).getUrlForCreateSocket("h", 1099));
    }

    /** Run in a child java, where RMIClassLoader is not yet loaded. */
    public static class SpiCheck {
        public static void main(String[] args) throws Exception {
            // This must run before anything else touches RMIClassLoader, whose provider is fixed
            // when that class initialises; that is why it runs in a separate JVM.
            boolean installed = WTRMIClassLoaderSPIUtil.useWTRMIClassLoaderSPI();
            // Reading the private provider field needs the --add-opens option that the test passes
            // to the child.
            java.lang.reflect.Field provider = RMIClassLoader.class.getDeclaredField("provider");
            provider.setAccessible(true);
            // With a null codebase, the name must resolve to the very class already loaded here.
            Class<?> loaded = RMIClassLoader.loadClass((String) null, SpiCheck.class.getName());
            System.out.println(installed + " " + provider.get(null).getClass().getName() + " " + (loaded == SpiCheck.class));
        }
    }

    @Test
    void classLoaderSpiIsInstalled() throws Exception {
        // The child gets the current directory as user home, no extra environment, and the open
        // package that SpiCheck reflects into.
        TestSupport.Run run = TestSupport.java(new java.io.File("."), Map.of(),
                List.of("--add-opens", "java.rmi/java.rmi.server=ALL-UNNAMED"), SpiCheck.class.getName());
        // true, then the installed provider's class name, then true for the identical class, all
        // on one printed line.
        assertEquals("true wt.boot.WTRMIClassLoaderSpi true\n", run.out, run.toString());
    }
}
