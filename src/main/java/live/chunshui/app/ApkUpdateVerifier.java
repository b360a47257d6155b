/*
 * Decides whether a downloaded update APK may be installed by comparing facts about it with facts
 * about the installed app, and checks update metadata by fingerprint and version. verify runs its
 * checks in a fixed order and returns the first failure, so that order decides which Verdict is
 * reported when several checks fail.
 */
package live.chunshui.app;

import java.util.Locale;

/**
 * 校验下载得到的更新 APK：包名、签名证书、sha256 与版本号。
 */
public final class ApkUpdateVerifier {

    private ApkUpdateVerifier() {}

    public enum Verdict {
        OK,
        HASH_MISMATCH,
        CERT_MISMATCH,
        PACKAGE_MISMATCH,
        NOT_NEWER,
        MALFORMED // 缺字段或版本号非正
    }

    /** 校验一个下载好的 APK 所需的全部事实。 */
    public record Facts(
            String downloadedSha256,
            String expectedSha256,
            String apkCertSha256,
            String apkPackageName,
            long apkVersionCode,
            String ownCertSha256,
            String ownPackageName,
            long ownVersionCode) {}

    /**
     * 纯判定函数。依次检查：字段齐全、包名一致、签名证书一致、sha256 一致、
     * 候选版本号严格大于已装版本号。
     */
    public static Verdict verify(Facts f) {
        // Any blank string or non-positive version stops here, so the later checks never see null.
        if (blank(f.downloadedSha256)
                || blank(f.expectedSha256)
                || blank(f.apkCertSha256)
                || blank(f.apkPackageName)
                || blank(f.ownCertSha256)
                || blank(f.ownPackageName)
                || f.apkVersionCode <= 0
                || f.ownVersionCode <= 0) {
            return Verdict.MALFORMED;
        }
        // Package names are compared exactly, with no case folding or trimming.
        if (!f.apkPackageName.equals(f.ownPackageName)) {
            return Verdict.PACKAGE_MISMATCH;
        }
        if (!fingerprintsEqual(f.apkCertSha256, f.ownCertSha256)) {
            return Verdict.CERT_MISMATCH;
        }
        if (!fingerprintsEqual(f.downloadedSha256, f.expectedSha256)) {
            return Verdict.HASH_MISMATCH;
        }
        // Equal versions count as not newer: installed 7 and candidate 7 gives NOT_NEWER.
        if (f.apkVersionCode <= f.ownVersionCode) {
            return Verdict.NOT_NEWER;
        }
        return Verdict.OK;
    }

    /**
     * 两个指纹都非空、且规范化后相等时，元数据才可信。
     */
    public static boolean metadataTrusted(String actualFingerprint, String pinnedFingerprint) {
        if (blank(actualFingerprint) || blank(pinnedFingerprint)) {
            return false;
        }
        return fingerprintsEqual(actualFingerprint, pinnedFingerprint);
    }

    /**
     * 两个版本号都为正、且候选版本号严格大于当前版本号时为真。
     */
    public static boolean metadataIsNewer(int candidateVersionCode, long currentVersionCode) {
        // Returns false when either value is zero or negative, e.g. (8, 0) is false even though 8
        // > 0.
        return candidateVersionCode > 0 && currentVersionCode > 0 && candidateVersionCode > currentVersionCode;
    }

    private static boolean fingerprintsEqual(String a, String b) {
        return normalize(a).equals(normalize(b));
    }

    // 去掉冒号与空格并转小写，使不同写法的十六进制指纹可比较。
    private static String normalize(String s) {
        // Example: "AB:CD ef" and "abcdef" both normalize to "abcdef".
        return s.replace(":", "").replace(" ", "").trim().toLowerCase(Locale.ROOT);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
