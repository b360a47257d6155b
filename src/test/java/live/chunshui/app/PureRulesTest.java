/*
 * Plain JUnit tests, with no Android runtime, of the pure rule classes. They cover RemoteConfig
 * parsing, UpdateOffer, config signatures and trust baselines, address filtering, ordering and
 * resolution outcomes, and reach budgets. They also cover main-frame policy, the coordinator and
 * navigation tracker, line switching, host and port rules, consent and retry policies, and
 * allowlist matching. BASE is a valid config document: each rejection case changes one field of
 * it, and base() parses it with release notes added. Most tests compare exact outputs for literal
 * inputs; mainFrameCoordinator instead records every Host callback into a log and compares the
 * whole sequence.
 */
package live.chunshui.app;

import static org.junit.Assert.*;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

/** Rules of the pure classes the jobs rest on (no Android runtime). */
public class PureRulesTest {

    /**
     * Valid document whose details are checked later: b has a trailing slash, priorities 1, 0, 1
     * test ordering, 3.0 must read as the integer 3, the version name is padded, releasedAt "bad"
     * must become empty, and app p overrides only latestVersion.
     */
    static final String BASE = "{\"endpoints\":[{\"url\":\"https://b.example/\",\"priority\":1},"
            + "{\"url\":\"https://A.example:8443\",\"priority\":0},{\"url\":\"https://c.example\",\"priority\":1}],"
            + "\"probeMagic\":\"m\",\"minSupportedVersion\":3.0,\"latestVersion\":9,"
            + "\"downloadUrl\":\"https://d.example/app\",\"killSwitch\":false,\"dohResolvers\":[],"
            + "\"webviewMinChromium\":100,\"rolloutPercent\":100,\"apkSha256\":null,"
            + "\"latestRelease\":{\"versionCode\":9,\"versionName\":\" v9 \",\"releasedAt\":\"bad\"},"
            + "\"apps\":{\"p\":{\"latestVersion\":12}}}";

    /**
     * Adds 12 notes: a number, a blank, 150 x's and n1 to n9. remoteConfigAccepted expects the
     * number and blank dropped, the long note cut to 120 characters, and then n1 to n7, eight in
     * all.
     */
    static RemoteConfig base() throws Exception {
        JSONObject d = new JSONObject(BASE);
        JSONArray notes = new JSONArray().put(1).put(" ").put(new String(new char[150]).replace('\0', 'x'));
        for (int i = 1; i <= 9; i++) notes.put("n" + i);
        d.getJSONObject("latestRelease").put("notes", notes);
        return RemoteConfig.parse(d.toString());
    }

    static InetAddress ip(String s) throws Exception {
        return InetAddress.getByName(s);
    }

    /**
     * Builds the IPv4-mapped address ::ffff:a.b.c.d (bytes 10 and 11 set to 0xff, the last four
     * bytes the IPv4 address); Inet6Address.getByAddress keeps it an Inet6Address, where getByName
     * would turn it into IPv4.
     */
    static InetAddress mapped(int a, int b, int c, int d) throws Exception {
        byte[] x = new byte[16];
        x[10] = x[11] = (byte) 0xff;
        x[12] = (byte) a; x[13] = (byte) b; x[14] = (byte) c; x[15] = (byte) d;
        return Inet6Address.getByAddress(null, x, -1);
    }

    /** Each rejection names its field and reason; the first failing field wins. */
    @Test
    public void remoteConfigRejections() throws Exception {
        // 33 endpoints, one over the 32 allowed.
        StringBuilder many = new StringBuilder("[");
        for (int i = 0; i < 33; i++) many.append(i > 0 ? "," : "").append("{\"url\":\"https://a.example\",\"priority\":0}");
        // Each case is field, replacement JSON (null removes the field) and the expected start of
        // the rejection message.
        String[][] cases = {
            {"endpoints", null, "endpoints: must be a non-empty array"},
            {"endpoints", many + "]", "endpoints: must have at most 32"},
            {"endpoints", "[5]", "endpoints[0]: must be an object"},
            {"endpoints", "[{\"url\":\"http://a.example\",\"priority\":0}]", "endpoints[0].url: must use https"},
            {"endpoints", "[{\"url\":\"https://a_b.example\",\"priority\":0}]", "endpoints[0].url: must have a host"},
            {"endpoints", "[{\"url\":\"https://a.example:0\",\"priority\":0}]", "endpoints[0].url: port must be"},
            {"endpoints", "[{\"url\":\"https://a.example\",\"priority\":0},{\"url\":\"https://a.example.\",\"priority\":0}]",
                    "endpoints[1].url: host must be ascii"},
            {"endpoints", "[{\"url\":\"https://a.example\",\"priority\":\"1\"}]", "endpoints[0].priority: must be a number"},
            {"probeMagic", "\"\"", "probeMagic: must be"},
            {"minSupportedVersion", "2.5", "minSupportedVersion: must be"},
            {"downloadUrl", null, "downloadUrl: must be a non-empty string"},
            {"killSwitch", "\"true\"", "killSwitch: must be a boolean"},
            {"dohResolvers", "{}", "dohResolvers: must be an array"},
            {"dohResolvers", "[\"https://ok.example/q\",\"https://a b\"]", "dohResolvers[1]: must be a valid absolute URL"},
            {"webviewMinChromium", "-1", "webviewMinChromium: must be"},
            {"rolloutPercent", "\"50\"", "rolloutPercent: must be"},
            {"rolloutPercent", "100.5", "rolloutPercent: must be"},
            {"apkSha256", "\"" + new String(new char[64]).replace('\0', 'A') + "\"", "apkSha256: must be"},
            {"apps", "null", "apps: must be an object"},
            {"apps", "{\"p\":1}", "apps.p: must be an object"},
            {"apps", "{\"p\":{\"minSupportedVersion\":-1}}", "apps.p.minSupportedVersion: must be"},
            {"apps", "{\"p\":{\"latestVersion\":1.5}}", "apps.p.latestVersion: must be"},
            {"apps", "{\"p\":{\"downloadUrl\":\"ftp://x.example\"}}", "apps.p.downloadUrl: must use https"},
        };
        List<String> wrong = new ArrayList<>();
        for (String[] c : cases) {
            JSONObject d = new JSONObject(BASE);
            // JSONTokener.nextValue turns the replacement text into a JSON value, so "\"true\""
            // becomes a string and "null" becomes JSON null.
            if (c[1] == null) d.remove(c[0]); else d.put(c[0], new JSONTokener(c[1]).nextValue());
            try {
                RemoteConfig.parse(d.toString());
                wrong.add(c[2] + " <- accepted");
            } catch (RemoteConfig.Rejection e) {
                // Mismatches are collected rather than asserted, so one run reports every failing
                // case at once.
                if (!e.getMessage().startsWith(c[2])) wrong.add(c[2] + " <- " + e.getMessage());
            }
        }
        try {
            // A root that is not an object is rejected with the field "(root)".
            RemoteConfig.parse("[1]");
            wrong.add("(root) <- accepted");
        } catch (RemoteConfig.Rejection e) {
            assertEquals("(root)", e.field);
        }
        assertEquals(Collections.emptyList(), wrong);
    }

    /** An accepted document: slash stripped, stable priority order, per-app fallback, release notes capped. */
    @Test
    public void remoteConfigAccepted() throws Exception {
        RemoteConfig c = base();
        // The trailing slash is stripped from b's URL.
        assertEquals("https://b.example", c.endpoints.get(0).url);
        List<String> order = new ArrayList<>();
        for (RemoteConfig.Endpoint e : c.endpointsByPriority()) order.add(e.url);
        // Sorting by priority is stable: A with 0 first, then b and c, both 1, in document order.
        assertEquals(Arrays.asList("https://A.example:8443", "https://b.example", "https://c.example"), order);
        assertEquals(3, c.minSupportedVersion);
        assertTrue(c.dohResolvers.isEmpty());
        RemoteConfig.UpdateChannel p = c.updateChannelFor("p");
        // App p takes latestVersion 12 from its own entry and the minimum version and download URL
        // from the top level.
        assertEquals(Arrays.asList(3, 12, "https://d.example/app"), Arrays.asList(p.minSupportedVersion, p.latestVersion, p.downloadUrl));
        // An app with no entry falls back to the top-level latestVersion 9.
        assertEquals(9, c.updateChannelFor("q").latestVersion);
        RemoteConfig.LatestRelease r = c.latestReleaseFor(9);
        assertEquals("v9", r.versionName);
        // The padded version name is trimmed and the unparseable release date becomes empty.
        assertEquals("", r.releasedAt);
        assertEquals(8, r.notes.size());
        assertEquals(120, r.notes.get(0).length());
        assertEquals("n7", r.notes.get(7));
        // Release details exist only for the exact version 9, so 12 gets none.
        assertNull(c.latestReleaseFor(12));
    }

    /** Offer only when newer and not snoozed; per-app channel; notes only for the exact version. */
    @Test
    public void updateOfferFrom() throws Exception {
        RemoteConfig c = base();
        // Ten snooze periods, so now minus a full period stays positive.
        long now = 10 * UpdateOffer.SNOOZE_MS;
        assertNull(UpdateOffer.from(null, "q", 8, 0, 0, now));
        // The installed version 9 already equals the latest, so there is no offer.
        assertNull(UpdateOffer.from(c, "q", 9, 0, 0, now));
        // Version 9 was dismissed a second ago, inside the snooze period, so there is no offer.
        assertNull(UpdateOffer.from(c, "q", 8, 9, now - 1000, now));
        // Dismissed exactly SNOOZE_MS ago, the offer is back, with the release name and the capped
        // notes.
        UpdateOffer o = UpdateOffer.from(c, "q", 8, 9, now - UpdateOffer.SNOOZE_MS, now);
        assertEquals(9, o.versionCode);
        assertEquals("https://d.example/app", o.downloadUrl);
        assertEquals("v9", o.versionName);
        assertEquals(8, o.notes.size());
        // App p's latest is 12, so a dismissal of 9 made at this instant does not hide it; with no
        // release details for 12 the name is empty and there are no notes.
        o = UpdateOffer.from(c, "p", 9, 9, now, now);
        assertEquals(12, o.versionCode);
        assertEquals("", o.versionName);
        assertTrue(o.notes.isEmpty());
    }

    /** Signature over the canonical form (sorted keys, top-level envelope skipped) with a test key. */
    @Test
    public void configSignature() throws Exception {
        // A fresh P-256 key pair on each run, so no fixed key is needed.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        // The expected canonical form: keys sorted at each level, the top-level keyId and sig
        // absent, the nested sig kept, and -0.0 written as 0.
        String canon = "{\"a\":{\"c\":true,\"sig\":\"n\"},\"b\":[1,\"x\\n\"],\"y\":1.5,\"z\":0}";
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(canon.getBytes("UTF-8"));
        String sig = Base64.getEncoder().encodeToString(s.sign());
        String pub = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
        Map<String, String> keys = new HashMap<>();
        keys.put("k1", pub);
        keys.put("k2", pub);
        // The same content with keys out of order and z as -0.0, which must canonicalize to canon.
        String doc = "{\"keyId\":\"k1\",\"z\":-0.0,\"b\":[1,\"x\\n\"],\"a\":{\"sig\":\"n\",\"c\":true},\"y\":1.5}";
        JSONObject d = new JSONObject(doc).put("sig", sig);
        assertEquals(canon, ConfigSignature.canonicalize(d));
        assertTrue(ConfigSignature.verify(d, keys));
        // k2 maps to the same public key, so naming it verifies too.
        assertTrue(ConfigSignature.verify(new JSONObject(d.toString()).put("keyId", "k2"), keys));
        // Any changed value, here y, breaks the signature.
        assertFalse(ConfigSignature.verify(new JSONObject(d.toString()).put("y", 2), keys));
        JSONObject nested = new JSONObject(d.toString());
        // A nested sig is part of the signed content, so changing it fails verification.
        nested.getJSONObject("a").put("sig", "m");
        assertFalse(ConfigSignature.verify(nested, keys));
        // An unknown key id, a missing signature, an empty key map, an unparseable key and a null
        // document all give false rather than throwing.
        assertFalse(ConfigSignature.verify(new JSONObject(d.toString()).put("keyId", "k3"), keys));
        assertFalse(ConfigSignature.verify(new JSONObject(doc), keys));
        assertFalse(ConfigSignature.verify(d, Collections.emptyMap()));
        assertFalse(ConfigSignature.verify(d, Collections.singletonMap("k1", "-----BEGIN")));
        assertFalse(ConfigSignature.verify(null, keys));
    }

    /** Bad signature, unversioned, rollback, equal, upgrade and first baseline. */
    @Test
    public void configTrust() {
        // A bad signature is rejected and the baseline stays at 5.
        ConfigTrust.Verdict v = ConfigTrust.accepts(false, 9, 5);
        assertEquals(Arrays.asList(false, "bad_signature", 5), Arrays.asList(v.accepted, v.reason, v.newBaseline));
        // Version 0 is accepted without moving the baseline.
        v = ConfigTrust.accepts(true, 0, 5);
        assertEquals(Arrays.asList(true, null, 5), Arrays.asList(v.accepted, v.reason, v.newBaseline));
        // Version 4 below baseline 5 is a rollback; 5 is accepted and keeps the baseline at 5; 7
        // raises it to 7.
        v = ConfigTrust.accepts(true, 4, 5);
        assertEquals(Arrays.asList(false, "rollback", 5), Arrays.asList(v.accepted, v.reason, v.newBaseline));
        assertEquals(5, ConfigTrust.accepts(true, 5, 5).newBaseline);
        assertEquals(7, ConfigTrust.accepts(true, 7, 5).newBaseline);
        // With no baseline yet any signed version is accepted and becomes the baseline.
        v = ConfigTrust.accepts(true, 1, ConfigTrust.NO_BASELINE);
        assertTrue(v.accepted);
        assertEquals(1, v.newBaseline);
    }

    /** Every bogus class, embedded IPv4 judged as IPv4, CGNAT bounds, and keepUsable's order. */
    @Test
    public void addressFilter() throws Exception {
        InetAddress[] bogus = {null, ip("0.0.0.0"), ip("127.0.0.1"), ip("169.254.1.1"), ip("192.168.1.1"),
                ip("224.0.0.1"), ip("0.1.2.3"), ip("255.255.255.255"), ip("100.64.0.0"), ip("100.127.255.255"),
                ip("::1"), ip("fe80::1"), ip("fc00::1"), ip("fd12::1"), mapped(10, 0, 0, 1), ip("::a00:1"),
                ip("64:ff9b::a00:1")};
        for (InetAddress a : bogus) assertTrue(String.valueOf(a), AddressFilter.isBogus(a));
        InetAddress[] usable = {ip("8.8.8.8"), ip("100.63.255.255"), ip("100.128.0.0"), ip("2001:4860::8888"),
                mapped(8, 8, 8, 8), ip("64:ff9b::808:808"), ip("64:ff9b:1::a00:1")};
        for (InetAddress a : usable) assertFalse(a.toString(), AddressFilter.isBogus(a));
        assertEquals(Arrays.asList(usable[3], usable[0]),
                AddressFilter.keepUsable(Arrays.asList(usable[3], null, bogus[2], usable[0])));
        assertTrue(AddressFilter.keepUsable(null).isEmpty());
        // DestinationPolicy also forbids a private IPv4 address.
        assertTrue(DestinationPolicy.isForbiddenAddress(ip("10.0.0.1")));
    }

    /** v4 first, alternating, tail appended, null kept as v4; single family unchanged. */
    @Test
    public void addressOrder() throws Exception {
        InetAddress a6 = ip("2001:db8::1"), b4 = ip("1.1.1.1"), c4 = ip("8.8.8.8");
        // Trace: v4 = [b4, c4, null] (null counts as v4) and v6 = [a6]; alternating from v4 gives
        // b4, a6, c4, then the rest, null.
        assertEquals(Arrays.asList(b4, a6, c4, null), AddressOrder.interleaveByFamily(Arrays.asList(a6, b4, c4, null)));
        // A list of one family keeps its order.
        assertEquals(Arrays.asList(c4, b4), AddressOrder.interleaveByFamily(Arrays.asList(c4, b4)));
        assertTrue(AddressOrder.interleaveByFamily(null).isEmpty());
    }

    /** Nothing answered, timeout, sinkhole outranking timeout, partial drop keeping duplicates. */
    @Test
    public void resolutionOutcome() throws Exception {
        // No answers at all degrade as all_resolvers_failed, with nothing answered and no
        // sinkhole.
        ResolutionOutcome o = ResolutionOutcome.classify(null);
        assertEquals("all_resolvers_failed", o.degradeReason());
        assertFalse(o.anyAnswered || o.isSinkhole());
        // Empty and null answers with the second argument true degrade as resolver_timeout.
        o = ResolutionOutcome.classify(Arrays.asList(Collections.emptyList(), null), true);
        assertEquals("resolver_timeout", o.degradeReason());
        assertFalse(o.anyAnswered);
        // Only a bogus answer is a sinkhole, and its reason outranks a timeout.
        o = ResolutionOutcome.classify(Collections.singletonList(Collections.singletonList(ip("10.0.0.1"))), true);
        assertTrue(o.isSinkhole());
        assertEquals("sinkhole_filtered", o.degradeReason());
        InetAddress g = ip("8.8.8.8");
        // Bogus entries are dropped but duplicates kept, so the clean list is [g, g]; a clean
        // answer means no sinkhole and no degradation.
        o = ResolutionOutcome.classify(Arrays.asList(Arrays.asList(ip("10.0.0.1"), g), Collections.singletonList(g)), true);
        assertEquals(Arrays.asList(g, g), o.clean);
        assertTrue(o.sawBogus && o.anyAnswered);
        assertFalse(o.isSinkhole());
        assertNull(o.degradeReason());
    }

    /** Component floor, call must cover DNS+connect+read, outer must cover call. */
    @Test
    public void reachBudget() {
        assertEquals(4, ReachBudget.TIGHT.dnsWorstWaitSeconds());
        assertEquals(3, ReachBudget.TIGHT.dnsRaceWindowSeconds());
        // The last argument is the outer deadline; 8 covers a call budget of 8.
        assertEquals(8, new ReachBudget(2, 2, 2, 8, 8).outerDeadlineSeconds);
        // Rejected rows: a zero component; call budget 7, where 8 passes; outer deadline 7, below
        // the call budget of 8.
        int[][] bad = {{0, 2, 2, 8, 9}, {2, 2, 2, 7, 9}, {2, 2, 2, 8, 7}};
        for (int[] b : bad) {
            try {
                new ReachBudget(b[0], b[1], b[2], b[3], b[4]);
                fail(Arrays.toString(b));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** Nothing elected, another origin, spent budget, re-elect; and the origin comparison. */
    @Test
    public void mainFramePolicyAndOrigins() {
        String m = "https://m.example";
        // With nothing elected a failure shows the origin error.
        assertEquals(MainFramePolicy.Action.SHOW_ORIGIN_ERROR, MainFramePolicy.decide(m, null, false));
        // A failure on another origin shows the link error.
        assertEquals(MainFramePolicy.Action.SHOW_LINK_ERROR, MainFramePolicy.decide("https://o.example/", m, true));
        // A failure on the elected origin shows the origin error when the third argument is true,
        // and re-elects when it is false.
        assertEquals(MainFramePolicy.Action.SHOW_ORIGIN_ERROR, MainFramePolicy.decide(m + "/x", m, true));
        assertEquals(MainFramePolicy.Action.REELECT, MainFramePolicy.decide(m + "/x", m, false));
        // Scheme and host compare case-insensitively, 443 equals the default https port, and path
        // and query are ignored.
        assertTrue(Origins.isSameOrigin("HTTPS://M.Example:443/a?b", m));
        // An unknown scheme still compares by scheme and host.
        assertTrue(Origins.isSameOrigin("foo://h", "foo://h/x"));
        // A different port, a different scheme, a URL without a host (even against itself), an
        // unparseable URL and null all fail.
        assertFalse(Origins.isSameOrigin("https://m.example:8443", m));
        assertFalse(Origins.isSameOrigin("http://m.example", m));
        assertFalse(Origins.isSameOrigin("mailto:a@m.example", "mailto:a@m.example"));
        assertFalse(Origins.isSameOrigin("https://m example", m));
        assertFalse(Origins.isSameOrigin(null, m));
    }

    /** Restart budget, overlays, Back order, commits and TLS failures through a recording Host. */
    @Test
    public void mainFrameCoordinator() {
        List<String> log = new ArrayList<>();
        // Each Host callback appends a tag, so the whole sequence of effects can be compared at
        // once.
        MainFrameCoordinator.Host h = new MainFrameCoordinator.Host() {
            public void showOverlay(MainFrameCoordinator.Screen s) { log.add("show " + s); }
            public void hideOverlay() { log.add("hide"); }
            public void restartGate() { log.add("restart"); }
            public void minimise() { log.add("minimise"); }
            public void goBack() { log.add("back"); }
            public void cancelWatchdog() { log.add("cancel"); }
        };
        MainFrameCoordinator.Session s = new MainFrameCoordinator.Session();
        MainFrameCoordinator c = new MainFrameCoordinator(h, s);
        String m = "https://m.example", o = "https://o.example/p";
        c.setElectedOrigin(m);
        // Trace: the failure on o shows the link error; the failure on m cancels the watchdog and
        // restarts (1); the TLS failure on o shows the link error again; Back hides the overlay,
        // goes back, and minimises when it cannot go back.
        c.onFailed(o);
        c.onFailed(m + "/x");
        c.onTlsFailed(o, false);
        c.onBackPressed(true);
        c.onBackPressed(true);
        c.onBackPressed(false);
        // A TLS failure on the elected origin cancels the watchdog, restarts (2) and remembers the
        // origin in tlsRejected; onGateRequired restarts a third time.
        c.onTlsFailed(m + "/", true);
        assertEquals(Collections.singleton(m), new java.util.HashSet<>(s.tlsRejected));
        c.onGateRequired();
        assertEquals(3, c.gateRestarts());
        // With the budget spent, the gate request and the next failure on m show the origin error
        // instead of restarting.
        c.onGateRequired();
        c.onFailed(m);
        assertEquals(Arrays.asList("show LINK_ERROR", "cancel", "restart", "show LINK_ERROR", "hide", "back", "minimise",
                "cancel", "restart", "restart", "show ORIGIN_ERROR", "cancel", "show ORIGIN_ERROR"), log);
        log.clear();
        // Commits of m with true and of o leave the count at 3; a commit of m with false resets it
        // to 0 and clears tlsRejected.
        c.onCommitted(m, true);
        c.onCommitted(o, false);
        assertEquals(3, c.gateRestarts());
        c.onCommitted(m + "/home", false);
        assertEquals(0, c.gateRestarts());
        assertTrue(s.tlsRejected.isEmpty());
        // After that commit, failures on m no longer restart the gate or fill tlsRejected; retry
        // hides the overlay and the first-paint timeout shows TIMEOUT, leaving the overlay up.
        c.onFailed(m);
        c.onTlsFailed(m, true);
        c.onRetry();
        c.onFirstPaintTimeout();
        assertEquals(0, c.gateRestarts());
        assertTrue(s.tlsRejected.isEmpty());
        assertEquals(Arrays.asList("cancel", "hide", "cancel", "cancel", "cancel", "show ORIGIN_ERROR", "hide",
                "show TIMEOUT"), log);
        assertTrue(c.isOverlayUp());
    }

    /** Pending failure, approved navigation and the elected origin only before the first paint. */
    @Test
    public void navigationTracker() {
        NavigationTracker t = new NavigationTracker();
        t.setElectedOrigin("https://m.example");
        // Before paint a TLS failure on the elected origin counts as a main-frame failure; null
        // and unapproved origins do not.
        assertTrue(t.isMainFrameTlsFailure("https://m.example/x"));
        assertFalse(t.isMainFrameTlsFailure(null));
        assertFalse(t.isMainFrameTlsFailure("https://o.example/"));
        t.navigationApproved("https://o.example/p");
        // After a navigation is approved, another URL on the same origin counts too.
        assertTrue(t.isMainFrameTlsFailure("https://o.example/q"));
        // onFailed marks a pending failure and drops the approval; onStarted, or a new approval,
        // clears the pending failure.
        t.onFailed();
        assertTrue(t.commitFollowsFailure());
        assertFalse(t.isMainFrameTlsFailure("https://o.example/q"));
        t.onStarted("https://o.example/");
        assertFalse(t.commitFollowsFailure());
        t.onFailed();
        t.navigationApproved("https://o.example/");
        assertFalse(t.commitFollowsFailure());
        // After the first paint the elected origin no longer counts; isElectedOrigin ignores case
        // and the default port.
        t.onPainted();
        assertFalse(t.isMainFrameTlsFailure("https://m.example/x"));
        assertTrue(t.isElectedOrigin("https://M.example:443/"));
        assertFalse(t.isElectedOrigin(null));
    }

    /** Configured order first, probe-only lines appended, last status wins, labels; switch rule. */
    @Test
    public void lineSwitch() {
        // Configured lines [a, b, a, blank, null] become a, b; probe entries are "url status", and
        // c is appended from them, "nomark" and null are skipped, and b's later "dead" overrides
        // "alive".
        List<LineSwitch.Option> opts = LineSwitch.optionsFrom(
                Arrays.asList("https://a", "https://b", "https://a", " ", null),
                Arrays.asList("https://b alive", "https://c alive", "nomark", null, "https://b dead"),
                "https://c");
        List<String> labels = new ArrayList<>();
        for (LineSwitch.Option o : opts) labels.add(o.label());
        // Labels drop the scheme; b gets its suffix from its dead status, and c gets the suffix
        // for the third argument.
        assertEquals(Arrays.asList("a", "b(探测时不可用)", "c(当前)"), labels);
        // a was never probed, so its status is null.
        assertNull(opts.get(0).alive);
        // A switch happens when the first argument is non-empty and differs from the second, null
        // second included.
        assertTrue(LineSwitch.shouldSwitch("x", null));
        assertFalse(LineSwitch.shouldSwitch("x", "x"));
        assertFalse(LineSwitch.shouldSwitch("", "y"));
        assertFalse(LineSwitch.shouldSwitch(null, "y"));
    }

    /** Authority split after the last ']', port text rules, web ports only. */
    @Test
    public void hostPortAndDestinationPolicy() {
        // The port is split after the last ']', so IPv6 colons are not read as a port and the
        // brackets are kept.
        HostPort hp = HostPort.split("[::1]:8443", 80);
        assertEquals("[::1]", hp.host);
        assertEquals(Integer.valueOf(8443), hp.port);
        assertEquals(Integer.valueOf(443), HostPort.split("[::1]", 443).port);
        // An empty port takes the default; port 0 gives null.
        assertEquals(Integer.valueOf(80), HostPort.split("h:", 80).port);
        assertNull(HostPort.split("h:0", 80).port);
        assertEquals(Integer.valueOf(80), DestinationPolicy.parsePort(null, 80));
        // parsePort: null takes the default; blank, non-digit and anything above 65535 give null.
        assertNull(DestinationPolicy.parsePort(" ", 80));
        assertNull(DestinationPolicy.parsePort("8a", 80));
        assertEquals(Integer.valueOf(65535), DestinationPolicy.parsePort("65535", 80));
        assertNull(DestinationPolicy.parsePort("65536", 80));
        // 80 and 443 are allowed; 8080 is not.
        assertTrue(DestinationPolicy.isAllowedPort(80) && DestinationPolicy.isAllowedPort(443));
        assertFalse(DestinationPolicy.isAllowedPort(8080));
    }

    /** Consent versions, gate restart budget, proven origin epoch, remote-origin load and retries. */
    @Test
    public void consentGateAndRetryPolicies() {
        assertEquals(ConsentPolicy.CURRENT, ConsentPolicy.migrateLegacy(true));
        assertEquals(ConsentPolicy.NONE, ConsentPolicy.migrateLegacy(false));
        // Consent 2 satisfies a requirement of 1 but not the reverse, and 0 never satisfies, even
        // a requirement of 0.
        assertTrue(ConsentPolicy.satisfied(2, 1));
        assertFalse(ConsentPolicy.satisfied(1, 2));
        assertFalse(ConsentPolicy.satisfied(0, 0));
        // 2 may restart the gate; 3 may not.
        assertTrue(ShellGatePolicy.mayRestartGate(2));
        assertFalse(ShellGatePolicy.mayRestartGate(3));
        // Epoch 0 proves the origin; -1 gives null.
        assertEquals("o", ShellGatePolicy.provenOriginFor("o", 0));
        assertNull(ShellGatePolicy.provenOriginFor("o", -1));
        // Loading a remote origin needs a non-empty origin and both flags true.
        assertFalse(ShellGatePolicy.mayLoadRemoteOrigin("", true, true));
        assertFalse(ShellGatePolicy.mayLoadRemoteOrigin("o", false, true));
        assertFalse(ShellGatePolicy.mayLoadRemoteOrigin("o", true, false));
        assertTrue(ShellGatePolicy.mayLoadRemoteOrigin("o", true, true));
        // Retry while the attempt is at most 2 and the flag is true; backoff is 2000 ms after
        // attempt 1 and 4000 ms after attempt 2.
        assertTrue(ElectionRetry.shouldRetry(2, true));
        assertFalse(ElectionRetry.shouldRetry(3, true));
        assertFalse(ElectionRetry.shouldRetry(1, false));
        assertEquals(Arrays.asList(2000L, 4000L),
                Arrays.asList(ElectionRetry.backoffMillisAfter(1), ElectionRetry.backoffMillisAfter(2)));
    }

    /** "*.h" matches only subdomains of h, others exactly, case-insensitive. */
    @Test
    public void allowlistMatchesAny() {
        // The null entry is skipped; "*.Example.com" matches deeper subdomains in any case, but
        // not example.com itself or evilexample.com; "discord.com" matches only itself; an empty
        // host matches nothing.
        List<String> p = Arrays.asList(null, "*.Example.com", "discord.com");
        assertTrue(DynamicAllowlist.matchesAny(p, "a.b.EXAMPLE.com"));
        assertFalse(DynamicAllowlist.matchesAny(p, "example.com"));
        assertFalse(DynamicAllowlist.matchesAny(p, "evilexample.com"));
        assertTrue(DynamicAllowlist.matchesAny(p, "Discord.com"));
        assertFalse(DynamicAllowlist.matchesAny(p, "x.discord.com"));
        assertFalse(DynamicAllowlist.matchesAny(p, ""));
    }
}
