/*
 * Process-wide latch that holds outbound traffic until the privacy policy is accepted. restore or
 * grant opens it from persisted prefs, and setPool supplies the hosts that may be reached before
 * that. allows and allowsTunnel answer per request: once granted everything passes; before that
 * only pool hosts pass, and plain requests must also use an essential path.
 */
package live.chunshui.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** 进程内隐私同意门闩。 */
public final class ConsentGate {
    private static final Set<String> ESSENTIAL_PATHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            RemoteConfig.PROBE_PATH, RemoteConfig.CONFIG_PATH
    )));
    /**
     * Both fields are volatile and each write replaces the whole value, so other threads see
     * either the old set or the new one.
     */
    private static volatile boolean granted = false;
    // 同意前允许访问的主机池；为空时同意前一律拦截。
    private static volatile Set<String> pool = Collections.emptySet();

    private ConsentGate() {}

    /** 冷启动从持久化偏好恢复门闩：已存同意版本满足当前隐私版本才打开。 */
    public static void restore(ShellPrefs prefs) {
        granted = ConsentPolicy.satisfied(
                prefs.consentedPolicyVersion(), ConsentPolicy.CURRENT);
        ShellLog.debug("consent-gate: restored granted=" + granted);
    }

    /** 设置主机池：忽略空项，去空白并转小写。 */
    public static void setPool(Iterable<String> bases) {
        // bases must not be null. Null or blank entries are skipped, and " Api.Example " is stored
        // as "api.example".
        Set<String> s = new HashSet<>();
        for (String b : bases) {
            if (b != null && !b.trim().isEmpty()) {
                s.add(b.trim().toLowerCase(Locale.ROOT));
            }
        }
        pool = Collections.unmodifiableSet(s);
    }

    /** 记录同意（持久化）并打开门闩。 */
    public static void grant(ShellPrefs prefs) {
        // Persisting first means the gate stays closed if the write throws.
        prefs.setConsentedPolicyVersion(ConsentPolicy.CURRENT);
        granted = true;
        ShellLog.debug("consent-gate: consent granted — outbound traffic unblocked");
    }

    /** 仅测试：不持久化直接打开门闩。 */
    static void grantForTesting() { granted = true; }

    /** 关闭门闩并清空主机池。 */
    public static void reset() { granted = false; pool = Collections.emptySet(); }

    /** 持久化的同意版本是否满足当前隐私版本。 */
    public static boolean satisfiedBy(ShellPrefs prefs) {
        return ConsentPolicy.satisfied(
                prefs.consentedPolicyVersion(), ConsentPolicy.CURRENT);
    }

    public static boolean isGranted() { return granted; }

    /** 已同意 → 全放行；同意前只放行池内主机的必需路径。 */
    public static boolean allows(String host, String path) {
        if (granted) return true;
        if (path == null || host == null) return false;
        // stripPort runs first, so a host given with a port matches pool entries stored without
        // one.
        if (!DynamicAllowlist.matchesAny(pool, stripPort(host))) {
            ShellLog.debug("consent-gate: BLOCKED pre-consent off-pool host=" + host + " path=" + path);
            return false;
        }
        // The lookup uses the path with its query and fragment dropped and lowercased;
        // "/A/b?x=1#y" is looked up as "/a/b".
        if (ESSENTIAL_PATHS.contains(stripQuery(path))) return true;
        ShellLog.debug("consent-gate: BLOCKED pre-consent host=" + host + " path=" + path);
        return false;
    }

    /**
     * 已同意 → 全放行；同意前只放行池内主机的 CONNECT。
     */
    public static boolean allowsTunnel(String host) {
        if (granted) return true;
        if (host == null || !DynamicAllowlist.matchesAny(pool, stripPort(host))) {
            ShellLog.debug("consent-gate: BLOCKED pre-consent CONNECT host=" + host);
            return false;
        }
        return true;
    }

    private static String stripQuery(String path) {
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int f = path.indexOf('#');
        if (f >= 0) path = path.substring(0, f);
        return path.toLowerCase(Locale.ROOT);
    }

    private static String stripPort(String host) {
        // A colon after the last ']' is taken as the port separator: "[::1]:8080" gives "[::1]"
        // and "example.org:443" gives "example.org". "[::1]" is unchanged because its last colon
        // comes before ']'.
        int r = host.lastIndexOf(']');
        int c = host.lastIndexOf(':');
        return (c > r && c > -1) ? host.substring(0, c) : host;
    }
}
