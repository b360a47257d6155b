/*
 * Resolves host names over DNS-over-HTTPS by querying every configured resolver at once and taking
 * the first answers that ResolutionOutcome classifies as clean, within the current ReachBudget's
 * race window. Results, empty ones included, go into a bounded in-memory cache guarded by its own
 * lock. Concurrent callers for one host share a single race through inFlight, and a generation
 * counter stops races started before clearCache from writing back. Lookups are refused before
 * consent, and every empty result reports a reason to the optional DegradeListener. asOkHttpDns
 * adds a system DNS fallback, except for hosts whose answers were all filtered.
 */
package live.chunshui.app;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * DoH 解析:向全部 resolver 并发查询,首份干净答案胜出;全部失败时上报降级并返回空列。
 *
 * <p>带纯内存缓存(正/负缓存短 TTL,按代次防清空后写回旧答案),不落盘。同意前拒绝解析。
 */
public final class DohResolver {

  /** 默认 resolver,并发竞速。 */
  private static final List<String> DEFAULT_RESOLVERS = Collections.unmodifiableList(Arrays.asList(
      "https://doh.pub/dns-query",
      "https://cloudflare-dns.com/dns-query"
  ));

  /**
   * Positive answers live 5 minutes; empty results live 30 seconds, or 3 seconds when the race
   * window ran out with nothing usable.
   */
  private static final long POSITIVE_TTL_MS = TimeUnit.MINUTES.toMillis(5);
  // 全部失败或只得到过滤地址时的负缓存
  private static final long NEGATIVE_TTL_MS = TimeUnit.SECONDS.toMillis(30);
  // 竞速超时的负缓存:短 TTL,尽快重试
  static final long TIMEOUT_NEGATIVE_TTL_MS = TimeUnit.SECONDS.toMillis(3);
  /**
   * Once the cache holds this many entries, putCache first drops expired ones, and the map's
   * eviction then removes the least recently accessed entry.
   */
  private static final int MAX_CACHE_ENTRIES = 256;

  /** 解析降级时的回调(host 与原因)。 */
  public interface DegradeListener {
    void onDohUnavailable(String host, String reason);
  }

  /** 当前预算;{@link #applyBudget} 切换。 */
  private volatile ReachBudget budget = ReachBudget.WIDE;

  /** 同意前拒绝解析时上报的降级原因。 */
  public static final String REASON_PRE_CONSENT = "pre_consent";

  /**
   * Filled only by the constructors and read-only afterwards.
   */
  private final List<Resolver> clients = new ArrayList<>();
  private final DegradeListener degradeListener;

  /** 同名正在竞速则等它,不重复竞速。 */
  private final ConcurrentHashMap<String, FutureTask<List<InetAddress>>> inFlight =
      new ConcurrentHashMap<>();

  private final Map<String, CacheEntry> cache =
      new LinkedHashMap<String, CacheEntry>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
          return size() > MAX_CACHE_ENTRIES;
        }
      };
  // clear 时自增。竞速结束按代次写缓存,防刚清又写回清前答案。
  private final AtomicLong cacheGeneration = new AtomicLong();
  private final ExecutorService executor;

  public DohResolver(List<String> dohUrls, DegradeListener degradeListener) {
    this.degradeListener = degradeListener;
    // A null or empty list falls back to the built-in resolvers. The shared client takes its
    // timeouts from the budget at this point, which is WIDE, and later applyBudget calls leave
    // them unchanged.
    List<String> urls = (dohUrls == null || dohUrls.isEmpty()) ? DEFAULT_RESOLVERS : dohUrls;
    // 各 resolver 共享的底层客户端,按宽预算设超时,并装同意拦截器
    OkHttpClient shared = new OkHttpClient.Builder()
        .connectTimeout(budget.dohQuerySeconds, TimeUnit.SECONDS)
        .readTimeout(budget.dohQuerySeconds, TimeUnit.SECONDS)
        .addInterceptor(new ConsentInterceptor())
        .build();
    for (String url : urls) {
      HttpUrl httpUrl = HttpUrl.parse(url);
      if (httpUrl == null) {
        // A skipped URL only shrinks the race; with none left, every lookup classifies an empty
        // set.
        ShellLog.warn("doh: skipping unparseable resolver url " + url);
        continue;
      }
      clients.add(new Resolver(httpUrl.host(), wrap(buildDohClient(shared, httpUrl))));
    }
    // A cached pool grows a thread per concurrent query, so all resolvers in a race can run at
    // once; the threads are daemons.
    this.executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "doh-resolver");
      t.setDaemon(true);
      return t;
    });
    ShellLog.debug("doh: " + clients.size() + " resolver(s) configured");
  }

  /** 为单个 resolver URL 构造 DoH 客户端。 */
  static DnsOverHttps buildDohClient(OkHttpClient shared, HttpUrl url) {
    return new DnsOverHttps.Builder()
        .client(shared)
        .url(url)
        .includeIPv6(true) // 例行双栈
        .build();
  }

  /** 构造器注入:仅测试。生产用 {@link #DohResolver(List, DegradeListener)}。 */
  DohResolver(Map<String, Lookup> lookups, DegradeListener degradeListener, boolean testOnly) {
    // Keys become resolver names for logs, and the budget stays WIDE as in production.
    this.degradeListener = degradeListener;
    for (Map.Entry<String, Lookup> e : lookups.entrySet()) {
      clients.add(new Resolver(e.getKey(), e.getValue()));
    }
    this.executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "doh-resolver-test");
      t.setDaemon(true);
      return t;
    });
  }

  /**
   * 解析 hostname(竞速 + 缓存)。失败返空列,调 {@link #reportDegrade} 上报。
   */
  public List<InetAddress> resolveAll(String host) {
    // Checked before the cache, so even cached answers are withheld until consent.
    if (!ConsentGate.isGranted()) {
      // 同意前不解析,调用方拿空列
      ShellLog.debug("doh: refused pre-consent lookup for " + host);
      reportDegrade(host, REASON_PRE_CONSENT);
      return Collections.emptyList();
    }
    CacheEntry cached = lookupCache(host);
    if (cached != null) {
      // 命中负缓存也算降级
      if (cached.addresses.isEmpty()) {
        reportDegrade(host, "negative_cache");
      }
      return cached.addresses;
    }
    // Read before the race, so a clearCache during the race makes putCache drop this result.
    long gen = cacheGeneration.get();
    // 同名并发解析合并为一次竞速,其余调用等同一结果
    FutureTask<List<InetAddress>> task = new FutureTask<>(
        () -> {
          ResolutionOutcome outcome = race(host);
          if (!outcome.clean.isEmpty()) {
            // 按地址族交织后缓存
            List<InetAddress> ordered =
                AddressOrder.interleaveByFamily(outcome.clean);
            putCache(host, new CacheEntry(ordered, POSITIVE_TTL_MS, false, false), gen);
            return ordered;
          } else if (Thread.currentThread().isInterrupted()) {
            // 被打断:不写负缓存
            reportDegrade(host, "interrupted");
          } else {
            // A sinkhole gets 30 s, a plain timeout 3 s, and any other failure 30 s. The timedOut
            // flag is set only when the result is not a sinkhole, so widening the budget never
            // drops a sinkhole entry.
            putCache(host, new CacheEntry(Collections.<InetAddress>emptyList(),
                outcome.isSinkhole() ? NEGATIVE_TTL_MS
                    : (outcome.timedOut ? TIMEOUT_NEGATIVE_TTL_MS : NEGATIVE_TTL_MS),
                outcome.isSinkhole(), outcome.timedOut && !outcome.isSinkhole()), gen);
            if (outcome.isSinkhole()) {
              ShellLog.warn("doh: " + host + " resolves only to filtered addresses — refusing to dial");
            } else if (outcome.timedOut) {
              ShellLog.warn("doh: no resolver answered for " + host + " within "
                  + budget.dnsRaceWindowSeconds() + "s — falling back to system DNS, retrying in "
                  + (TIMEOUT_NEGATIVE_TTL_MS / 1000) + "s");
            } else {
              ShellLog.warn("doh: all resolvers failed for " + host + " — falling back to system DNS");
            }
            reportDegrade(host, outcome.degradeReason());
          }
          return Collections.emptyList();
        });
    // The first caller installs its task and runs the race on its own thread; later callers for
    // the same host get the existing task and only wait on it.
    FutureTask<List<InetAddress>> prev = inFlight.putIfAbsent(host, task);
    FutureTask<List<InetAddress>> mine = (prev == null) ? task : prev;
    if (prev == null) {
      try {
        task.run(); // 本调用竞速;同名后继阻塞在 mine.get
      } finally {
        // Removed as soon as the race ends, so later callers hit the cache rather than a finished
        // task; the two-argument remove leaves a different task alone.
        inFlight.remove(host, mine);
      }
    }
    try {
      // 最多等待当前预算的最坏时长
      return mine.get(budget.dnsWorstWaitSeconds(), TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      reportDegrade(host, "interrupted");
      return Collections.emptyList();
    } catch (Exception e) {
      reportDegrade(host, "wait_failed");
      return Collections.emptyList();
    }
  }

  /** 切当前预算。最坏等待变长时丢弃超时负缓存,让它们按新预算重试。 */
  public void applyBudget(ReachBudget next) {
    // Compared against the old budget before it is replaced. For example, moving from a 4 s to an
    // 8 s worst wait drops timed-out entries, while moving back keeps them.
    boolean widened = next.dnsWorstWaitSeconds() > budget.dnsWorstWaitSeconds();
    budget = next;
    if (widened) {
      int dropped = forgetTimedOutEntries();
      ShellLog.debug("doh: budget -> " + next + " (dropped " + dropped + " timed-out entr(ies))");
    } else {
      ShellLog.debug("doh: budget -> " + next);
    }
  }

  private int forgetTimedOutEntries() {
    synchronized (cache) {
      int before = cache.size();
      // Only timeout entries go; sinkhole and other negative entries keep their 30 s TTL.
      cache.values().removeIf(e -> e.timedOut);
      return before - cache.size();
    }
  }

  /** 当前预算的最坏等待秒数。 */
  public int worstCaseWaitSeconds() {
    return budget.dnsWorstWaitSeconds();
  }

  /** 缓存是否判定该 host 只解析到过滤地址。未缓存、或缓存命中真地址返 false。 */
  public boolean wasSinkholed(String host) {
    synchronized (cache) {
      CacheEntry e = cache.get(host);
      return e != null && e.sinkhole;
    }
  }

  /** 解析 hostname 到首个地址(竞速、缓存、过滤)。 */
  public InetAddress resolve(String host) {
    List<InetAddress> all = resolveAll(host);
    // Returns the first address after family interleaving, or null when nothing resolved.
    return all.isEmpty() ? null : all.get(0);
  }

  /**
   * 向全部 resolver 并发查询,得到干净答案即胜出;超出竞速窗口记为超时。
   */
  private ResolutionOutcome race(String host) {
    if (clients.isEmpty()) {
      // With no resolvers there is nothing to race, so the outcome comes from an empty set.
      return ResolutionOutcome.classify(Collections.<List<InetAddress>>emptyList());
    }
    List<List<InetAddress>> seen = new ArrayList<>(clients.size());
    ExecutorCompletionService<List<InetAddress>> ecs = new ExecutorCompletionService<>(executor);
    List<Future<List<InetAddress>>> futures = new ArrayList<>(clients.size());
    for (final Resolver r : clients) {
      futures.add(ecs.submit(() -> {
        List<InetAddress> ans = r.dns.lookup(host);
        if (!ans.isEmpty()) {
          ShellLog.debug("doh: " + host + " -> " + ans.get(0).getHostAddress() + " via " + r.name);
        }
        return ans;
      }));
    }
    // The window is measured on the monotonic clock, starting after all queries are submitted.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(budget.dnsRaceWindowSeconds());
    boolean timedOut = false;
    int received = 0;
    try {
      while (received < futures.size()) {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
          timedOut = true;
          break;
        }
        // Futures arrive in completion order; null means the window closed with queries still
        // running.
        Future<List<InetAddress>> f = ecs.poll(remaining, TimeUnit.NANOSECONDS);
        if (f == null) {
          timedOut = true;
          break;
        }
        received++;
        try {
          List<InetAddress> ans = f.get();
          if (ans != null && !ans.isEmpty()) {
            seen.add(ans);
            // Reclassified over every answer so far; answers that yield no clean address do not
            // win, and the loop keeps waiting for the others.
            ResolutionOutcome snapshot = ResolutionOutcome.classify(seen);
            if (!snapshot.clean.isEmpty()) {
              return snapshot; // 胜出;其余在 finally 中取消
            }
          }
        } catch (Exception e) {
          ShellLog.debug("doh: a resolver failed for " + host + ": " + e.getMessage());
        }
      }
    } catch (InterruptedException e) {
      // The flag is restored so the task body sees the interruption and skips the negative cache.
      Thread.currentThread().interrupt();
    } finally {
      for (Future<List<InetAddress>> pending : futures) {
        // Cancelling a finished future does nothing; running ones are interrupted, so a winner
        // frees the other threads.
        pending.cancel(true); // 取消未完成的查询
      }
    }
    return ResolutionOutcome.classify(seen, timedOut);
  }

  private CacheEntry lookupCache(String host) {
    synchronized (cache) {
      CacheEntry e = cache.get(host);
      if (e == null) {
        return null;
      }
      // Expired entries are removed lazily on read.
      if (e.isExpired()) {
        cache.remove(host);
        return null;
      }
      return e;
    }
  }

  private void putCache(String host, CacheEntry entry, long expectedGen) {
    synchronized (cache) {
      // clearCache bumps the generation under this same lock, so the check and the write cannot
      // interleave with a clear.
      if (expectedGen != cacheGeneration.get()) {
        return; // 清空缓存之前发起的竞速,结果丢弃
      }
      if (cache.size() >= MAX_CACHE_ENTRIES) {
        cache.values().removeIf(CacheEntry::isExpired);
      }
      cache.put(host, entry);
    }
  }

  private void reportDegrade(String host, String reason) {
    if (degradeListener != null) {
      degradeListener.onDohUnavailable(host, reason);
    }
  }

  /** 配了多少 resolver。 */
  public int resolverCount() {
    return clients.size();
  }

  /**
   * 绕过同意门,直接用首个 resolver 查询(不竞速、不缓存)。
   */
  List<InetAddress> lookupBypassingConsentGate(String host) throws IOException {
    // Only the first resolver is asked, with no race, no cache and no degrade report.
    if (clients.isEmpty()) {
      return Collections.emptyList();
    }
    return clients.get(0).dns.lookup(host);
  }

  public void clearCache() {
    // 清掉 in-flight 同名引用,再按新代次清空缓存
    inFlight.clear();
    synchronized (cache) {
      cacheGeneration.incrementAndGet();
      cache.clear();
    }
  }

  public void shutdown() {
    // Interrupts queries still running on the pool.
    executor.shutdownNow();
  }

  /**
   * 转为 OkHttp {@link Dns}:先查 DoH(含缓存 + 竞速),拿不到任何地址时回落系统 DNS;
   * 只解析到过滤地址(sinkhole)的 host 不回落,直接拒绝。
   */
  public Dns asOkHttpDns() {
    return hostname -> {
      List<InetAddress> doh = resolveAll(hostname);
      if (!doh.isEmpty()) {
        return doh;
      }
      // A name whose answers were all filtered is refused, as LocalProxy refuses it; any other
      // empty DoH result, pre-consent refusal included, goes to system DNS.
      if (wasSinkholed(hostname)) {
        throw new UnknownHostException(hostname + ": answers were filtered as bogus");
      }
      return Dns.SYSTEM.lookup(hostname);
    };
  }

  /** 单个 resolver 的查询接口:生产用 {@link DnsOverHttps},测试可替入假体。 */
  interface Lookup {
    List<InetAddress> lookup(String hostname) throws IOException;
  }

  private static final class Resolver {
    final String name;
    final Lookup dns;

    Resolver(String name, Lookup dns) {
      this.name = name;
      this.dns = dns;
    }
  }

  // 把 DnsOverHttps 适配为 Lookup
  private static Lookup wrap(final DnsOverHttps d) {
    Objects.requireNonNull(d);
    return host -> d.lookup(host);
  }

  /**
   * 缓存里的一笔,仅内存,纯 TTL。{@code sinkhole} = 只解析到过滤地址;
   * {@code timedOut} = 竞速超时留下的负缓存。
   */
  private static final class CacheEntry {
    final List<InetAddress> addresses;
    final long expiresAt;
    final boolean sinkhole;
    final boolean timedOut;

    CacheEntry(List<InetAddress> addresses, long ttlMs, boolean sinkhole, boolean timedOut) {
      // Copied into an unmodifiable list, so callers of resolveAll cannot alter cached answers.
      this.addresses = Collections.unmodifiableList(new ArrayList<>(addresses));
      this.expiresAt = System.currentTimeMillis() + ttlMs;
      this.sinkhole = sinkhole;
      this.timedOut = timedOut;
    }

    boolean isExpired() {
      // Expiry uses wall-clock time, so a clock change shifts it.
      return System.currentTimeMillis() > expiresAt;
    }
  }
}
