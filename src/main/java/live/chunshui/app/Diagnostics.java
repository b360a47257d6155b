/*
 * Turns a State snapshot into plain text in three sections (general, lines and config), printing
 * empty or missing values as a placeholder rather than skipping them.
 */
package live.chunshui.app;

import java.util.ArrayList;
import java.util.List;

/**
 * App 自身的可读诊断快照:一屏看清线路/配置/同意状态,用户可复制贴给客服。
 *
 * <p>纯组装,零副作用;不落盘、零遥测,只给用户自己看/自己复制。
 */
final class Diagnostics {

  /** 诊断所需的事实态快照。 */
  static final class State {
    String appVersion;
    int versionCode;
    boolean consentGranted;
    boolean hasPendingCrash;
    String electedOrigin;
    List<String> pool;       // 候选线路(切换线路的选项由它出)
    /**
     * Number of candidates probed, with alive counting the usable ones; 3 and 1 print as three
     * candidates with one usable.
     */
    int probed;
    int alive;
    List<String> outcomes;   // 探活明细,人读可贴
    List<String> tlsRejected; // 证书被拒的候选
    String configSource;
    int configVersion;
    String configIssuedAt;
    String configExpiresAt;
    List<String> dohResolvers;
  }

  private Diagnostics() {}

  /** 把状态组装成可复制的人读文本。 */
  static String buildReport(State s) {
    // A null state still gives a readable one-line message, so callers need no null check.
    if (s == null) {
      return "诊断信息不可用(状态为空)";
    }
    StringBuilder b = new StringBuilder();
    b.append("== 春水 App 诊断 ==\n");
    line(b, "版本", or(s.appVersion, "未知") + " (" + s.versionCode + ")");
    line(b, "同意状态", s.consentGranted ? "已同意" : "未同意");
    line(b, "待上报崩溃", s.hasPendingCrash ? "有" : "无");
    b.append("\n-- 线路 --\n");
    line(b, "当前线路", or(s.electedOrigin, "(无)"));
    line(b, "探活", s.probed + " 个候选,其中 " + s.alive + " 个可用");
    appendList(b, "探活明细", s.outcomes);
    appendList(b, "证书被拒", s.tlsRejected);
    b.append("\n-- 配置 --\n");
    line(b, "来源", or(s.configSource, "(无)"));
    // Zero or negative versions print as the placeholder, so an unset int reads the same as a
    // missing string.
    line(b, "版本", s.configVersion > 0 ? String.valueOf(s.configVersion) : "(无)");
    line(b, "签发", or(s.configIssuedAt, "(无)"));
    line(b, "过期", or(s.configExpiresAt, "(无)"));
    appendList(b, "DoH", s.dohResolvers);
    return b.toString();
  }

  private static void line(StringBuilder b, String key, String value) {
    b.append(key).append(": ").append(value).append('\n');
  }

  private static void appendList(StringBuilder b, String key, List<String> items) {
    // A null list is treated as empty and gives one placeholder line instead of a header with no
    // items.
    List<String> safe = (items == null) ? new ArrayList<String>() : items;
    if (safe.isEmpty()) {
      line(b, key, "(无)");
      return;
    }
    b.append(key).append(":\n");
    for (String it : safe) {
      b.append("  - ").append(it).append('\n');
    }
  }

  private static String or(String v, String def) {
    // An empty string counts as missing, so both "" and null print the default.
    return (v == null || v.isEmpty()) ? def : v;
  }
}
