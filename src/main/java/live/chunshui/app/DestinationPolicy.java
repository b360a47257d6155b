/*
 * Stateless checks on dial targets: address rejection delegates to AddressFilter.isBogus, and port
 * text is parsed and range-checked.
 */
package live.chunshui.app;

import java.net.InetAddress;

/**
 * 目的地址与端口的判定工具。纯工具、无状态。
 */
public final class DestinationPolicy {

  private DestinationPolicy() {}

  /** bogon/保留等地址一律视为禁止拨号的目标。 */
  public static boolean isForbiddenAddress(InetAddress address) {
    return AddressFilter.isBogus(address);
  }

  /** 解析端口文本:null/空→默认;非数字或越界→null。 */
  public static Integer parsePort(String text, int defaultPort) {
    if (text == null || text.isEmpty()) {
      return defaultPort;
    }
    try {
      int port = Integer.parseInt(text);
      // For example, "443" gives 443, "0" or "70000" give null, and text too long for an int
      // throws and also gives null.
      return (port >= 1 && port <= 65535) ? port : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** 只放行 HTTP/HTTPS 端口。 */
  public static boolean isAllowedPort(int port) {
    return port == 80 || port == 443;
  }

}
