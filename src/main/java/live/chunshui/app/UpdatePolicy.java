/*
 * Two pure checks: whether the installed code is below the configured floor and so forces an
 * upgrade, and whether a foreground recheck is due.
 */
package live.chunshui.app;

import java.util.concurrent.TimeUnit;

/** 更新判定: 强制升级的下限与前台复查的间隔. */
public final class UpdatePolicy {

    static final long RECHECK_INTERVAL_MS = TimeUnit.HOURS.toMillis(6);

    private UpdatePolicy() {}

    /** 低于配置下限就必须升级. */
    public static boolean mustUpgrade(int versionCode, int minSupported) {
        return versionCode < minSupported;
    }

    /** 没记过检查 (0), 或距上次已满六小时. */
    public static boolean isRecheckDue(long lastCheckMillis, long now) {
        // Exactly six hours after the last check already counts as due.
        return lastCheckMillis <= 0 || now - lastCheckMillis >= RECHECK_INTERVAL_MS;
    }
}
