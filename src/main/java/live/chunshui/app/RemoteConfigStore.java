package live.chunshui.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the remote config, validates it, and degrades silently.
 *
 * <p>Network failure, a malformed or unverified document, and a missing cache all fall through to
 * the next source, ending at the {@link RemoteConfig#builtin built-in pool}, so the app is never
 * without an endpoint.
 */
public final class RemoteConfigStore {

    /** Which source the returned config came from. */
    public enum Source { NETWORK, CACHE, BUILTIN }

    /**
     * servedBy is set only for Source.NETWORK.
     */
    public static final class Loaded {
        public final RemoteConfig config;
        public final Source source;
        /** The endpoint URL that served this config, or null when it did not come from the network. */
        public final String servedBy;
        Loaded(RemoteConfig config, Source source) { this(config, source, null); }
        Loaded(RemoteConfig config, Source source, String servedBy) {
            this.config = config; this.source = source; this.servedBy = servedBy;
        }
    }

    /** The body ceiling passed to {@code peekBody}. */
    private static final long MAX_CONFIG_BYTES = 64L * 1024L;

    private final ShellPrefs prefs;
    private final OkHttpClient client;
    private final ReachBudget budget;

    public RemoteConfigStore(ShellPrefs prefs, OkHttpClient client) {
        // Defaults to ReachBudget.TIGHT. Its outerDeadlineSeconds bounds the whole network race.
        this(prefs, client, ReachBudget.TIGHT);
    }

    public RemoteConfigStore(ShellPrefs prefs, OkHttpClient client, ReachBudget budget) {
        this.prefs = prefs;
        this.client = client;
        this.budget = budget;
    }

    /** The overall fetch deadline in seconds. */
    int fetchDeadlineSeconds() { return budget.outerDeadlineSeconds; }

    /**
     * Resolve the best available config. Three sources, tried in this order:
     *
     * <ol>
     *   <li><b>Network</b> — every endpoint of the pool, gated by signature and the monotonic
     *       {@code configVersion} baseline ({@link ConfigTrust}).</li>
     *   <li><b>Cache</b> — the last accepted document, if it still parses and verifies.</li>
     *   <li><b>Built-in pool</b> — the config baked into the APK.</li>
     * </ol>
     */
    public Loaded load(List<RemoteConfig.Endpoint> pool) {
        // 1. fresh network state, gated by the monotonic configVersion (anti-rollback).
        Loaded fetched = fetchConcurrently(pool);
        // An accepted network config wins over any cache. Null means no endpoint produced one
        // before the deadline.
        if (fetched != null) return fetched;
        // 2. cached document; dropped if its signature no longer verifies.
        String cached = prefs.getCachedConfigJson();
        // The cache is re-parsed and its signature re-checked on every load, but not gated again
        // on configVersion.
        if (cached != null) {
            try {
                RemoteConfig cfg = RemoteConfig.parse(cached);
                if (ConfigSignature.verify(new JSONObject(cached), RemoteConfig.CONFIG_SIGNING_KEYS)) {
                    ShellLog.debug("config: using cached config (" + cfg.endpoints.size() + " endpoint(s))");
                    return new Loaded(cfg, Source.CACHE);
                }
                ShellLog.error("config: 缓存的 config 验签不过 —— 丢弃并退回内置池");
                // After clearing, later loads skip straight to the built-in pool until a network
                // fetch is accepted.
                prefs.setCachedConfigJson(null);
            } catch (JSONException e) {
                ShellLog.error("config: 缓存的 config 无法解析 — " + e.getMessage());
            } catch (RemoteConfig.Rejection e) {
                ShellLog.error("config: cached config no longer valid — " + e.getMessage());
            }
        }
        // 3. built-in pool — the config baked into the APK.
        ShellLog.warn("config: falling back to the built-in pool");
        // Always returns a config, so callers never handle null.
        return new Loaded(RemoteConfig.builtin(), Source.BUILTIN);
    }

    /**
     * Fetch every endpoint concurrently and take the first response, in completion order, that
     * parses and is accepted. The whole race is bounded by one overall deadline.
     */
    private Loaded fetchConcurrently(List<RemoteConfig.Endpoint> pool) {
        // An empty pool skips the network entirely. newFixedThreadPool throws
        // IllegalArgumentException for zero threads.
        if (pool == null || pool.isEmpty()) return null;

        // One daemon thread per endpoint, so all fetches start at once and none keeps the process
        // alive.
        ExecutorService executor = Executors.newFixedThreadPool(pool.size(), r -> {
            Thread t = new Thread(r, "config-fetch");
            t.setDaemon(true);
            return t;
        });
        CompletionService<String[]> cs = new ExecutorCompletionService<>(executor);
        // Kept so the finally block can cancel fetches still running.
        List<Future<String[]>> futures = new ArrayList<>(pool.size());

        for (RemoteConfig.Endpoint endpoint : pool) {
            final String origin = endpoint.url;
            futures.add(cs.submit(() -> {
                String body = fetch(origin);
                // Null marks a transport or HTTP failure. The origin travels with the body so the
                // winner can be logged and returned as servedBy.
                return body == null ? null : new String[]{ origin, body };
            }));
        }

        // Bound the wall clock of the whole race, not of each result.
        long deadlineNanos = System.nanoTime()
                + TimeUnit.SECONDS.toNanos(budget.outerDeadlineSeconds);
        try {
            for (int i = 0; i < futures.size(); i++) {
                // Recomputed before each poll, so the total wait never exceeds the outer deadline
                // however many results arrive.
                long remaining = deadlineNanos - System.nanoTime();
                if (remaining <= 0) {
                    ShellLog.warn("config: fetch deadline reached");
                    return null;
                }
                Future<String[]> done = cs.poll(remaining, TimeUnit.NANOSECONDS);
                if (done == null) return null;              // deadline elapsed
                String origin;
                String body;
                try {
                    String[] hit = done.get();
                    if (hit == null) continue;             // transport failure
                    origin = hit[0];
                    body = hit[1];
                } catch (Exception e) {
                    // A task that threw counts as a failed fetch, and the race goes on.
                    continue;
                }
                try {
                    RemoteConfig cfg = RemoteConfig.parse(body);
                    // Signature and monotonic gate: the baseline is raised to the verdict's new value
                    // when the config is accepted.
                    JSONObject rawJson = new JSONObject(body);
                    // parse runs first, so a schema flaw surfaces as a Rejection. ConfigTrust
                    // weighs the signature result and configVersion against the stored baseline.
                    ConfigTrust.Verdict verdict = ConfigTrust.accepts(ConfigSignature.verify(rawJson, RemoteConfig.CONFIG_SIGNING_KEYS),
                            cfg.configVersion, prefs.lastConfigVersion());
                    if (verdict.accepted) {
                        // Cache and baseline are written only for an accepted document.
                        prefs.setCachedConfigJson(body);
                        prefs.setLastConfigVersion(verdict.newBaseline);
                        ShellLog.debug("config: loaded from " + origin + " (" + cfg.endpoints.size() + " endpoint(s))");
                        return new Loaded(cfg, Source.NETWORK, origin);
                    }
                    // The baseline shown is unchanged, since nothing was stored for a rejected
                    // document.
                    ShellLog.error("config: 拒绝来自 " + origin + " 的 config —— " + verdict.reason
                            + "(version=" + cfg.configVersion + " baseline=" + prefs.lastConfigVersion() + ")");
                } catch (JSONException e) {
                    ShellLog.error("config: 无法解析来自 " + origin + " 的文档 — " + e.getMessage());
                } catch (RemoteConfig.Rejection e) {
                    // Never let one endpoint's bad document poison the fall-through.
                    ShellLog.error("config: rejected config from " + origin + " — " + e.getMessage());
                }
            }
            // Every endpoint finished without an accepted document.
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Cancel the stragglers; shutdownNow() interrupts any fetch still blocked.
            for (Future<String[]> f : futures) f.cancel(true);
            // Also runs after an early return on success, so losing fetches are cut short.
            executor.shutdownNow();
        }
    }

    /** The endpoint pool best-first, from the cached config or the built-in one. */
    public List<RemoteConfig.Endpoint> bootstrapCandidates() {
        return cachedOrBuiltin(prefs).endpointsByPriority();
    }

    /** The cached config if it still parses, otherwise the built-in config. */
    public static RemoteConfig cachedOrBuiltin(ShellPrefs prefs) {
        String cached = prefs.getCachedConfigJson();
        if (cached != null) {
            // A stored document that no longer parses falls back to builtin but stays in prefs.
            try { return RemoteConfig.parse(cached); }
            catch (RemoteConfig.Rejection e) { /* fall through to the built-in config */ }
        }
        return RemoteConfig.builtin();
    }

    /**
     * Fetch one endpoint's {@code /app-config.json}, bypassing the HTTP cache. A non-2xx response or
     * a transport failure yields {@code null}; the body is read up to {@link #MAX_CONFIG_BYTES}.
     */
    private String fetch(String baseUrl) {
        Request request = new Request.Builder().url(baseUrl + RemoteConfig.CONFIG_PATH).get()
                .cacheControl(CacheControl.FORCE_NETWORK).build();
        try {
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    ShellLog.debug("config: " + baseUrl + " -> HTTP " + response.code());
                    return null;
                }
                // peekBody reads at most MAX_CONFIG_BYTES, so a body over 64 KiB comes back
                // truncated and then normally fails to parse.
                return response.peekBody(MAX_CONFIG_BYTES).string();
            }
        } catch (IOException | RuntimeException e) {
            ShellLog.debug("config: " + baseUrl + " unreachable (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }
}
