/*
 * Tunnels RMI traffic over HTTP: each socket made here is a URLSocket that turns one RMI call into
 * one POST to a URL a subclass supplies for the host and port. The URLSocket opens the POST
 * request when it is built, so bytes written to its output stream go into the request body. The
 * first read, skip, available or mark on its input stream closes that body, which sends the
 * request, and then serves the response body, unzipped when the server says gzip. A response is
 * accepted only as application/octet-stream; once it is, the connection field is cleared so a
 * later write may start a fresh POST. Ping sockets differ only in not using chunked streaming, and
 * server sockets are plain ServerSockets.
 */
package wt.boot;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.rmi.server.LogStream;
import java.rmi.server.RMISocketFactory;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.zip.GZIPInputStream;

import sun.rmi.transport.proxy.RMISocketInfo;

public abstract class WTRMIURLSocketFactory extends RMISocketFactory implements RMIHttpSocketFactory {

    public Socket createSocket(String host, int port) throws IOException {

        // The URL is asked of the subclass on every call and never cached here.
        return createSocket(host, port, getUrlForCreateSocket(host, port));
    }

    Socket createPingSocket(String host, int port) throws IOException {

        return createPingSocket(host, port, getUrlForCreateSocket(host, port));
    }

    /**
     * Get the URL to use for the <code>createSocket</code> method.
     *
     * @param host  the remote host
     * @param port  the remote port
     * @return      the URL to use
     *
     * @throws      IOException  thrown if an I/O error occurs while processing the <code>host</code> and <code>port</code>
     *                           arguments
     */
    protected abstract URL getUrlForCreateSocket(String host, int port) throws IOException;

    protected Socket createSocket(String host, int port, URL url) throws IOException {

        // Uses the log level and chunk length the factory holds at this moment; a later
        // setLogLevel call does not reach sockets already built.
        return new URLSocket(host, port, url, logLevel, postChunkLength);
    }

    protected Socket createPingSocket(String host, int port, URL url) throws IOException {

        // A chunk length of 0 leaves chunked streaming off, so HttpURLConnection buffers the whole
        // request body and sends it with a Content-Length when the request goes out.
        return new URLSocket(host, port, url, logLevel, 0);
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Creates a plain server socket on the given port.
     *
     * @param port  the port number
     * @return      a <code>ServerSocket</code> attached to a given port.
     *
     * @throws IOException  if an I/O error occurs during server socket creation
     */
    public ServerSocket createServerSocket(int port) throws IOException {

        return new ServerSocket(port);
    }

    /**
     * Compared with LogStream.VERBOSE and LogStream.BRIEF; it stays 0 until setLogLevel is called.
     */
    private int logLevel;

    /**
     * A value of 0 or below turns chunked streaming off (see openOutputStream).
     */
    private int postChunkLength = 65536; // default chunk length of 64K

    public WTRMIURLSocketFactory() {
        // Read once per factory; a value that is not an integer, such as "64K", is ignored and the
        // 65536 default stays, while "0" is accepted and disables chunking.
        String chunkLength = WTRMIMasterSocketFactory.getProperty("wt.boot.postChunkLength");

        if (chunkLength != null) {
            try {
                postChunkLength = Integer.parseInt(chunkLength);
            } catch (NumberFormatException e) {
                // ignore and use default
            }
        }
    }

    /**
     *  Socket implementation that encapsulates an HTTP POST request/response cycle such that a pair of
     *  streams backed by the request and response streams can be exported as a Socket instance. Connection-specific
     *  socket options are ignored.
     */
    static class URLSocket extends Socket implements RMISocketInfo {

        protected final String host;

        protected final int port;

        protected final URL url;

        protected URLConnection conn;

        private final int logLevel;

        private final int postChunkLength;

        protected final Input input;

        protected final Output output;

        URLSocket(String host, int port, URL url, int logLevel, int postChunkLength) throws IOException {
            // A Socket with no SocketImpl: nothing is connected at the TCP level, and every stream
            // and address method the transport uses is overridden below.
            super((SocketImpl) null);

            if (logLevel >= LogStream.VERBOSE) {
                LogStream.log("proxy").println("URLSocket.<init>: host = " + host + ", port = " + port + ", url = " + url);
            }

            this.host = host;
            this.port = port;
            this.url = url;
            this.logLevel = logLevel;
            this.postChunkLength = postChunkLength;

            // Input must exist before openOutputStream runs, because openOutputStream closes it
            // first.
            input = new Input();
            // Opening the output here starts the POST at construction, so a failed permission
            // check or an error opening the connection surfaces from the factory call rather than
            // from the first write.
            output = new Output(openOutputStream());
        }

        /**
         * false: the socket carries one call only and is not to be reused for another.
         */
        public boolean isReusable() {
            return false;
        }

        /**
         * Opens the connection to the URL as a POST request and returns its request body stream. Fails if the
         * request has already been sent.
         */
        public synchronized OutputStream openOutputStream() throws IOException {
            // client-side of a single RMI request/response cycle

            if (conn != null) {
                // conn stays non-null from here until openInputStream accepts a response, so a
                // second request body cannot be started over one whose response has not been
                // taken.
                throw new IOException("attempt to write on URLSocket after request has been sent");
            }
            // Drops any response stream left from an earlier cycle, so the next read runs
            // openInputStream for this new request.
            input.close();
            final SecurityManager sm = System.getSecurityManager();
            // The caller's permission is checked before the doPrivileged block below; where no
            // URLPermission can be built, a connect check on the URL's host and port is used
            // instead, with port -1 when the URL names none.
            if (sm != null) {
                final Permission perm = getURLPermission();
                if (perm != null) {
                    sm.checkPermission(perm);
                } else {
                    sm.checkConnect(url.getHost(), url.getPort());
                }
            }
            try {
                // Runs with this class's own permissions, so the code that called the factory need
                // not hold the network permissions itself once the check above has passed.
                return AccessController.doPrivileged((PrivilegedExceptionAction<OutputStream>) () -> {
                    conn = url.openConnection();
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-type", "application/octet-stream");
                    // Asks for a gzip body; openInputStream unwraps it when the response says so.
                    conn.setRequestProperty("Accept-Encoding", "gzip");
                    conn.setAllowUserInteraction(true);
                    if (conn instanceof HttpURLConnection) {
                        HttpURLConnection httpConn = (HttpURLConnection) conn;
                        httpConn.setRequestMethod("POST");
                        // Chunked streaming sends the body in pieces of postChunkLength bytes as
                        // it is written instead of buffering it all; with the 65536 default, a 200
                        // KB call written without flushes goes out as four chunks.
                        if (postChunkLength > 0) {
                            httpConn.setChunkedStreamingMode(postChunkLength);
                        }
                    }
                    return conn.getOutputStream();
                });
            } catch (PrivilegedActionException e) {
                // Every step in the lambda throws only IOException or its subclasses, so the cause
                // is unwrapped and rethrown unchanged.
                throw (IOException) e.getCause();
            }
        }

        /** Closes the output stream to send the request, then returns the response body stream. */
        public synchronized InputStream openInputStream() throws IOException {
            if (logLevel >= LogStream.VERBOSE) {
                LogStream.log("proxy").println(
                        "URLSocket.openInputStream: sending request and activating input stream");
            }

            // Closing the request stream is what sends the POST; Output then sets its out to null,
            // so a write after this starts a new request.
            output.close(); // send the request

            InputStream in = null;
            // getInputStream waits for the response; a failure such as an HTTP error status is
            // logged at BRIEF and rethrown unchanged.
            try {
                in = conn.getInputStream();
            } catch (IOException ex) {
                if (logLevel >= LogStream.BRIEF) {
                    LogStream log = LogStream.log("proxy");
                    synchronized (log) {
                        log.print("URLSocket.openInputStream: failed to get input stream, exception: ");
                        ex.printStackTrace(log);
                    }
                }
                throw ex;
            }
            // Support Gzip
            String enc = conn.getContentEncoding();
            // Unzipping happens before the type check, so a rejected body below is logged as
            // decompressed text.
            if ("gzip".equals(enc)) {
                in = new GZIPInputStream(in, 8192);
            }

            String type = conn.getContentType();
            // A content/unknown type from a connection whose class name ends in
            // BrowserHttpsURLConnection is taken as the expected binary type.
            if (conn.getClass().getName().endsWith("BrowserHttpsURLConnection") && "content/unknown".equals(type)) {
                type = "application/octet-stream";
            }

            // Only an exact, case-sensitive application/octet-stream is accepted; text/html from
            // an error page fails, and so does "application/octet-stream; charset=x".
            if (type != null && type.equals("application/octet-stream")) {
                // Clearing conn marks the cycle done, which lets openOutputStream start another
                // request.
                conn = null;
            } else {
                if (logLevel >= LogStream.BRIEF) {
                    LogStream log = LogStream.log("proxy");
                    synchronized (log) {
                        if (type == null) {
                            log.println("URLSocket.openInputStream: missing content type in response");
                        } else {
                            log.println("URLSocket.openInputStream: invalid content type in response: " + type);
                        }
                        log.print("URLSocket.openInputStream: response body: ");
                        try {
                            // Dumps the whole rejected body into the log line by line; a read
                            // error just ends the dump.
                            try (DataInputStream din = new DataInputStream(in)) {
                                String s;
                                while ((s = din.readLine()) != null) {
                                    log.println(s);
                                }
                            }
                        } catch (IOException ignore) {
                        }
                    }
                }
                in.close();
                // The stream is closed before throwing; the caller gets
                // UnsupportedContentTypeException carrying the type, which may be null.
                throw new UnsupportedContentTypeException(type);
            }
            return in;
        }

        public InetAddress getInetAddress() {
            try {
                // Resolved on each call; an unknown host gives null instead of an exception.
                return InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                return null;
            }
        }

        public InetAddress getLocalAddress() {
            try {
                // There is no real local endpoint, so the local host is reported; null if it
                // cannot be resolved.
                return InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                return null;
            }
        }

        public int getPort() {
            return port;
        }

        public int getLocalPort() {
            // -1 is the Socket value for an unbound socket; no local port stands behind the HTTP
            // connection.
            return -1;
        }

        public InputStream getInputStream() throws IOException {
            // The same lazy Input serves the socket's whole life; the response is fetched only
            // when it is first read.
            return input;
        }

        public OutputStream getOutputStream() throws IOException {
            return output;
        }

        /**
         * Socket options have no effect here: setters do nothing and getters return fixed
         * defaults.
         */
        public void setTcpNoDelay(boolean on) throws SocketException {

        }

        public boolean getTcpNoDelay() throws SocketException {
            return false;
        }

        public void setSoLinger(boolean on, int timeout) throws SocketException {

        }

        public int getSoLinger() throws SocketException {
            return -1;
        }

        public synchronized void setSoTimeout(int timeout) throws SocketException {

        }

        public synchronized int getSoTimeout() throws SocketException {
            return 0;
        }

        public synchronized void close() throws IOException {
            // conn is cleared first so a later openOutputStream is not refused; closing output
            // sends any open request body, and input is closed even if that fails.
            conn = null;
            try {
                if (output != null) {
                    output.close();
                }
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        }

        public String toString() {
            return "URLSocket[host=" + host + ",port=" + port + ",url=" + url + "]";
        }

        /**
         * Returns a java.net.URLPermission for the socket's URL, or <code>null</code> if it cannot be constructed,
         * in which case later calls don't try again.
         */
        private Permission getURLPermission() {
            // Once any socket has failed to build a URLPermission, this static flag stays false
            // and every URLSocket uses the connect check instead.
            if (!useUrlPermission) {
                return null;
            }

            final String uri = url.toString();

            try {
                // The constructor is looked up once by class name and then shared by all sockets.
                if (urlPermissionConstructor == null) {
                    // looked up by reflection
                    Class<?> clazz = Class.forName("java.net.URLPermission");
                    urlPermissionConstructor = clazz.getConstructor(String.class);
                }
                return (Permission) urlPermissionConstructor.newInstance(uri);
            } catch (Throwable e) {
                // e becomes what WTRMIMasterSocketFactory.unwrapAndRethrowVirtualMachineErrors
                // returns, and that is what gets logged.
                e = WTRMIMasterSocketFactory.unwrapAndRethrowVirtualMachineErrors(e);
                if (logLevel >= LogStream.VERBOSE) {
                    LogStream log = LogStream.log("proxy");
                    synchronized (log) {
                        log.print("URLSocket.getURLPermission: failed to construct URLPermission via reflection, exception: ");
                        e.printStackTrace(log);
                    }
                }
                useUrlPermission = false;
                return null;
            }
        }

        private static Constructor urlPermissionConstructor;

        private static boolean useUrlPermission = true;

        /**
         * Starts with no underlying stream; each read-side method opens the response on first use,
         * so the request is sent when the reply is first read.
         */
        class Input extends FilterInputStream {

            Input() throws IOException {
                super(null);
            }

            public int read() throws IOException {
                if (in == null) {
                    in = openInputStream();
                }
                return in.read();
            }

            public int read(byte b[], int off, int len) throws IOException {
                // A zero-length read returns 0 without sending the request.
                if (len == 0) {
                    return 0;
                }
                if (in == null) {
                    in = openInputStream();
                }
                return in.read(b, off, len);
            }

            public long skip(long n) throws IOException {
                // Skipping zero bytes likewise leaves the request unsent.
                if (n == 0) {
                    return 0;
                }
                if (in == null) {
                    in = openInputStream();
                }
                return in.skip(n);
            }

            public int available() throws IOException {
                if (in == null) {
                    in = openInputStream();
                }
                return in.available();
            }

            /**
             * in is set to null even if closing fails, so the next read fetches a response again
             * through openInputStream.
             */
            public void close() throws IOException {
                if (in != null) {
                    try {
                        in.close();
                    } finally {
                        in = null;
                    }
                }
            }

            public synchronized void mark(int readlimit) {
                if (in == null) {
                    try {
                        in = openInputStream();
                    } catch (IOException ignore) {
                        // mark cannot throw, so a failure to get the response is swallowed and no
                        // mark is set; a later read tries openInputStream again.
                        return;
                    }
                }
                in.mark(readlimit);
            }

            public synchronized void reset() throws IOException {
                if (in == null) {
                    in = openInputStream();
                }
                in.reset();
            }

            public boolean markSupported() {
                if (in == null) {
                    try {
                        in = openInputStream();
                    } catch (IOException ignore) {
                        // Reports false when the response cannot be opened.
                        return false;
                    }
                }
                return in.markSupported();
            }
        }

        class Output extends FilterOutputStream {

            /**
             * Records whether any byte has gone into the request body; close uses it for the
             * browser HTTPS case.
             */
            private boolean bytesSent = false;

            Output(OutputStream out) throws IOException {
                super(out);
            }

            public void write(int b) throws IOException {
                if (out == null) {
                    // After close, out is null and a write opens a new request body through
                    // openOutputStream, which throws while the previous connection's response is
                    // still pending.
                    out = openOutputStream();
                }
                bytesSent = true;
                out.write(b);
            }

            public void write(byte b[], int off, int len) throws IOException {
                if (len == 0) {
                    return;
                }
                if (out == null) {
                    out = openOutputStream();
                }
                bytesSent = true;
                out.write(b, off, len);
            }

            public void flush() throws IOException {
                if (out != null) {
                    out.flush();
                }
            }

            public void close() throws IOException {
                if (out != null) {
                    // Force the browser HTTPS output stream to send a request if it is closed without anything being sent.
                    if (out.getClass().getName().equals("sun.plugin.protocol.https.BrowserHttpsOutputStream") && !bytesSent) {
                        // One zero byte is written so the browser stream has something to send;
                        // the server then receives a one-byte body.
                        write(0);
                    }
                    flush();
                    try {
                        // out becomes null even if close throws, so a second close, such as the
                        // one openInputStream makes, does nothing.
                        out.close();
                    } finally {
                        out = null;
                    }
                }
            }
        }

    }
}
