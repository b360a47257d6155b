/*
 * Removes a fixed list of Capacitor JavaScript interfaces through a remover the caller supplies,
 * trying every name even when an earlier removal throws.
 */
package live.chunshui.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 从 Capacitor bridge 上摘掉本应用不需要的 JavaScript 接口。单个接口摘除失败只记日志，
 * 不影响其余接口。
 *
 * <p>纯 Java，无 Android 类型，摘除动作经 {@link InterfaceRemover} 注入。
 */
final class BridgeHardening {
    /** 要摘掉的 JavaScript 接口名。 */
    static final List<String> UNSCOPED_INTERFACES = Collections.unmodifiableList(Arrays.asList(
            "CapacitorCookiesAndroidInterface",
            "CapacitorHttpAndroidInterface",
            "CapacitorSystemBarsAndroidInterface"
    ));

    private BridgeHardening() {}

    interface InterfaceRemover {
        void remove(String name);
    }

    static void removeUnscopedInterfaces(InterfaceRemover remover) {
        if (remover == null) {
            return;
        }
        for (String name : UNSCOPED_INTERFACES) {
            // Each name has its own try, so a failing removal is only logged. Only Exception is
            // caught, so an Error still propagates.
            try {
                remover.remove(name);
            } catch (Exception e) {
                ShellLog.warn("bridge-hardening: 摘 " + name + " 失败: " + e);
            }
        }
    }
}
