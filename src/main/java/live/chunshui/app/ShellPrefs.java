package live.chunshui.app;

import android.content.Context;
import android.content.SharedPreferences;

/** App 的 SharedPreferences: 线路、崩溃留档、同意版本、配置缓存与更新状态. */
public final class ShellPrefs {

    private static final String FILE = "shell_prefs";
    private static final String K_ELECTED_ORIGIN = "elected_origin";
    private static final String K_PENDING_CRASH = "pending_crash_report";
    private static final String K_CONSENT_VERSION = "consented_policy_version";
    /** 旧版的是/否同意, 没有版本号. */
    private static final String K_LEGACY_CONSENT = "consent_granted";
    private static final String K_CACHED_CONFIG = "cached_config_json";
    private static final String K_CONFIG_VERSION = "last_config_version";
    private static final String K_UPDATE_CHECK = "last_update_check_millis";
    private static final String K_DISMISSED_VERSION = "dismissed_update_version";
    private static final String K_DISMISSED_AT = "dismissed_update_at_millis";

    private final SharedPreferences sp;

    public ShellPrefs(Context context) {
        sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getElectedOrigin() { return sp.getString(K_ELECTED_ORIGIN, null); }

    public void setElectedOrigin(String origin) {
        sp.edit().putString(K_ELECTED_ORIGIN, origin).apply();
    }

    public String getPendingCrashReport() { return sp.getString(K_PENDING_CRASH, null); }

    /** 崩溃处理器里调用: commit 同步落盘, 进程随后可能就结束了. */
    public void setPendingCrashReport(String report) {
        sp.edit().putString(K_PENDING_CRASH, report).commit();
    }

    public void clearPendingCrashReport() { sp.edit().remove(K_PENDING_CRASH).apply(); }

    /** 已同意的隐私版本; 只有旧版是/否同意时经 ConsentPolicy.migrateLegacy 换成版本号. */
    public int consentedPolicyVersion() {
        if (sp.contains(K_CONSENT_VERSION)) return sp.getInt(K_CONSENT_VERSION, ConsentPolicy.NONE);
        return ConsentPolicy.migrateLegacy(sp.getBoolean(K_LEGACY_CONSENT, false));
    }

    public void setConsentedPolicyVersion(int version) {
        sp.edit().putInt(K_CONSENT_VERSION, version).remove(K_LEGACY_CONSENT).apply();
    }

    public String getCachedConfigJson() { return sp.getString(K_CACHED_CONFIG, null); }

    /** null 删除缓存. */
    public void setCachedConfigJson(String json) {
        if (json == null) sp.edit().remove(K_CACHED_CONFIG).apply();
        else sp.edit().putString(K_CACHED_CONFIG, json).apply();
    }

    /** 未设时为 {@link ConfigTrust#NO_BASELINE}. */
    public int lastConfigVersion() { return sp.getInt(K_CONFIG_VERSION, ConfigTrust.NO_BASELINE); }

    public void setLastConfigVersion(int version) {
        sp.edit().putInt(K_CONFIG_VERSION, version).apply();
    }

    /** 0 = 从未检查过. */
    public long lastUpdateCheckMillis() { return sp.getLong(K_UPDATE_CHECK, 0L); }

    public void setLastUpdateCheckMillis(long millis) {
        sp.edit().putLong(K_UPDATE_CHECK, millis).apply();
    }

    public int dismissedUpdateVersion() { return sp.getInt(K_DISMISSED_VERSION, 0); }

    public long dismissedUpdateAtMillis() { return sp.getLong(K_DISMISSED_AT, 0L); }

    /** "稍后": 记下被推迟的版本和时间. */
    public void snoozeUpdate(int version, long atMillis) {
        sp.edit().putInt(K_DISMISSED_VERSION, version).putLong(K_DISMISSED_AT, atMillis).apply();
    }
}
