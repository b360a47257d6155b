package live.chunshui.app;

import com.getcapacitor.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Minimal local HTTP/CONNECT forward proxy bound to 127.0.0.1.
 *
 * <p>Port, destination-address and consent policies are checked before any
 * upstream connection is opened, so a raw {@code CONNECT host:port} cannot
 * reach a destination the user has not approved.
 */
public final class LocalProxy {

    /** Reasons reported in the body of a 403 refusal. */
    static final String REASON_DESTINATION = "destination refused by policy";
    static final String REASON_CONSENT = "awaiting privacy consent";
    static final String REASON_CLEARTEXT = "release builds are HTTPS-only";
    static final String REASON_NON_WEB_PORT = "destination port is not a web port";

    /**
     * 16 * 1024 = 16384 bytes per copy buffer. A tunnel allocates two of them, one per direction.
     */
    private static final int BUFFER = 16 * 1024;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int CONNECT_TIMEOUT_MS = 6_000;
    /**
     * Each CONNECT tunnel holds one pool worker, blocked in join, plus two pump threads created
     * outside the pool. So 64 tunnels can mean up to 192 threads.
     */
    private static final int MAX_WORKER_THREADS = 64;
    private static final String TAG_PREFIX = "local-proxy: ";

    private ServerSocket server;
    private Thread acceptThread;
    private DohResolver dohResolver;
    private final boolean strictDestinations;
    // Opaque CONNECT tunnels hold a relay thread for their whole lifetime, so
    // the pool is bounded, with a no-queue handoff: work beyond the cap is
    // rejected rather than queued without limit.
    private final ExecutorService workers = new ThreadPoolExecutor(
        0,
        MAX_WORKER_THREADS,
        60L,
        TimeUnit.SECONDS,
        new SynchronousQueue<>()
    );

    /** A proxy with strict destination enforcement on and no DoH resolver. */
    public LocalProxy() {
        this(true);
    }

    /**
     * @param strictDestinations when false, the port-allowlist and
     *     forbidden-address checks are skipped so a local test server on
     *     127.0.0.1 is reachable.
     */
    LocalProxy(boolean strictDestinations) {
        this.strictDestinations = strictDestinations;
    }

    /** Resolve hostnames through the given encrypted-DNS resolver first. */
    public LocalProxy withDoh(DohResolver resolver) {
        this.dohResolver = resolver;
        return this;
    }

    /** Starts listening on a free loopback port and returns it. */
    public int start() throws IOException {
        // Port 0 lets the OS pick a free ephemeral port, and binding to the loopback address keeps
        // the proxy unreachable from other hosts. The backlog is 50 pending connections.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = server.getLocalPort();
        Logger.debug(TAG_PREFIX + "listening on 127.0.0.1:" + port);
        acceptThread =
            new Thread(
                () -> {
                    // This loop ends only through stop(). Closing the server makes accept() throw,
                    // and the closed check then suppresses the error log for that expected
                    // exception.
                    while (!server.isClosed()) {
                        try {
                            Socket client = server.accept();
                            try {
                                workers.submit(() -> handle(client));
                            } catch (RejectedExecutionException busy) {
                                // Every worker holds a connection: this one is closed, and the
                                // loop goes on accepting.
                                closeQuietly(client);
                            }
                        } catch (IOException e) {
                            if (!server.isClosed()) {
                                Logger.error(TAG_PREFIX + "accept failed", e);
                            }
                            return;
                        }
                    }
                },
                "local-proxy-accept"
            );
        acceptThread.setDaemon(true);
        acceptThread.start();
        return port;
    }

    /** Stops accepting and tears down the worker pool. */
    public void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {}
        // shutdownNow interrupts pool workers. Pump threads are daemons, so they do not keep the
        // JVM alive.
        workers.shutdownNow();
    }

    /** Parses one request line + headers and relays; refuses blocked hosts. */
    private void handle(Socket client) {
        Socket upstream = null;
        try {
            // A client that sends nothing for 30 s makes readLine throw a timeout. The catch-all
            // below logs it, and the finally block closes the socket.
            client.setSoTimeout(READ_TIMEOUT_MS);
            InputStream fromClient = client.getInputStream();
            String requestLine = readLine(fromClient);
            // Null means EOF before any byte arrived. An empty line is a stray CRLF. Both close
            // the connection without a response.
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            String method = parts[0];
            String target = parts[1];

            if ("CONNECT".equalsIgnoreCase(method)) {
                // Always-encrypted opaque tunnel (HTTPS): 2xx only after connect.
                HostPort hp = HostPort.split(target, 443);
                String host = hp.host;
                Integer port = hp.port;
                Logger.debug(TAG_PREFIX + "CONNECT host=" + host + " port=" + port); // no path/body
                // This must run before the 200 is written. Otherwise leftover header bytes would
                // be pumped upstream ahead of the client's TLS handshake.
                drainHeaders(fromClient); // consume the rest of the request head
                // An unparseable port always fails closed; under strict policy
                // only the allowed web ports are tunnelled.
                if (port == null || (strictDestinations && !DestinationPolicy.isAllowedPort(port))) {
                    Logger.warn(TAG_PREFIX + "refusing CONNECT to non-web port: " + target);
                    refuse(client, REASON_NON_WEB_PORT);
                    return;
                }
                // Consent is checked before openUpstream, so an unconsented host causes neither a
                // DNS lookup nor a connection.
                if (!ConsentGate.allowsTunnel(host)) {
                    refuse(client, REASON_CONSENT);
                    return;
                }
                // openUpstream runs the IP policy; its refusal is a 403 below.
                upstream = openUpstream(host, port);
                // Tell the client the tunnel is established; it then speaks TLS.
                client
                    .getOutputStream()
                    .write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.getOutputStream().flush();
                pumpBothWays(client, upstream);
                return;
            }

            // Plain HTTP request (absolute-URI or `http://` target): cleartext
            // is refused.
            if (!allowsCleartext(false)) {
                Logger.warn(TAG_PREFIX + "refusing cleartext request (release builds are HTTPS-only)");
                refuse(client, REASON_CLEARTEXT);
                return;
            }
            String absolute = target.startsWith("http://") ? target.substring("http://".length()) : target;
            int slash = absolute.indexOf('/');
            String hostPort = slash > -1 ? absolute.substring(0, slash) : absolute;
            String path = slash > -1 ? absolute.substring(slash) : "/";
            HostPort hp = HostPort.split(hostPort, 80);
            String host = hp.host;
            Integer port = hp.port;
            Logger.debug(TAG_PREFIX + method + " host=" + host + " port=" + port + " path=" + path);
            if (port == null || (strictDestinations && !DestinationPolicy.isAllowedPort(port))) {
                Logger.warn(TAG_PREFIX + "refusing request to non-web port: " + target);
                refuse(client, REASON_NON_WEB_PORT);
                return;
            }
            if (!ConsentGate.allows(host, path)) {
                refuse(client, REASON_CONSENT);
                return;
            }

            upstream = openUpstream(host, port);
            OutputStream toUpstream = upstream.getOutputStream();
            // The request line is rewritten to origin form with HTTP/1.1, whatever version the
            // client sent.
            toUpstream.write((method + " " + path + " HTTP/1.1\r\n").getBytes(StandardCharsets.US_ASCII));
            // Dropping the client's connection headers and forcing Connection: close makes
            // upstream close after one response. relayResponse depends on that close to end its
            // body copy.
            BodyFraming framing = copyHeaders(fromClient, toUpstream, true);
            toUpstream.flush();
            forwardBody(fromClient, toUpstream, framing);
            relayResponse(upstream, client);
        } catch (DestinationRefused refusal) {
            // The one expected failure: a forbidden destination. Anything else
            // is a genuine I/O error and is logged as one below.
            Logger.warn(TAG_PREFIX + refusal.getMessage());
            try {
                refuse(client, REASON_DESTINATION);
            } catch (IOException ignored) {}
        } catch (Exception e) {
            Logger.error(TAG_PREFIX + "relay failed: " + e, e);
        } finally {
            closeQuietly(client);
            closeQuietly(upstream);
        }
    }

    /**
     * Resolves the target and connects, trying each address in order (so a dead
     * first address does not strand the call) and, under strict policy,
     * refusing any forbidden destination. When a {@link DohResolver} is wired,
     * hostnames resolve over encrypted DNS first; the system resolver is a
     * fallback only when that yields nothing and the name was not sinkholed.
     */
    private Socket openUpstream(String host, int port) throws IOException {
        List<InetAddress> addresses = new ArrayList<>();
        String resolverLabel = "system";
        if (dohResolver != null) {
            addresses.addAll(dohResolver.resolveAll(host));
            if (!addresses.isEmpty()) {
                resolverLabel = "doh";
            }
        }
        if (addresses.isEmpty()) {
            // No DoH resolver or no answer from it: fall back to the system
            // resolver, unless the resolver filtered the answers as bogus.
            boolean sinkholed = dohResolver != null && dohResolver.wasSinkholed(host);
            if (!mayFallBackToSystemDns(sinkholed)) {
                throw new IOException("refusing system DNS for " + host + ": answers were filtered as bogus");
            }
            resolverLabel = "system";
            addresses.addAll(Arrays.asList(InetAddress.getAllByName(host)));
        }

        DestinationRefused refusal = null;
        IOException lastError = null;
        for (InetAddress address : addresses) {
            // A forbidden address is skipped rather than fatal, so a host with some permitted
            // addresses can still be reached through them.
            if (strictDestinations && DestinationPolicy.isForbiddenAddress(address)) {
                Logger.warn(TAG_PREFIX + "refusing private/bogus destination " + host + " -> " + address.getHostAddress());
                refusal = new DestinationRefused("destination not permitted: " + address.getHostAddress());
                continue;
            }
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                // The 30 s read timeout also applies while tunnelling. A side that stays silent
                // that long ends its pump with a timeout, which half-closes the tunnel in that
                // direction.
                socket.setSoTimeout(READ_TIMEOUT_MS);
                Logger.debug(TAG_PREFIX + "resolved " + host + " -> " + address.getHostAddress() + " via " + resolverLabel);
                return socket;
            } catch (IOException e) {
                closeQuietly(socket);
                Logger.debug(
                    TAG_PREFIX + "connect failed " + host + " -> " + address.getHostAddress() + ": " + e.getMessage()
                );
                lastError = e;
            }
        }
        // A policy refusal outranks connect errors. If any address was forbidden and none
        // connected, the client gets a 403 instead of a generic I/O failure.
        if (refusal != null) throw refusal;
        // lastError is null only when the address list was empty.
        throw lastError == null ? new IOException("no addresses for " + host) : lastError;
    }

    /** The destination was refused by policy. */
    static final class DestinationRefused extends IOException {
        DestinationRefused(String message) {
            super(message);
        }
    }

    /** Relay both directions until each side closes; then join. */
    private void pumpBothWays(Socket client, Socket upstream) throws InterruptedException {
        // The pumps run on their own threads so both directions flow at once. The calling worker
        // stays blocked in join for the tunnel's whole lifetime.
        Thread outbound = pump(client, upstream);
        Thread inbound = pump(upstream, client);
        outbound.join();
        inbound.join();
        closeQuietly(client);
        closeQuietly(upstream);
    }

    private Thread pump(Socket from, Socket to) {
        Thread pump = new Thread(
            () -> {
                byte[] buffer = new byte[BUFFER];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        out.flush();
                    }
                } catch (IOException ignored) {
                    // One side closed; fall through to propagate the close.
                } finally {
                    // Propagate EOF to the peer so it does not block forever.
                    // Half-close only sides not already shut, since shutting a
                    // side down a second time throws.
                    try {
                        // shutdownOutput sends EOF to the peer while still letting the opposite
                        // pump finish delivering data.
                        if (!to.isClosed() && !to.isOutputShutdown()) to.shutdownOutput();
                    } catch (IOException ignored) {}
                    try {
                        if (!from.isClosed() && !from.isInputShutdown()) from.shutdownInput();
                    } catch (IOException ignored) {}
                }
            }
        );
        pump.setDaemon(true);
        pump.start();
        return pump;
    }

    private static final int MAX_LINE_BYTES = 8_192;

    /** Reads one CRLF/LF-terminated line (without the terminator) or null at EOF. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        int current;
        while (true) {
            current = in.read();
            // Only LF ends a line. A CR is dropped wherever it appears, so both CRLF and bare LF
            // terminators are accepted.
            if (current == -1 || current == '\n') break;
            if (current != '\r') {
                builder.append((char) current);
                // A newline-free stream (or a header flood) must not buffer
                // without bound.
                if (builder.length() > MAX_LINE_BYTES) {
                    throw new IOException("line exceeds " + MAX_LINE_BYTES + " bytes");
                }
            }
        }
        // Null only when EOF arrives with nothing read. A partial last line without a terminator
        // is still returned.
        if (builder.length() == 0 && current == -1) return null;
        return builder.toString();
    }

    /** Consumes request headers up to the blank line (used on CONNECT). */
    private static void drainHeaders(InputStream in) throws IOException {
        String line;
        do {
            line = readLine(in);
        } while (line != null && !line.isEmpty());
    }

    /** How the body of the message on a stream is framed. */
    private static final class BodyFraming {
        /**
         * Long.MIN_VALUE marks chunked framing. A declared length of -1 reads as "none", and any
         * other negative length makes copyExactly copy nothing.
         */
        static final long CHUNKED = Long.MIN_VALUE;
        long contentLength = -1; // -1 = none declared
    }

    /**
     * Copies header lines from {@code in} to {@code out} up to the blank line,
     * recording the body framing they declare.
     *
     * @param request true for a client request: connection-management headers
     *     are dropped and {@code Connection: close} is added. Proxy-connection
     *     headers are always dropped.
     */
    private static BodyFraming copyHeaders(InputStream in, OutputStream out, boolean request) throws IOException {
        BodyFraming framing = new BodyFraming();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            String lower = line.toLowerCase();
            if (
                lower.startsWith("proxy-connection") ||
                (request && (lower.startsWith("connection:") || lower.startsWith("keep-alive:")))
            ) continue;
            // Each framing header overwrites the previous value, so when both appear the later one
            // decides the framing.
            if (lower.startsWith("content-length:")) {
                try {
                    framing.contentLength = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
                } catch (NumberFormatException e) {
                    framing.contentLength = -1;
                }
            } else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
                framing.contentLength = BodyFraming.CHUNKED;
            }
            // Header lines are forwarded unchanged, including Content-Length and
            // Transfer-Encoding, so upstream sees the same framing that is forwarded here.
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        if (request) out.write("Connection: close\r\n".getBytes(StandardCharsets.US_ASCII));
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        return framing;
    }

    /**
     * Forwards exactly the body framed by {@code framing}: none, an
     * exact-length run of bytes, or a chunked stream copied verbatim through
     * its terminating chunk and trailer. A body the client declares but never
     * sends ends when its connection closes.
     */
    private static void forwardBody(InputStream in, OutputStream out, BodyFraming framing) throws IOException {
        if (framing.contentLength == -1) return;
        byte[] buffer = new byte[BUFFER];
        if (framing.contentLength == BodyFraming.CHUNKED) {
            String line;
            while ((line = readLine(in)) != null) {
                out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                int semi = line.indexOf(';');
                String size = (semi > -1 ? line.substring(0, semi) : line).trim();
                int chunkSize;
                try {
                    // The size is hex before any extension. For example, "1A;name=v" gives 26
                    // bytes. A size above Integer.MAX_VALUE fails parsing and stops forwarding.
                    chunkSize = Integer.parseInt(size, 16);
                } catch (NumberFormatException e) {
                    return; // malformed framing: close the connection
                }
                // The zero chunk ends the body: trailer lines are copied up to the blank line,
                // which is re-sent as the final CRLF.
                if (chunkSize == 0) {
                    while ((line = readLine(in)) != null && !line.isEmpty()) {
                        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    }
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return;
                }
                copyExactly(in, out, chunkSize, buffer);
                // The CRLF after each chunk's data is consumed and written back fresh, so the
                // chunk structure upstream matches the client's.
                readLine(in); // the CRLF that terminates the chunk data
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            return;
        }
        copyExactly(in, out, framing.contentLength, buffer);
        out.flush();
    }

    /** Copies exactly {@code remaining} bytes, or until the stream ends. */
    private static void copyExactly(InputStream in, OutputStream out, long remaining, byte[] buffer) throws IOException {
        int read;
        while (remaining > 0) {
            // The cast is in range because the value is at most the buffer length, 16384.
            read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1) return;
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }

    /**
     * Copies the upstream HTTP response to the client: the status line, the
     * headers without connection-management ones, a forced
     * {@code Connection: close}, then the body until upstream closes.
     */
    private static void relayResponse(Socket upstream, Socket client) throws IOException {
        InputStream in = upstream.getInputStream();
        OutputStream out = client.getOutputStream();
        String statusLine = readLine(in);
        // Upstream closed without a status line, so the client receives no response before its
        // socket is closed.
        if (statusLine == null) return;
        out.write((statusLine + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            String lower = line.toLowerCase();
            if (lower.startsWith("connection:") || lower.startsWith("keep-alive:")) continue;
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write("Connection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        byte[] buffer = new byte[BUFFER];
        int read;
        // The body is copied until upstream EOF, whatever length it declares. This works because
        // the forwarded request asked upstream to close.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            out.flush();
        }
    }

    /** Sends a 403 explaining why the destination was refused. */
    private static void refuse(Socket client, String reason) throws IOException {
        // Content-Length counts UTF-8 bytes. For example, "blocked: awaiting privacy consent" is 9
        // + 24 = 33 bytes.
        byte[] body = ("blocked: " + reason).getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(
            ("HTTP/1.1 403 Forbidden\r\n" +
                "Content-Length: " + body.length + "\r\n" +
                "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII)
        );
        out.write(body);
        out.flush();
    }

    /** Whether a plain-text request may pass; it passes only when {@code permitted}. */
    static boolean allowsCleartext(boolean permitted) {
        return permitted;
    }

    /**
     * Whether the system resolver may stand in for the encrypted resolver: a
     * name whose answers were filtered as sinkholed is never re-resolved
     * through the system resolver.
     */
    static boolean mayFallBackToSystemDns(boolean wasSinkholed) {
        return !wasSinkholed;
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {}
        }
    }
}
