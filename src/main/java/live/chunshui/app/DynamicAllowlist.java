package live.chunshui.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

/**
 * 可在 App 内导航的主机名单 (来自 {@link RemoteConfig#navigableHosts}), 随每份配置整体替换.
 * "*.h" 匹配 h 的子域, 其余精确匹配, 不分大小写.
 */
public final class DynamicAllowlist {

    /** 整体替换的只读列表, 读者看到旧表或新表. */
    private static volatile List<String> hosts = Collections.emptyList();

    private DynamicAllowlist() {}

    public static void replace(Iterable<String> navigableHosts) {
        List<String> next = new ArrayList<>();
        for (String h : navigableHosts) {
            if (h != null && !h.trim().isEmpty()) next.add(h.trim().toLowerCase(Locale.ROOT));
        }
        hosts = Collections.unmodifiableList(next);
    }

    /** http(s) URL 且主机在名单上. */
    public static boolean matches(String url) {
        // HttpUrl.parse 只认 http/https, 其他 scheme 和解析不了的都是 null.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed != null && matchesAny(hosts, parsed.host());
    }

    /** host 是否匹配 patterns 之一: "*.h" 只匹配 h 的子域. */
    public static boolean matchesAny(Iterable<String> patterns, String host) {
        if (host == null || host.isEmpty()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        for (String p : patterns) {
            if (p == null) continue;
            String pat = p.toLowerCase(Locale.ROOT);
            if (pat.startsWith("*.") ? h.endsWith(pat.substring(1)) : h.equals(pat)) return true;
        }
        return false;
    }
}
