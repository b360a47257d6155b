package live.chunshui.app;

import androidx.annotation.Nullable;

/**
 * What a main-frame failure means, given which origin actually failed.
 *
 * <p><b>Ambiguity degrades to doing nothing.</b> Taking the user off a
 * working page is the most visible way to be wrong, so the shell only
 * re-elects when the failed origin is positively identified as the elected
 * one.
 */
public final class MainFramePolicy {

    public enum Action {
        /** The elected origin failed. Re-run the exchange. */
        REELECT,
        /** Someone else failed. The shell is still fine — show the link error and move on. */
        SHOW_LINK_ERROR,
        /**
         * The origin failed but re-electing cannot help: nothing is elected,
         * or the restart budget is spent. Show an error rather than spin on
         * the gate.
         */
        SHOW_ORIGIN_ERROR,
    }

    private MainFramePolicy() {
    }

    /**
     * @param guardExhausted whether the session has no gate restart left; the
     *        error is then shown instead of re-electing.
     */
    public static Action decide(@Nullable String failedUrl, @Nullable String electedOrigin,
            boolean guardExhausted) {
        // Checked first, so with nothing elected a failure never re-elects, whatever budget is
        // left.
        if (electedOrigin == null || electedOrigin.isEmpty()) {
            return Action.SHOW_ORIGIN_ERROR;
        }
        if (!isSameOrigin(failedUrl, electedOrigin)) {
            // Another origin failed; the shell itself is fine.
            return Action.SHOW_LINK_ERROR;
        }
        // The budget matters only once the failure is identified as the elected origin's.
        if (guardExhausted) {
            return Action.SHOW_ORIGIN_ERROR;
        }
        return Action.REELECT;
    }

    static boolean isSameOrigin(@Nullable String url, @Nullable String origin) {
        // One origin comparison for every main-frame decision, so they
        // cannot disagree.
        return Origins.isSameOrigin(url, origin);
    }
}
