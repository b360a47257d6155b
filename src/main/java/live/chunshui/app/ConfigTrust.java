package live.chunshui.app;

/**
 * 远端配置可信化决议（纯逻辑，无 Android 类型，可测）。
 *
 * <p>规则：
 * <ol>
 *   <li>签名无效 → 拒。</li>
 *   <li>候选版本 ≤0 → 接受，不推进 baseline。</li>
 *   <li>rollback：candidate &lt; baseline 且 baseline 已设 → 拒。等值允许。</li>
 * </ol>
 */
final class ConfigTrust {
    static final int NO_BASELINE = -1;
    static final String REASON_BAD_SIGNATURE = "bad_signature";
    static final String REASON_ROLLBACK = "rollback";

    private ConfigTrust() {}

    /** 决议结果。 */
    static final class Verdict {
        final boolean accepted;
        final String reason;   // accepted 为 null；被拒有值
        final int newBaseline; // 接受且候选 >0 时为 candidate，否则为原 baseline

        Verdict(boolean accepted, String reason, int newBaseline) {
            this.accepted = accepted;
            this.reason = reason;
            this.newBaseline = newBaseline;
        }
    }

    /**
     * @param signatureValid 签名是否有效。
     * @param candidateMinVersionCode 候选配置的最低版本号。
     * @param baselineVersionCode 已持久化 baseline；{@link #NO_BASELINE} = 未设。
     */
    static Verdict accepts(
            boolean signatureValid, int candidateMinVersionCode, int baselineVersionCode) {
        if (!signatureValid) {
            // Every rejection carries the old baseline unchanged.
            return new Verdict(false, REASON_BAD_SIGNATURE, baselineVersionCode);
        }
        // 未承诺版本（≤0）：无从检 rollback，不推进，接受。
        if (candidateMinVersionCode <= 0) {
            return new Verdict(true, null, baselineVersionCode);
        }
        // Example with baseline 5: candidate 4 is rejected, 5 is accepted keeping 5, 7 is accepted
        // moving to 7, and 0 is accepted keeping 5. With NO_BASELINE, any positive candidate is
        // accepted.
        if (baselineVersionCode != NO_BASELINE && candidateMinVersionCode < baselineVersionCode) {
            return new Verdict(false, REASON_ROLLBACK, baselineVersionCode);
        }
        // 升级（含等值）或首次设定 → 推进 baseline。
        return new Verdict(true, null, candidateMinVersionCode);
    }
}
