/*
 * Drives LineRecheck.run and EndpointElection with fakes that record each call or answer from a
 * host list, so both the order of side effects and the chosen origin can be asserted exactly.
 */
package live.chunshui.app;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules that log through ShellLog (android.util.Log). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** DNS cleared always; no repicker, no line, alive, interrupted pause, second probe alive, both dead. */
    @Test
    public void lineRecheck() {
        List<String> log = new ArrayList<>();
        // The answers for the first and second probe, in that order.
        boolean[] alive = new boolean[2];
        int[] n = new int[1];
        LineRecheck.DnsCache dns = () -> log.add("dns");
        // Each probe takes the next answer, so a third probe in one run would overrun the array.
        LineRecheck.Probe probe = o -> { log.add("probe " + o); return alive[n[0]++]; };
        Runnable repick = () -> log.add("repick");
        LineRecheck.Pause ok = ms -> log.add("pause " + ms);
        // log.add returns true, so this pause reports false, the value the cases treat as an
        // interrupted wait.
        LineRecheck.Pause cut = ms -> !log.add("cut");
        String m = "https://m.example";
        // With no repicker the run returns false after clearing DNS.
        assertFalse(LineRecheck.run(dns, probe, m, null, ok));
        // A blank origin skips probing and goes straight to the repicker, returning true.
        assertTrue(LineRecheck.run(dns, probe, " ", repick, ok));
        assertEquals(Arrays.asList("dns", "dns", "repick"), log);
        // Columns are: first probe alive, second probe alive, pause, expected result, expected
        // log. Only the case where both probes are dead repicks, and only that case returns true.
        Object[][] cases = {
            {true, false, ok, false, "dns,probe " + m},
            {false, false, cut, false, "dns,probe " + m + ",cut"},
            {false, true, ok, false, "dns,probe " + m + ",pause 3000,probe " + m},
            {false, false, ok, true, "dns,probe " + m + ",pause 3000,probe " + m + ",repick"},
        };
        for (Object[] c : cases) {
            // Log and probe counter are reset so each case starts from the first answer.
            log.clear();
            n[0] = 0;
            alive[0] = (Boolean) c[0];
            alive[1] = (Boolean) c[1];
            assertEquals(c[3], LineRecheck.run(dns, probe, m, repick, (LineRecheck.Pause) c[2]));
            assertEquals(c[4], String.join(",", log));
        }
    }

    /** Best alive priority wins; the request floor only when none is alive and it is a candidate. */
    @Test
    public void endpointElection() {
        List<String> up = new ArrayList<>();
        // No network is used: hosts listed in up get a body holding the marker, and every other
        // host gets one without it.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(ch -> new Response.Builder()
                .request(ch.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(up.contains(ch.request().url().host()) ? "x magic" : "nope", null))
                .build()).build();
        EndpointElection e = new EndpointElection(new ReachabilityProbe(client, "magic"), ReachBudget.TIGHT);
        RemoteConfig.Endpoint a = new RemoteConfig.Endpoint("https://a.example", 0);
        RemoteConfig.Endpoint b = new RemoteConfig.Endpoint("https://b.example", 1);
        RemoteConfig.Endpoint c = new RemoteConfig.Endpoint("https://c.example", 2);
        up.addAll(Arrays.asList("c.example", "b.example"));
        // c and b are up and a is down. b wins with priority 1 over c's 2, so a lower number ranks
        // higher.
        EndpointElection.Result r = e.elect(Arrays.asList(c, a, b), "https://a.example");
        assertEquals("https://b.example", r.origin);
        // The outcome at index 1 is dead, and a is the only endpoint down.
        assertEquals(Arrays.asList(3, 2, false), Arrays.asList(r.probed, r.alive, r.outcomes.get(1).alive));
        up.clear();
        // With nothing alive, the floor a is returned because it is among the candidates.
        assertEquals("https://a.example", e.elect(Arrays.asList(a, b), "https://a.example").origin);
        // The floor is not among the candidates, so the result is empty.
        assertTrue(e.elect(Arrays.asList(b, c), "https://a.example").isEmpty());
        assertTrue(e.elect(Collections.emptyList(), null).isEmpty());
        // Drops every endpoint whose origin is in the given set.
        assertEquals(Collections.singletonList(b),
                EndpointElection.excluding(Arrays.asList(a, b), Collections.singleton("https://a.example")));
    }
}
