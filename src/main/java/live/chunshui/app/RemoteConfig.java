package live.chunshui.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote app-config served at {@code /app-config.json}: the endpoint pool, the update fields
 * (minSupportedVersion / latestVersion / downloadUrl / killSwitch), the DoH resolver list, the probe
 * magic and the WebView version floor.
 */
public final class RemoteConfig {

    /** The probe magic the built-in config expects. */
    public static final String BUILTIN_PROBE_MAGIC = "chunshui-endpoint-alive-7f3a9c2e";

    /** Path of the config document on every endpoint. */
    public static final String CONFIG_PATH = "/app-config.json";

    /** Path of the reachability probe. */
    public static final String PROBE_PATH = "/probe.txt";

    /** Upper bound on {@code endpoints}. */
    private static final int MAX_ENDPOINTS = 32;

    /** Config signing key id → public key (DER SPKI, base64). */
    public static final Map<String, String> CONFIG_SIGNING_KEYS;
    static {
        // Key ids map to base64 DER public keys. The map is wrapped read-only below, so the set of
        // accepted signing ids is fixed once the class loads.
        Map<String, String> keys = new HashMap<>();
        keys.put("cfg-2026-08",
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEb5xquXD8ox87UsUqhgpEq40Zr+"
                        + "FqdlA7sO/lbCewhbew5wYYtKwz911L+z3diSrOLGqoEc3CLpOWVQGTM3xcxA==");
        CONFIG_SIGNING_KEYS =
                Collections.unmodifiableMap(keys);
    }

    /** Endpoints compiled into the APK, used when no config has been fetched or cached. */
    public static final List<Endpoint> BUILTIN_POOL = Collections.unmodifiableList(Arrays.asList(
            new Endpoint("https://mirror1.example", 0),
            new Endpoint("https://mirror2.example", 1),
            new Endpoint("https://mirror3.example", 2),
            new Endpoint("https://mirror4.example", 3),
            new Endpoint("https://mirror5.example", 4)));

    /**
     * Resolvers for the built-in config. builtin() copies this list, so a config never holds this
     * instance itself.
     */
    public static final List<String> BUILTIN_DOH_RESOLVERS = Collections.unmodifiableList(Arrays.asList(
            "https://doh.pub/dns-query",
            "https://cloudflare-dns.com/dns-query"));

    /** OAuth provider hosts the login flow navigates to, allowed in addition to the pool hosts. */
    public static final List<String> OAUTH_HOSTS =
            Collections.unmodifiableList(Arrays.asList(
                    "oauth.telegram.org",
                    "discord.com"));

    /**
     * Lowercase ASCII labels of letters, digits and hyphens, none starting or ending with a
     * hyphen, joined by single dots. checkHttpsUrl lowercases before matching, so
     * "Mirror1.Example" passes, while "a..b", "-a.b" and a trailing dot fail. Label length is not
     * bounded.
     */
    private static final Pattern HOST =
            Pattern.compile("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*$");

    /** Thrown when a fetched document fails validation. The message names the offending field. */
    public static final class Rejection extends Exception {
        /**
         * Path of the failing field in dotted or indexed form, e.g. "endpoints[2].url" or
         * "apps.<pkg>.downloadUrl". It is "(root)" when the document is not a JSON object.
         */
        public final String field;

        Rejection(String field, String detail) {
            super(field + ": " + detail);
            this.field = field;
        }
    }

    /**
     * An immutable pool entry. A lower priority sorts earlier in endpointsByPriority.
     */
    public static final class Endpoint {
        /** Base URL, with a trailing slash stripped. */
        public final String url;
        public final int priority;

        public Endpoint(String url, int priority) {
            this.url = url;
            this.priority = priority;
        }

        /** The endpoint's host, or {@code null} if the url cannot be parsed. */
        public String host() {
            try {
                // Malformed urls throw and registry-style authorities give a null host, so callers
                // must handle null. Catching Exception also covers a null url.
                return new URI(url).getHost();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return url + "(p" + priority + ")";
        }
    }

    /** A per-app update channel. Fields absent from the override fall back to the global fields. */
    public static final class UpdateChannel {
        public final int minSupportedVersion;
        public final int latestVersion;
        public final String downloadUrl;

        UpdateChannel(int minSupportedVersion, int latestVersion, String downloadUrl) {
            this.minSupportedVersion = minSupportedVersion;
            this.latestVersion = latestVersion;
            this.downloadUrl = downloadUrl;
        }
    }

    /** The release notes shown by the in-app updater for one version. */
    public static final class LatestRelease {
        // Caps on the displayed release text.
        static final int MAX_NAME_CHARS = 32;
        /**
         * Counts kept notes, not array entries. Skipped non-string or blank entries do not use a
         * slot.
         */
        static final int MAX_NOTES = 8;
        /**
         * Longer notes are cut, not dropped: a 150-char note keeps its first 120 chars.
         */
        static final int MAX_NOTE_CHARS = 120;

        public final int versionCode;
        public final String versionName;
        /**
         * Only the NNNN-NN-NN digit shape is checked. The value is not parsed as a calendar date.
         */
        public final String releasedAt; // YYYY-MM-DD, or "" when absent
        public final List<String> notes;

        LatestRelease(int versionCode, String versionName, String releasedAt, List<String> notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.releasedAt = releasedAt;
            this.notes = Collections.unmodifiableList(notes);
        }

        /**
         * Best-effort: a {@code latestRelease} that is missing or malformed yields {@code null}
         * rather than rejecting the config. {@code versionCode} and {@code versionName} are required;
         * a bad date becomes "" and bad notes are skipped.
         */
        static LatestRelease parse(Object raw) {
            if (!(raw instanceof JSONObject)) return null;
            JSONObject lr = (JSONObject) raw;
            // isNonNegativeInt accepts 0, so the second test raises the floor to 1.
            if (!isNonNegativeInt(lr.opt("versionCode")) || lr.optInt("versionCode") <= 0) return null;
            Object nameRaw = lr.opt("versionName");
            if (!(nameRaw instanceof String)) return null;
            // Trimmed before the length check, so surrounding whitespace does not count toward
            // MAX_NAME_CHARS.
            String versionName = ((String) nameRaw).trim();
            if (versionName.isEmpty() || versionName.length() > MAX_NAME_CHARS) return null;

            Object dateRaw = lr.opt("releasedAt");
            // A missing, non-string or misshapen date degrades to "" instead of dropping the whole
            // release.
            String releasedAt = dateRaw instanceof String && ((String) dateRaw).matches("\\d{4}-\\d{2}-\\d{2}")
                    ? (String) dateRaw : "";

            List<String> notes = new ArrayList<>();
            JSONArray arr = lr.optJSONArray("notes");
            if (arr != null) {
                // Stops once MAX_NOTES notes have been kept, even if later entries remain.
                for (int i = 0; i < arr.length() && notes.size() < MAX_NOTES; i++) {
                    Object n = arr.opt(i);
                    if (!(n instanceof String)) continue;
                    String note = ((String) n).trim();
                    if (note.isEmpty()) continue;
                    notes.add(note.length() > MAX_NOTE_CHARS ? note.substring(0, MAX_NOTE_CHARS) : note);
                }
            }
            // versionCode is read again here. The checks above proved it is a whole number of at
            // least 1.
            return new LatestRelease(lr.optInt("versionCode"), versionName, releasedAt, notes);
        }
    }

    // --- global fields ------------------------------------------------------------------

    public final List<Endpoint> endpoints;
    public final String probeMagic;
    public final int minSupportedVersion;
    public final int latestVersion;
    /**
     * 0 when the document omits it. ConfigTrust compares it against the stored baseline.
     */
    public final int configVersion;
    /**
     * issuedAt and expiresAt are passed through as given, or "" when absent.
     */
    public final String issuedAt;
    public final String expiresAt;
    public final String downloadUrl;
    public final boolean killSwitch;
    public final List<String> dohResolvers;
    public final int webviewMinChromium;

    /**
     * Keyed by package id. Empty when the document has no apps object.
     */
    private final Map<String, UpdateChannel> appOverrides;
    private final LatestRelease latestRelease;

    private RemoteConfig(List<Endpoint> endpoints, String probeMagic, int minSupportedVersion,
                         int latestVersion, int configVersion, String issuedAt, String expiresAt,
                         String downloadUrl, boolean killSwitch, List<String> dohResolvers,
                         int webviewMinChromium, Map<String, UpdateChannel> appOverrides,
                         LatestRelease latestRelease) {
        this.latestRelease = latestRelease;
        // Lists and the map are wrapped, not copied. parse and builtin hand over fresh collections
        // that nothing else holds.
        this.endpoints = Collections.unmodifiableList(endpoints);
        this.probeMagic = probeMagic;
        this.minSupportedVersion = minSupportedVersion;
        this.latestVersion = latestVersion;
        this.configVersion = configVersion;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.downloadUrl = downloadUrl;
        this.killSwitch = killSwitch;
        this.dohResolvers = Collections.unmodifiableList(dohResolvers);
        this.webviewMinChromium = webviewMinChromium;
        this.appOverrides = Collections.unmodifiableMap(appOverrides);
    }

    // --- decision surface ------------------------------------------------------------------

    /** The update channel for a package id — its override if present, otherwise the global fields. */
    public UpdateChannel updateChannelFor(String packageId) {
        // An override already carries the global values for any fields it omitted (filled in by
        // parseApps), so it is returned whole.
        UpdateChannel override = appOverrides.get(packageId);
        if (override != null) return override;
        return new UpdateChannel(minSupportedVersion, latestVersion, downloadUrl);
    }

    /** The release notes for {@code versionCode}, or {@code null} when the config has none for it. */
    public LatestRelease latestReleaseFor(int versionCode) {
        // Notes are given only for the exact versionCode they describe. Any other version gets
        // null.
        if (latestRelease == null || latestRelease.versionCode != versionCode) return null;
        return latestRelease;
    }

    /** The builtin fallback config — what the shell uses before any config has been fetched. */
    public static RemoteConfig builtin() {
        // All three version numbers are 0 and the dates are "". There is no latestRelease and no
        // per-app overrides, so updateChannelFor yields the global channel for every package.
        return new RemoteConfig(new ArrayList<>(BUILTIN_POOL), BUILTIN_PROBE_MAGIC, 0, 0, 0,
                "", "", "https://mirror1.example/app", false,
                new ArrayList<>(BUILTIN_DOH_RESOLVERS), 108,
                Collections.emptyMap(), null);
    }

    /** Parse and validate a fetched config document. Throws {@link Rejection} on any schema flaw. */
    public static RemoteConfig parse(String document) throws Rejection {
        JSONObject cfg;
        try {
            // org.json rejects a top-level array or any other non-object text with JSONException.
            cfg = new JSONObject(document);
        } catch (JSONException e) {
            throw new Rejection("(root)", "must be a JSON object");
        }

        // --- endpoints -------------------------------------------------------------------
        JSONArray endpointsJson = cfg.optJSONArray("endpoints");
        // optJSONArray returns null both for a missing key and for a non-array value, so both fail
        // here.
        if (endpointsJson == null || endpointsJson.length() == 0) {
            throw new Rejection("endpoints", "must be a non-empty array");
        }
        // The pool size also sets the thread count of RemoteConfigStore's concurrent fetch.
        if (endpointsJson.length() > MAX_ENDPOINTS) {
            throw new Rejection("endpoints", "must have at most " + MAX_ENDPOINTS + " entries");
        }
        List<Endpoint> endpoints = new ArrayList<>();
        for (int i = 0; i < endpointsJson.length(); i++) {
            // optJSONObject yields null for any non-object entry, JSON null included.
            JSONObject e = endpointsJson.optJSONObject(i);
            if (e == null) {
                throw new Rejection("endpoints[" + i + "]", "must be an object");
            }
            // optString stringifies non-string values, which then fail checkHttpsUrl.
            String url = e.optString("url", "");
            String urlError = checkHttpsUrl(url);
            if (urlError != null) {
                throw new Rejection("endpoints[" + i + "].url", urlError);
            }
            Object priority = e.opt("priority");
            // Any JSON number passes, negatives included. optInt truncates a fraction toward zero,
            // e.g. 1.9 becomes 1.
            if (!e.has("priority") || !(priority instanceof Number)) {
                throw new Rejection("endpoints[" + i + "].priority", "must be a number");
            }
            endpoints.add(new Endpoint(stripTrailingSlash(url), e.optInt("priority")));
        }

        // --- probe -----------------------------------------------------------------------
        String probeMagic = cfg.optString("probeMagic", "");
        // optString yields "" for a missing key, so absence and an empty value are rejected alike.
        if (probeMagic.isEmpty()) {
            throw new Rejection("probeMagic", "must be a non-empty string");
        }

        // --- scalars ---------------------------------------------------------------------
        if (!isNonNegativeInt(cfg.opt("minSupportedVersion"))) {
            // Also reached when the key is missing, because opt returns null.
            throw new Rejection("minSupportedVersion", "must be a non-negative integer");
        }
        if (!isNonNegativeInt(cfg.opt("latestVersion"))) {
            throw new Rejection("latestVersion", "must be a non-negative integer");
        }
        // Required at the top level even when every app overrides it, since it is the fallback for
        // apps without their own url.
        String downloadUrl = cfg.optString("downloadUrl", "");
        String downloadUrlError = checkHttpsUrl(downloadUrl);
        if (downloadUrlError != null) {
            throw new Rejection("downloadUrl", downloadUrlError);
        }
        // Only a real JSON boolean passes. The string "true" is rejected.
        if (!(cfg.opt("killSwitch") instanceof Boolean)) {
            throw new Rejection("killSwitch", "must be a boolean");
        }

        // --- dohResolvers ----------------------------------------------------------------
        JSONArray resolversJson = cfg.optJSONArray("dohResolvers");
        // An empty array is accepted and yields no resolvers. Only absence or a non-array fails.
        if (resolversJson == null) {
            throw new Rejection("dohResolvers", "must be an array");
        }
        List<String> dohResolvers = new ArrayList<>();
        for (int i = 0; i < resolversJson.length(); i++) {
            String url = resolversJson.optString(i, "");
            String error = checkHttpsUrl(url);
            if (error != null) {
                throw new Rejection("dohResolvers[" + i + "]", error);
            }
            // Resolver urls are kept as written, without stripTrailingSlash.
            dohResolvers.add(url);
        }

        // --- webviewMinChromium ----------------------------------------------------------
        if (!isNonNegativeInt(cfg.opt("webviewMinChromium"))) {
            throw new Rejection("webviewMinChromium", "must be a non-negative integer");
        }

        // --- rolloutPercent (validated only) ---------------------------------------------
        Object rolloutRaw = cfg.opt("rolloutPercent");
        // Required and range-checked, but not stored in the config.
        if (!(rolloutRaw instanceof Number)) {
            throw new Rejection("rolloutPercent", "must be a number in [0, 100]");
        }
        double rolloutPercent = ((Number) rolloutRaw).doubleValue();
        // NaN compares false both ways, so without the isNaN test it would pass the range check.
        // Both ends are inclusive.
        if (Double.isNaN(rolloutPercent) || Double.isInfinite(rolloutPercent)
                || rolloutPercent < 0.0 || rolloutPercent > 100.0) {
            throw new Rejection("rolloutPercent", "must be a number in [0, 100]");
        }

        // --- apkSha256 (optional; validated only) ----------------------------------------
        if (cfg.has("apkSha256") && !cfg.isNull("apkSha256")
                && !cfg.optString("apkSha256", "").matches("[0-9a-f]{64}")) {
            // Skipped when apkSha256 is absent or JSON null. Uppercase hex fails, and the value is
            // not stored.
            throw new Rejection("apkSha256", "must be 64 lowercase hex chars");
        }

        // These globals become the fallback for every per-app channel below.
        int minSupportedVersion = cfg.optInt("minSupportedVersion");
        int latestVersion = cfg.optInt("latestVersion");

        // --- latestRelease (best-effort) ---
        LatestRelease latestRelease = LatestRelease.parse(cfg.opt("latestRelease"));

        // --- apps (optional per-app overlay) ---
        Map<String, UpdateChannel> appOverrides = parseApps(cfg, minSupportedVersion, latestVersion, downloadUrl);

        return new RemoteConfig(endpoints, probeMagic,
                minSupportedVersion, latestVersion,
                cfg.optInt("configVersion"), cfg.optString("issuedAt", ""), cfg.optString("expiresAt", ""),
                downloadUrl, cfg.optBoolean("killSwitch"), dohResolvers,
                cfg.optInt("webviewMinChromium"), appOverrides, latestRelease);
    }

    /**
     * Parse the optional top-level {@code apps} registry into per-app channels that fall back to
     * the global fields. A config without {@code apps} yields an empty map (global behaviour).
     */
    private static Map<String, UpdateChannel> parseApps(JSONObject cfg, int globalMin, int globalLatest,
                                                        String globalUrl) throws Rejection {
        // has() is true for an explicit JSON null, which then fails the object check.
        if (!cfg.has("apps")) return Collections.emptyMap();
        Object appsRaw = cfg.opt("apps");
        if (!(appsRaw instanceof JSONObject)) {
            throw new Rejection("apps", "must be an object");
        }
        JSONObject appsJson = (JSONObject) appsRaw;
        Map<String, UpdateChannel> overrides = new HashMap<>();
        Iterator<String> keys = appsJson.keys();
        while (keys.hasNext()) {
            String pkg = keys.next();
            Object ch = appsJson.opt(pkg);
            if (!(ch instanceof JSONObject)) {
                throw new Rejection("apps." + pkg, "must be an object");
            }
            JSONObject chJson = (JSONObject) ch;
            // Each omitted field inherits the global value. Apps {"x": {"latestVersion": 9}} keeps
            // the global minimum and url and sets latest to 9.
            int min = globalMin;
            if (chJson.has("minSupportedVersion")) {
                if (!isNonNegativeInt(chJson.opt("minSupportedVersion"))) {
                    throw new Rejection("apps." + pkg + ".minSupportedVersion", "must be a non-negative integer");
                }
                min = chJson.optInt("minSupportedVersion");
            }
            int latest = globalLatest;
            if (chJson.has("latestVersion")) {
                if (!isNonNegativeInt(chJson.opt("latestVersion"))) {
                    throw new Rejection("apps." + pkg + ".latestVersion", "must be a non-negative integer");
                }
                latest = chJson.optInt("latestVersion");
            }
            String url = globalUrl;
            if (chJson.has("downloadUrl")) {
                url = chJson.optString("downloadUrl", "");
                String urlError = checkHttpsUrl(url);
                if (urlError != null) {
                    throw new Rejection("apps." + pkg + ".downloadUrl", urlError);
                }
            }
            // One bad app entry rejects the whole config, not just that app.
            overrides.put(pkg, new UpdateChannel(min, latest, url));
        }
        return overrides;
    }

    /** Endpoints ordered by priority ascending. Stable for ties, so order is deterministic. */
    public List<Endpoint> endpointsByPriority() {
        // Sorts a copy, so endpoints itself stays in document order.
        List<Endpoint> sorted = new ArrayList<>(endpoints);
        // Collections.sort is stable, so equal priorities keep document order.
        Collections.sort(sorted, (a, b) -> Integer.compare(a.priority, b.priority));
        return sorted;
    }

    /** Each endpoint's host plus its subdomain wildcard. */
    public List<String> poolHosts() {
        // Two endpoints on the same host add it twice. No deduplication is done.
        List<String> hosts = new ArrayList<>();
        for (Endpoint e : endpoints) {
            String host = e.host();
            if (host != null && !host.isEmpty()) {
                hosts.add(host);
                hosts.add("*." + host);
            }
        }
        return hosts;
    }

    /** The navigable host allowlist: the pool hosts plus {@link #OAUTH_HOSTS}. */
    public List<String> navigableHosts() {
        List<String> allowed = new ArrayList<>(poolHosts());
        // OAuth hosts are matched exactly, with no wildcard form added.
        allowed.addAll(OAUTH_HOSTS);
        return allowed;
    }

    /**
     * Return an error message for a url that is not an absolute {@code https} url with a plain
     * ascii host and a valid port, or {@code null} if the url passes.
     */
    private static String checkHttpsUrl(String url) {
        if (url == null || url.isEmpty()) return "must be a non-empty string";
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            return "must be a valid absolute URL";
        }
        if (uri.getScheme() == null || !"https".equals(uri.getScheme().toLowerCase(Locale.ROOT))) {
            return "must use https";
        }
        // java.net.URI gives a null host for registry-based authorities, such as one containing an
        // underscore, so those fail here.
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            return "must have a host";
        }
        if (!HOST.matcher(host.toLowerCase(Locale.ROOT)).matches()) {
            return "host must be ascii letters, digits, hyphens and dots";
        }
        // -1 means the url names no port. An explicit port, 0 included, must lie in [1, 65535].
        int port = uri.getPort();
        if (port != -1 && (port < 1 || port > 65535)) {
            return "port must be in [1, 65535]";
        }
        return null;
    }

    /**
     * Accepts whole-valued doubles such as 3.0. Rejects 2.5, negatives, NaN, infinity and
     * non-numbers, numeric strings included.
     */
    private static boolean isNonNegativeInt(Object value) {
        if (!(value instanceof Number)) return false;
        double n = ((Number) value).doubleValue();
        // Infinity equals its own floor, so it needs the explicit test.
        return n >= 0 && n == Math.floor(n) && !Double.isInfinite(n);
    }

    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
