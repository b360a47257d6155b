/*
 * Decides whether one origin is alive by GETting /probe.txt through a client built by clientFor
 * and checking the first bytes of a 2xx body for a magic string. clientFor maps a ReachBudget onto
 * OkHttp's connect, read and call timeouts. It also adds a User-Agent interceptor and
 * ConsentInterceptor and turns off redirects. isAlive returns false for every other outcome.
 */
package live.chunshui.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 针对单个候选 origin 的 HTTP 真实可达性探测。
 *
 * <p>判据用"magic string 在不在"，<b>不是状态码</b>：只有 2xx 且响应体含 magic string 才算存活，
 * 以区分 origin 自己提供的页面与中间层的响应。
 */
public final class ReachabilityProbe {

  /** 探测资源路径。 */
  private static final String RESOURCE_PATH = "/probe.txt";

  /** 读进内存判 magic string 前的硬上限。 */
  private static final long MAX_PROBE_BYTES = 8 * 1024L;

  private final OkHttpClient client;
  private final String magic;

  public ReachabilityProbe(@NonNull OkHttpClient client, @NonNull String magic) {
    this.client = client;
    this.magic = magic;
  }

  /**
   * 构造探针用的 {@link OkHttpClient}：{@link ReachBudget} 给的超时、指定的 User-Agent、
   * 同意门控拦截器，不跟随重定向；给了 {@link DohResolver} 就用它做 DNS 解析。
   */
  @NonNull
  public static OkHttpClient clientFor(
      @Nullable DohResolver dns, @NonNull ReachBudget budget, @NonNull String userAgent) {
    // Application interceptors run in the order they are added, so the User-Agent header is
    // already set when ConsentInterceptor sees the request.
    OkHttpClient.Builder b =
        new OkHttpClient.Builder()
            .connectTimeout(budget.connectSeconds, TimeUnit.SECONDS)
            .readTimeout(budget.readSeconds, TimeUnit.SECONDS)
            .callTimeout(budget.callSeconds, TimeUnit.SECONDS)
            .addInterceptor(
                chain ->
                    chain.proceed(
                        chain
                            .request()
                            .newBuilder()
                            .header("User-Agent", userAgent)
                            .build()))
            .addInterceptor(new ConsentInterceptor())
            // 重定向不跟：探测只认候选 origin 自己的响应。
            .followRedirects(false)
            .followSslRedirects(false);
    // Without a resolver, the builder keeps OkHttp's default system DNS.
    if (dns != null) b.dns(dns.asOkHttpDns());
    return b.build();
  }

  // ─── 探测 ──────────────────────────────────────────────────────────

  /**
   * 探测 {@code origin} 是否正在提供含 magic string 的探测资源。任何异常 / 非 2xx /
   * body 缺 magic 一律 false——"不确定"按"不可达"处理。
   */
  public boolean isAlive(@NonNull String origin) {
    String url = origin + RESOURCE_PATH;
    Request req =
        new Request.Builder()
            .url(url)
            .get()
            // 判的是此刻的死活，不用 HTTP 缓存。
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build();

    try (Response r = client.newCall(req).execute()) {
      // isSuccessful covers 200–299; because redirects are not followed, a 3xx from a moved origin
      // also lands here and counts as dead.
      if (!r.isSuccessful()) {
        ShellLog.debug("probe: " + origin + " -> HTTP " + r.code());
        return false;
      }
      // peekBody copies at most 8 KiB without consuming the stream, so a magic string beyond that
      // limit is not seen; the try block still closes the response.
      ResponseBody body = r.peekBody(MAX_PROBE_BYTES);
      boolean ok = body.string().contains(magic);
      ShellLog.debug(
          "probe: " + origin + " -> " + (ok ? "alive" : "magic string absent"));
      return ok;
    } catch (IOException | RuntimeException e) {
      // 不确定按"不可达"处理。
      ShellLog.debug("probe: " + origin + " -> unreachable (" + e.getClass().getSimpleName() + ")");
      return false;
    }
  }
}
