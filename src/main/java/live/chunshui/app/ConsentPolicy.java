/*
 * Turns stored consent into a version number and decides whether it still covers the current
 * policy.
 */
package live.chunshui.app;

/** 隐私同意版本：已存同意版本号决定是否免再弹。 */
final class ConsentPolicy {
    /** 从未同意。 */
    static final int NONE = 0;
    /** 当前隐私政策版本号。 */
    static final int CURRENT = 1;

    private ConsentPolicy() {}

    /** 旧版布尔同意迁移为版本号：同意过记 CURRENT，否则 NONE。 */
    static int migrateLegacy(boolean legacyConsented) {
        return legacyConsented ? CURRENT : NONE;
    }

    /**
     * 已存同意版本非 NONE 且不低于要求版本时为真。
     */
    static boolean satisfied(int consentedVersion, int currentPolicyVersion) {
        // NONE is excluded explicitly: satisfied(0, 0) is false, satisfied(1, 1) is true, and
        // satisfied(1, 2) is false.
        return consentedVersion != NONE && consentedVersion >= currentPolicyVersion;
    }
}
