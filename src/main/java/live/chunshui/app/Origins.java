package live.chunshui.app;

import java.net.URI;
import java.util.Locale;

/**
 * 比较两个 URL 是否属于同源（scheme + host + port）。
 *
 * <p>用 {@link java.net.URI} 而非 Android 类，逻辑可在 JVM 上单测。
 *
 * <p>不认识的协议端口返回 -1 而不是抛异常；解析失败一律按"不同源"处理。
 */
public final class Origins {

  private Origins() {}

  /** scheme、host、port 三者皆同才算同源。host 比较不分大小写；端口缺省按 scheme 补全。 */
  public static boolean isSameOrigin(String urlA, String urlB) {
    try {
      URI a = new URI(urlA);
      URI b = new URI(urlB);
      String hostA = a.getHost();
      String hostB = b.getHost();
      // URIs without a host, such as mailto: or relative references, are never same-origin.
      if (hostA == null || hostB == null) return false;
      if (!hostA.toLowerCase(Locale.ROOT).equals(hostB.toLowerCase(Locale.ROOT))) return false;
      return schemeOf(a).equals(schemeOf(b)) && portOf(a) == portOf(b);
    } catch (Exception e) {
      // 解析失败按"不同源"处理——不认识的地址不参与同源才成立的所有操作
      return false;
    }
  }

  /** scheme 大小写不敏感。URI 不强制 scheme 一定存在。 */
  private static String schemeOf(URI u) {
    String scheme = u.getScheme();
    return scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
  }

  private static int portOf(URI u) {
    // Default ports are filled in, so an https URL with no port matches the same host with an
    // explicit port 443. Two unknown schemes without ports both give -1.
    if (u.getPort() != -1) return u.getPort();
    String scheme = schemeOf(u);
    if ("https".equals(scheme)) return 443;
    if ("http".equals(scheme)) return 80;
    return -1;
  }
}
