package live.chunshui.app;

/**
 * Origin trust policy for the shell's remote-origin gate.
 *
 * <p>Pure functions over plain flags so the gate's decisions are unit-testable
 * without an Android runtime.
 *
 * <p>A remote origin is loaded only when it is present and both the trusted and the
 * gated verdict hold for it.
 */
public final class ShellGatePolicy {

    private ShellGatePolicy() {}

    /** How many times the gate may be restarted. */
    static final int MAX_GATE_RESTARTS = 3;

    public static boolean mayReadDebugExtra(boolean isDebugBuild) {
        // The debug extra is readable exactly in debug builds and never in release builds.
        return isDebugBuild;
    }

    public static boolean mayRestartGate(int completedRestartCount) {
        // With a limit of 3, counts 0, 1 and 2 may restart; once three restarts have completed, no
        // more are allowed.
        return completedRestartCount < MAX_GATE_RESTARTS;
    }

    /** Only gate epoch 0 carries the proven origin; later epochs get {@code null}. */
    public static String provenOriginFor(String candidate, int gateEpoch) {
        // Any epoch other than 0, negative ones included, yields null.
        return gateEpoch == 0 ? candidate : null;
    }

    /**
     * @param targetOrigin origin to load; null or empty never loads.
     * @param trusted whether the origin is trusted.
     * @param gated whether the gate check passed for this origin.
     */
    public static boolean mayLoadRemoteOrigin(String targetOrigin, boolean trusted, boolean gated) {
        // A missing origin is refused before either flag is looked at. Both flags must be true.
        if (targetOrigin == null || targetOrigin.isEmpty()) return false;
        if (!trusted) return false;
        return gated;
    }
}
