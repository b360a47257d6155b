/*
 * Turns the remote config into one update prompt, or null when none should show. from() takes the
 * package's channel and keeps it only if its version beats the installed one and was not snoozed
 * in the last day. It then fills the optional name, date and notes from that version's release
 * entry, with empty values when there is none.
 */
package live.chunshui.app;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** 给用户的一次更新提示: 版本号、下载链接, 以及可有可无的版本名、日期和说明. */
public final class UpdateOffer {

    /** "稍后" 之后同一版本多久不再提示. */
    static final long SNOOZE_MS = TimeUnit.DAYS.toMillis(1);

    public final int versionCode;
    public final String downloadUrl;
    public final String versionName; // 无则 ""
    public final String releasedAt;  // 无则 ""
    /**
     * Stored as given by the constructor, so the caller's list is shared rather than copied.
     */
    public final List<String> notes;

    public UpdateOffer(int versionCode, String downloadUrl, String versionName, String releasedAt,
                       List<String> notes) {
        this.versionCode = versionCode;
        this.downloadUrl = downloadUrl;
        this.versionName = versionName;
        this.releasedAt = releasedAt;
        this.notes = notes;
    }

    /**
     * 没有配置、渠道的 latestVersion 不比当前新、或该版本推迟未满一天 → null;
     * 否则给出渠道的版本和链接, 版本名/日期/说明取自 {@link RemoteConfig#latestReleaseFor}.
     */
    public static UpdateOffer from(RemoteConfig config, String packageId, int versionCode,
                                   int dismissedVersion, long dismissedAtMillis, long now) {
        if (config == null) return null;
        RemoteConfig.UpdateChannel chan = config.updateChannelFor(packageId);
        // Per the verifier tests, 8 over 7 is newer, 7 over 7 is not, and an installed code of 0
        // never is.
        if (!ApkUpdateVerifier.metadataIsNewer(chan.latestVersion, versionCode)) return null;
        // The snooze covers only the dismissed version: if version 8 is dismissed at T, a check at
        // T+23h returns null, while a channel moving to 9 shows at once.
        if (dismissedVersion == chan.latestVersion && now - dismissedAtMillis < SNOOZE_MS) return null;
        RemoteConfig.LatestRelease rel = config.latestReleaseFor(chan.latestVersion);
        if (rel == null) {
            return new UpdateOffer(chan.latestVersion, chan.downloadUrl, "", "",
                    Collections.emptyList());
        }
        return new UpdateOffer(chan.latestVersion, chan.downloadUrl, rel.versionName,
                rel.releasedAt, rel.notes);
    }
}
