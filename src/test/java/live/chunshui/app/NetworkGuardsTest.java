/*
 * Tests of the network guards against loopback sockets and a MockWebServer started and shut down
 * around each test. DohResolver races several lookups, caches the first clean answer and reports
 * sinkholes and pre-consent refusals through its degrade callback. LocalProxy tunnels CONNECT,
 * refuses bad ports, destinations, hosts and cleartext with exact 403 texts, and survives a full
 * worker pool. The OkHttp client from ReachabilityProbe lets only a pool host's essential path out
 * before consent. ConsentGate is static, so setUp resets it and each test grants consent or sets a
 * pool as it needs.
 */
package live.chunshui.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkGuardsTest {

    /**
     * One server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        ConsentGate.reset();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a lookup answer of one address after a delay; any failure, an interrupted sleep
     * included, comes out as InterruptedIOException.
     */
    private static List<InetAddress> after(long ms, String ip) throws InterruptedIOException {
        try {
            Thread.sleep(ms);
            return List.of(InetAddress.getByName(ip));
        } catch (Exception e) {
            throw new InterruptedIOException();
        }
    }

    /** The first clean answer wins and is cached; bogus-only answers are a sinkhole. */
    @Test
    public void dohRaceAndSinkhole() throws Exception {
        ConsentGate.grantForTesting();
        AtomicInteger calls = new AtomicInteger();
        Map<String, DohResolver.Lookup> rs = new LinkedHashMap<>();
        // bogus answers at once with a private address; clean answers after 50 ms, with a usable
        // address for "good" and loopback for other names; slow takes 20 seconds for "good" and
        // returns nothing for other names.
        rs.put("bogus", h -> { calls.incrementAndGet(); return after(0, "10.0.0.1"); });
        rs.put("clean", h -> { calls.incrementAndGet();
            return after(50, h.equals("good") ? "93.184.216.34" : "127.0.0.1"); });
        rs.put("slow", h -> { calls.incrementAndGet();
            return h.equals("good") ? after(20_000, "8.8.8.8") : List.of(); });
        List<String> degrades = new ArrayList<>();
        // Each degradation is recorded as "host:reason", so the order and content of the reports
        // can be asserted.
        DohResolver dns = new DohResolver(rs, (h, why) -> degrades.add(h + ":" + why), true);

        long t0 = System.nanoTime();
        List<InetAddress> good = dns.resolveAll("good");
        // An answer within 5 seconds shows the clean result was taken without waiting for the
        // 20-second resolver.
        assertTrue(System.nanoTime() - t0 < SECONDS.toNanos(5));
        assertEquals(List.of(InetAddress.getByName("93.184.216.34")), good);
        assertEquals(good, dns.resolveAll("good"));
        // The second lookup of "good" comes from the cache: the count stays at 3, one call per
        // resolver from the first lookup.
        assertEquals(3, calls.get());
        assertTrue(degrades.isEmpty());

        // For localhost every answer is unusable (a private address, loopback, or nothing), so the
        // result is empty and is reported as sinkhole_filtered.
        assertTrue(dns.resolveAll("localhost").isEmpty());
        assertTrue(dns.wasSinkholed("localhost"));
        assertEquals(List.of("localhost:sinkhole_filtered"), degrades);
        // OkHttp's adapter refuses the filtered name instead of dialling it through system DNS.
        assertThrows(UnknownHostException.class, () -> dns.asOkHttpDns().lookup("localhost"));

        // After reset there is no consent, so lookups return nothing and report pre_consent; it is
        // the third report because the OkHttp adapter lookup above recorded the second.
        ConsentGate.reset();
        assertTrue(dns.resolveAll("good").isEmpty());
        assertEquals("good:pre_consent", degrades.get(2));
        dns.shutdown();
    }

    /** Sends raw bytes to the proxy and reads until it closes. */
    private static String ask(int port, String head) throws Exception {
        // The 30-second read timeout bounds the wait if the proxy never closes.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(30_000);
            s.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            try {
                for (int b; (b = in.read()) != -1; ) got.write(b);
            } catch (SocketException reset) {
                // the proxy closed with unread input
            }
            // ISO-8859-1 maps each byte to one character, so raw proxy output compares exactly
            // with the expected text.
            return got.toString(StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The exact refusal text: a 403 whose body is "blocked: " plus the reason, with Content-Length
     * set to the body's character count and Connection: close.
     */
    private static String refused(String reason) {
        String body = "blocked: " + reason;
        return "HTTP/1.1 403 Forbidden\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body;
    }

    /** CONNECT tunnels to a loopback server (non-strict); non-web port, off-pool host: 403. */
    @Test
    public void proxyConnect() throws Exception {
        // LocalProxy(false) is the non-strict proxy that may tunnel to loopback; the no-argument
        // one is strict.
        LocalProxy loose = new LocalProxy(false), strict = new LocalProxy();
        int lp = loose.start(), sp = strict.start();
        try {
            // Only localhost is in the pool and consent is not granted, so the off-pool host below
            // is refused for consent.
            ConsentGate.setPool(List.of("localhost"));
            // DISCONNECT_AT_END closes the connection after the response, so ask's read to end of
            // stream returns.
            server.enqueue(new MockResponse().setBody("hi").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
            // The CONNECT head is drained; only the bytes after it go through the tunnel.
            String r = ask(lp, "CONNECT localhost:" + server.getPort() + " HTTP/1.1\r\nHost: x\r\n"
                    + "Proxy-Connection: keep-alive\r\n\r\nGET /t HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertTrue(r, r.startsWith("HTTP/1.1 200 Connection Established\r\n\r\nHTTP/1.1 200 OK"));
            assertTrue(r, r.endsWith("\r\n\r\nhi"));
            assertEquals("GET /t HTTP/1.1", server.takeRequest(30, SECONDS).getRequestLine());

            // Port 25 is not a web port, and an unparseable port such as "x" is refused the same
            // way even by the loose proxy.
            assertEquals(refused(LocalProxy.REASON_NON_WEB_PORT), ask(sp, "CONNECT localhost:25 HTTP/1.1\r\n\r\n"));
            assertEquals(refused(LocalProxy.REASON_NON_WEB_PORT), ask(lp, "CONNECT localhost:x HTTP/1.1\r\n\r\n"));
            assertEquals(refused(LocalProxy.REASON_CONSENT), ask(sp, "CONNECT evil.example:443 HTTP/1.1\r\n\r\n"));

            // With all 64 workers held by silent clients one more is closed, and accepting goes on.
            List<Socket> silent = new ArrayList<>();
            try {
                // 64 connected clients that send nothing occupy every worker.
                for (int i = 0; i < 64; i++) silent.add(new Socket("127.0.0.1", sp));
                try (Socket extra = new Socket("127.0.0.1", sp)) {
                    extra.setSoTimeout(10_000);
                    // A read of -1 shows the extra connection was closed without any response.
                    assertEquals(-1, extra.getInputStream().read());
                }
            } finally {
                for (Socket s : silent) s.close();
            }
            String served = "";
            // Workers are freed as the silent sockets close, so the request is repeated until some
            // answer arrives or 10 seconds pass.
            for (long end = System.currentTimeMillis() + 10_000; served.isEmpty() && System.currentTimeMillis() < end; ) {
                served = ask(sp, "CONNECT localhost:25 HTTP/1.1\r\n\r\n");
            }
            assertEquals(refused(LocalProxy.REASON_NON_WEB_PORT), served);
        } finally {
            loose.stop();
            strict.stop();
        }
        // Only the tunnelled GET reached the server; none of the refused CONNECTs did.
        assertEquals(1, server.getRequestCount());
    }

    /** LocalProxy: a forbidden address, cleartext, a stray CRLF and an overlong line. */
    @Test
    public void proxyRefusalsAndFraming() throws Exception {
        ConsentGate.grantForTesting();
        LocalProxy strict = new LocalProxy();
        int sp = strict.start();
        try {
            // With consent granted, the strict proxy refuses localhost:443 as a forbidden
            // destination.
            assertEquals(refused(LocalProxy.REASON_DESTINATION), ask(sp, "CONNECT localhost:443 HTTP/1.1\r\n\r\n"));
            // An absolute http URL is refused as cleartext before anything is forwarded.
            assertEquals(refused(LocalProxy.REASON_CLEARTEXT),
                    ask(sp, "POST http://localhost/a HTTP/1.1\r\nContent-Length: 1\r\n\r\nx"));
            // A bare CRLF and a 9000-character request line get no response at all, only a close.
            assertEquals("", ask(sp, "\r\n"));
            assertEquals("", ask(sp, "CONNECT " + "a".repeat(9000) + "\r\n\r\n"));
        } finally {
            strict.stop();
        }
    }

    private static Request get(String url) {
        return new Request.Builder().url(url).build();
    }

    /** Before consent only a pool host's essential path goes out, without its query. */
    @Test
    public void consentInterceptor() throws Exception {
        ConsentGate.setPool(List.of("localhost"));
        OkHttpClient c = ReachabilityProbe.clientFor(null, ReachBudget.TIGHT, ShellUserAgent.marker());
        String base = "http://localhost:" + server.getPort();
        // Before consent a host outside the pool is blocked even on the essential probe path.
        assertThrows(ConsentInterceptor.Blocked.class,
                () -> c.newCall(get("http://mirror1.example:" + server.getPort() + "/probe.txt")).execute());
        // A pool host is still blocked on a path other than the probe path.
        assertThrows(ConsentInterceptor.Blocked.class, () -> c.newCall(get(base + "/api/me")).execute());
        // Two responses are queued: one for the probe now and one for the call made after consent.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        c.newCall(get(base + "/probe.txt?device=42")).execute().close();
        // The probe goes out with its query removed.
        assertEquals("/probe.txt", server.takeRequest(30, SECONDS).getPath());

        ConsentGate.grantForTesting();
        c.newCall(get(base + "/api/me?x=1")).execute().close();
        assertEquals("/api/me?x=1", server.takeRequest(30, SECONDS).getPath());
        // Two requests in all shows that both blocked calls never reached the server.
        assertEquals(2, server.getRequestCount());
    }
}
