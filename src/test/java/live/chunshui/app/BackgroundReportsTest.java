/*
 * Robolectric tests for background work: the unread-count poll worker, crash capture and flushing,
 * and probe telemetry. Each is sent to a local MockWebServer and gated on consent. Consent and the
 * telemetry queues are static, so setUp resets them before every test. The last test checks the
 * size caps on crash and telemetry payloads without a server.
 */
package live.chunshui.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundReportsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShellPrefs prefs = new ShellPrefs(ctx);
    private final MockWebServer server = new MockWebServer();
    private String origin;

    @Before
    public void setUp() throws Exception {
        // Consent and the pending DoH and TLS queues are static and would otherwise carry over
        // between tests.
        ConsentGate.reset();
        ProbeTelemetry.clearPendingDohForTesting();
        ProbeTelemetry.clearPendingTlsForTesting();
        server.start();
        origin = "http://localhost:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static OkHttpClient client() {
        // A new client per call, with the tight budget and the shell's user-agent marker.
        return ReachabilityProbe.clientFor(null, ReachBudget.TIGHT, ShellUserAgent.marker());
    }

    private ListenableWorker.Result poll() {
        // Calls the worker's doWork directly on the calling thread and returns its result.
        return TestWorkerBuilder.from(ctx, UnreadPollWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
    }

    private static EndpointElection.Outcome out(String host, int priority, boolean alive) {
        return new EndpointElection.Outcome(new RemoteConfig.Endpoint("https://" + host, priority), alive);
    }

    private static void await(BooleanSupplier c) throws InterruptedException {
        // Polls every 20 ms for up to 30 s and fails the test on timeout.
        for (long end = System.currentTimeMillis() + 30_000; !c.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Without consent no poll; with it one run posts the unread count on "messages". */
    @Test
    public void unreadPollNotifies() throws Exception {
        prefs.setElectedOrigin(origin);
        assertEquals(ListenableWorker.Result.success(), poll());
        // Without consent the poll still reports success but sends nothing.
        assertEquals(0, server.getRequestCount());

        prefs.setConsentedPolicyVersion(ConsentPolicy.CURRENT);
        server.enqueue(new MockResponse().setBody("{\"unread\": 2}"));
        assertEquals(ListenableWorker.Result.success(), poll());
        assertEquals("/v1/notifications/unread", server.takeRequest(30, SECONDS).getPath());
        List<Notification> ns =
                shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, ns.size());
        assertEquals("messages", ns.get(0).getChannelId());
        // The count from the body {"unread": 2} must appear in the notification text.
        assertTrue(ns.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2"));
    }

    /** A crash is stored; no send without consent; a 500 keeps it, a 2xx clears it. */
    @Test
    public void crashReportStoredAndFlushed() throws Exception {
        boolean[] chained = {false};
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // This handler is installed first, so the test sees whether CrashReporter chains to the
        // handler it found.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained[0] = true);
        try {
            prefs.setElectedOrigin(origin);
            CrashReporter.install(prefs, "1.0.1", 7);
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            // Restored in finally so the default handler never stays replaced after the test.
            Thread.setDefaultUncaughtExceptionHandler(prev);
        }
        assertTrue(chained[0]);
        String report = prefs.getPendingCrashReport();
        JSONObject j = new JSONObject(report);
        assertEquals("boom", j.getJSONObject("error").getString("message"));
        // The stored report carries the origin elected just before install.
        assertEquals(origin, j.getJSONObject("context").getString("elected_origin"));

        CrashReporter.flush(prefs, origin, client());
        // Flushing before consent posts nothing and leaves the report stored.
        assertEquals(0, server.getRequestCount());

        ConsentGate.grantForTesting();
        server.enqueue(new MockResponse().setResponseCode(500));
        CrashReporter.flush(prefs, origin, client());
        // Two flushes against one queued 500: the first post gets the 500, and the second is sent
        // but gets no answer until a response is queued below.
        CrashReporter.flush(prefs, origin, client());
        RecordedRequest r = server.takeRequest(30, SECONDS);
        assertEquals("/v1/client-errors", r.getPath());
        assertEquals(report, r.getBody().readUtf8());
        // The single worker sends the second post only after the first one ended; its answer waits.
        assertNotNull(server.takeRequest(30, SECONDS));
        // The 500 did not clear the report.
        assertEquals(report, prefs.getPendingCrashReport());
        server.enqueue(new MockResponse().setResponseCode(204));
        // The queued 204 answers the waiting second post; the clearing happens on the worker,
        // hence the wait.
        await(() -> prefs.getPendingCrashReport() == null);
    }

    /** Before consent nothing is posted; after it each outcome goes out with its flags. */
    @Test
    public void telemetryOnlyAfterConsent() throws Exception {
        EndpointElection.Result res = new EndpointElection.Result(origin, Arrays.asList(
                out("mirror1.example", 1, false), out("mirror2.example", 2, true),
                out("mirror3.example", 3, false)));
        // Returns true for every host but mirror3. The expected rows show the flag only on a
        // failed outcome, so mirror1 is marked, and mirror2 is not even though its lookup is true.
        ProbeTelemetry.SinkholeLookup sink = h -> !h.equals("mirror3.example");
        ProbeTelemetry.recordDohDegrade("mirror1.example", "resolver_timeout");
        // Before consent, submit posts nothing, and mirror1's degrade recorded here is absent from
        // the later report.
        ProbeTelemetry.submit(res, sink, client());
        assertEquals(0, server.getRequestCount());

        ConsentGate.grantForTesting();
        ProbeTelemetry.recordTlsFailure("mirror3.example");
        ProbeTelemetry.recordDohDegrade("mirror2.example", "all_resolvers_failed");
        server.enqueue(new MockResponse().setResponseCode(204));
        ProbeTelemetry.submit(res, sink, client());
        RecordedRequest r = server.takeRequest(30, SECONDS);
        assertEquals("/v1/telemetry/domain_probe", r.getPath());
        // Row columns are host, ok, sinkhole, tls and doh_degraded; mirror2's degrade and
        // mirror3's TLS failure were recorded after consent.
        assertEquals("[mirror1.example false true false false, mirror2.example true false false true, "
                + "mirror3.example false false true false]",
                rows(new JSONObject(r.getBody().readUtf8()).getJSONArray("probes")).toString());
    }

    private static List<String> rows(JSONArray a) throws Exception {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.getJSONObject(i);
            l.add(p.getString("host") + " " + p.get("ok") + " " + p.get("sinkhole") + " "
                    + p.get("tls") + " " + p.get("doh_degraded"));
        }
        return l;
    }

    /** CrashReport's payload limit and ProbeTelemetry's probe, queue and byte caps. */
    @Test
    public void payloadCaps() throws Exception {
        Throwable deep = new RuntimeException("deep");
        StackTraceElement[] st = new StackTraceElement[600];
        Arrays.fill(st, new StackTraceElement("a.B", "m", "B.java", 1));
        deep.setStackTrace(st);
        // A 600-frame stack with a null origin; the stack text comes out cut to exactly
        // MAX_PAYLOAD_CHARS minus 1024 characters.
        JSONObject e = new JSONObject(CrashReport.buildPayload(deep, "1", 7, null)).getJSONObject("error");
        assertEquals("deep", e.getString("message"));
        assertEquals(CrashReport.MAX_PAYLOAD_CHARS - 1024, e.getString("stack").length());
        // A 20,000-character message still yields a payload within the limit.
        assertTrue(CrashReport.buildPayload(new Error("x".repeat(20_000)), "1", 7, "o").length()
                <= CrashReport.MAX_PAYLOAD_CHARS);

        for (int i = 0; i < 10; i++) ProbeTelemetry.recordTlsFailure("t" + i + ".example");
        for (int i = 0; i < 33; i++) ProbeTelemetry.recordDohDegrade("d" + i + ".example", "x");
        List<EndpointElection.Outcome> os = new ArrayList<>();
        // 25 live outcomes listed from d24 down to d0, with priority equal to the index; the rows
        // come back in rising priority, d0 first, and are cut to MAX_REPORT_PROBES.
        for (int i = 24; i >= 0; i--) os.add(out("d" + i + ".example", i, true));
        List<String> r = rows(new JSONObject(ProbeTelemetry.buildPayload(os, null)).getJSONArray("probes"));
        assertEquals(ProbeTelemetry.MAX_REPORT_PROBES, r.size());
        // d0 lacks the degrade flag: of the 33 degrades queued, the oldest has been dropped while
        // d1 onward remain.
        assertEquals("d0.example true false false false", r.get(0));
        assertEquals("d1.example true false false true", r.get(1));
        assertEquals("d19.example true false false true", r.get(19));

        for (int i = 0; i < 10; i++) ProbeTelemetry.recordTlsFailure("t" + i + ".example");
        r = rows(new JSONObject(ProbeTelemetry.buildPayload(new ArrayList<>(), null)).getJSONArray("probes"));
        assertEquals(ProbeTelemetry.MAX_PENDING_TLS, r.size());
        // Ten failures t0 to t9 leave MAX_PENDING_TLS rows starting at t2, so the capped queue
        // drops its oldest entries.
        assertEquals("t2.example false false true false", r.get(0));

        os.clear();
        String label = "a".repeat(60) + ".";
        // Twenty hosts of about 190 characters each; the 4000-character body cap drops rows rather
        // than being exceeded.
        for (int i = 0; i < 20; i++) os.add(out(i + label + label + label + "example", i, false));
        String body = ProbeTelemetry.buildPayload(os, null);
        assertTrue(body.length() <= 4000);
        assertTrue(new JSONObject(body).getJSONArray("probes").length() < 20);
    }
}
