/*
 * Collects TLS-failure and DoH-degrade hostnames in two bounded, insertion-ordered sets. When an
 * election result is submitted with consent, it turns that result and both sets into one capped
 * JSON body, which is posted once on a daemon thread. The recording methods and the drains
 * synchronize on the set they touch. buildPayload drains both sets, so a pending hostname leaves
 * its set the first time a payload is built. When submit returns early, it drains only the DoH
 * set. post runs on WORKER and only logs the status code or the error.
 */
package live.chunshui.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把线路选举的探测结果上报回服务端。
 *
 * <p>只涉及应用自己的域名是否可达；尽力而为、绝不重试、绝不入队——上报失败就当没数据，
 * 不阻塞任何东西。
 *
 * <p>{@link ConsentGate#isGranted} 为 false 时不上报，只清空待上报的 DoH 降级记录。
 */
public final class ProbeTelemetry {

  /** 服务端路由；请求体是裸 JSON。 */
  private static final String PATH = "/v1/telemetry/domain_probe";

  private static final MediaType JSON =
      MediaType.parse("application/json; charset=utf-8");

  // 报告有体积上限，超出就截。
  static final int MAX_REPORT_PROBES = 20;
  private static final int MAX_REPORT_BYTES = 4000;

  /** 待上报的 TLS 失败候选上限。 */
  static final int MAX_PENDING_TLS = 8;

  // LinkedHashSet：去重，满出去时按插入序删最老。
  private static final LinkedHashSet<String> PENDING_TLS = new LinkedHashSet<>();

  /** 待上报的 DoH 降级主机名上限。 */
  static final int MAX_PENDING_DOH = 32;
  private static final LinkedHashSet<String> PENDING_DOH = new LinkedHashSet<>();

  /** 单线程 daemon 执行器。发完即弃，不保证送达。 */
  private static final ExecutorService WORKER =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "probe-telemetry");
            t.setDaemon(true); // 别拖住进程退出
            return t;
          });

  private ProbeTelemetry() {}

  /**
   * 查询某主机名是否被判定为 DNS 黑洞。生产代码经由 {@link #lookupFrom} 从 {@code DohResolver}
   * 取得；测试可直接传 lambda。
   */
  public interface SinkholeLookup {
    boolean wasSinkholed(@NonNull String hostname);
  }

  // ---------- 待上报候选的攒积 ----------

  /**
   * 记一笔 DoH 降级的主机名。空主机名忽略；{@code reason} 为 {@code "pre_consent"} 时也跳过。
   */
  public static void recordDohDegrade(@NonNull String hostname, @NonNull String reason) {
    if (hostname == null || hostname.trim().isEmpty()) return;
    if (DohResolver.REASON_PRE_CONSENT.equals(reason)) return;
    synchronized (PENDING_DOH) {
      // Removing before adding moves a repeated hostname to the tail, so the head holds the least
      // recently recorded name, and the loop drops names from the head; for example, a 33rd
      // distinct name evicts the oldest of the 32.
      PENDING_DOH.remove(hostname);
      PENDING_DOH.add(hostname);
      Iterator<String> it = PENDING_DOH.iterator();
      while (PENDING_DOH.size() > MAX_PENDING_DOH && it.hasNext()) {
        it.next();
        it.remove();
      }
    }
  }

  /** 供单测给 {@code PENDING_DOH} 清盘，防止互相渗透。 */
  static void clearPendingDohForTesting() {
    synchronized (PENDING_DOH) {
      PENDING_DOH.clear();
    }
  }

  // ---------- 接入钩 ----------

  /**
   * {@code DohResolver} 的 {@link SinkholeLookup} 工厂。null 容错——调用点可以不判空传。
   */
  public static SinkholeLookup lookupFrom(@Nullable DohResolver resolver) {
    // Returns null for a null resolver; buildPayload treats a null lookup as never sinkholed.
    return resolver == null ? null : resolver::wasSinkholed;
  }

  /**
   * 上报选举结果。没有结果、没有 origin 或没有任何探测结果时不报，只清空待上报的 DoH 记录。
   */
  public static void submit(
      @Nullable EndpointElection.Result result,
      @Nullable SinkholeLookup lookup,
      @NonNull OkHttpClient httpClient) {
    // The early returns still drain the DoH records, so they are not carried into a later
    // election's report.
    if (result == null || result.origin == null || result.outcomes.isEmpty()) {
      drainPendingDoh();
      return;
    }

    // 同意门控：未经同意不上报。
    if (!ConsentGate.isGranted()) {
      ShellLog.info("telemetry: not reporting the election \u2014 consent has not been granted");
      drainPendingDoh();
      return;
    }
    final String origin = result.origin;
    // The body is built on the caller's thread, which drains both pending sets at once; only the
    // network call is handed to WORKER.
    final String body = buildPayload(result.outcomes, lookup);
    WORKER.execute(
        () -> {
          post(origin, body, httpClient);
        });
  }

  // ---------- 上报器 ----------

  /**
   * 记一台主机名的 TLS 失败。再次出现的主机名挪到队尾；超出上限时删最老的。
   */
  static void recordTlsFailure(@NonNull String candidateHost) {
    if (candidateHost == null || candidateHost.trim().isEmpty()) return;
    synchronized (PENDING_TLS) {
      PENDING_TLS.remove(candidateHost);
      PENDING_TLS.add(candidateHost);
      Iterator<String> it = PENDING_TLS.iterator();
      while (PENDING_TLS.size() > MAX_PENDING_TLS && it.hasNext()) {
        it.next();
        it.remove();
      }
    }
  }

  /** 供单测给 {@code PENDING_TLS} 清盘，防止互相渗透。 */
  static void clearPendingTlsForTesting() {
    synchronized (PENDING_TLS) {
      PENDING_TLS.clear();
    }
  }

  /** 取并排空累积的 DoH 降级主机名快照。 */
  @NonNull
  private static Set<String> drainPendingDoh() {
    synchronized (PENDING_DOH) {
      Set<String> out = new HashSet<>(PENDING_DOH);
      PENDING_DOH.clear();
      return out;
    }
  }

  /** 取并排空累积的待上报 TLS 候选快照。 */
  @NonNull
  private static List<String> drainPendingTls() {
    synchronized (PENDING_TLS) {
      List<String> out = new ArrayList<>(PENDING_TLS);
      PENDING_TLS.clear();
      return out;
    }
  }

  /**
   * 构造上报的 JSON 载荷：每条探测结果一项（host / ok / sinkhole / tls / doh_degraded），
   * 之后补上没出现在选举结果里的 TLS 失败候选。条数与字节数都有上限。
   */
  static String buildPayload(
      @NonNull List<EndpointElection.Outcome> outcomes, @Nullable SinkholeLookup lookup) {
    // 按 priority 升序排列，超出上限时截掉的是排在后面的。
    List<EndpointElection.Outcome> ordered = new ArrayList<>(outcomes);
    // Sorting a copy leaves the caller's list untouched, and ascending priority keeps the lowest
    // priority numbers when the 20-entry cap or the size cap cuts the list.
    Collections.sort(ordered, (a, b) -> Integer.compare(a.endpoint.priority, b.endpoint.priority));
    List<String> tlsCandidates = drainPendingTls();
    Set<String> pendingDoh = drainPendingDoh();

    JSONArray probes = new JSONArray();
    // 第一轮处理过的主机名；第二轮的 TLS 候选不再重复上报。
    Set<String> emitted = new HashSet<>();
    // The size count starts at the 13 characters of the empty wrapper; each entry adds its
    // toString length plus one for a comma.
    int bytes = "{\"probes\":[]}".length();
    for (EndpointElection.Outcome o : ordered) {
      if (probes.length() >= MAX_REPORT_PROBES) break;
      String host = o.endpoint.host();
      if (host == null || host.isEmpty()) continue;
      try {
        JSONObject p = new JSONObject();
        p.put("host", host);
        p.put("ok", o.alive);
        // The lookup runs only for failed probes, so a live host is never queried or flagged as
        // sinkholed.
        boolean sinkholed = !o.alive && lookup != null && lookup.wasSinkholed(host);
        p.put("sinkhole", sinkholed);
        // tls 只标在失败条目上。
        p.put("tls", !o.alive && tlsCandidates.contains(host));
        p.put("doh_degraded", pendingDoh.contains(host));
        // The host is marked as emitted before the size check, so a host that did not fit is still
        // kept out of the second loop.
        emitted.add(host);
        int entry = p.toString().length() + 1;
        // With 3,990 characters already counted, a 15-character entry would reach 4,005, so it
        // ends the first loop; the second loop may still add smaller TLS-only entries.
        if (bytes + entry > MAX_REPORT_BYTES) break;
        probes.put(p);
        bytes += entry;
      } catch (Exception e) {
        // 构造不出这一条就跳过
      }
    }
    // 选举结果里没出现过的 TLS 失败候选单独补报。
    for (String tlsHost : tlsCandidates) {
      // Hosts already covered by an outcome are skipped, so each failed candidate appears once,
      // with its tls flag decided by the first loop.
      if (emitted.contains(tlsHost) || probes.length() >= MAX_REPORT_PROBES) continue;
      try {
        JSONObject p = new JSONObject();
        p.put("host", tlsHost);
        p.put("ok", false);
        p.put("sinkhole", false);
        p.put("tls", true);
        p.put("doh_degraded", pendingDoh.contains(tlsHost));
        int entry = p.toString().length() + 1;
        if (bytes + entry > MAX_REPORT_BYTES) break;
        probes.put(p);
        bytes += entry;
      } catch (Exception e) {
        // 构造不出这一条就跳过
      }
    }
    JSONObject root = new JSONObject();
    try {
      root.put("probes", probes);
    } catch (Exception e) {
      return "{\"probes\":[]}";
    }
    return root.toString();
  }

  /**
   * 跑一次 POST。尽力而为——发完即弃，无重试、无队列；只记下响应码。
   */
  private static void post(
      @NonNull String origin, @NonNull String body, @NonNull OkHttpClient httpClient) {
    try {
      Request request =
          new Request.Builder().url(origin + PATH).post(RequestBody.create(body, JSON)).build();
      // try-with-resources closes the response without reading its body; only the status code is
      // logged.
      try (Response resp = httpClient.newCall(request).execute()) {
        ShellLog.info("telemetry: reported the election to " + origin + " (" + resp.code() + ")");
      }
    } catch (IOException | RuntimeException e) {
      // 上报失败不影响选举，只记一笔。
      ShellLog.warn("telemetry: could not report the election (" + e + ") \u2014 ignored");
    }
  }
}
