package live.chunshui.app;

import androidx.annotation.Nullable;

/**
 * What the main WebView's current document is, judged from the callbacks it
 * actually delivers. The origin question is asked of
 * {@link MainFramePolicy}; this class only knows what the wrapper last saw.
 */
public final class NavigationTracker {

    private String electedOrigin;

    /** The last approved main-frame navigation; cleared by a failure. */
    private String approvedNavigation;

    /** A main-frame failure was delivered and nothing has succeeded since. */
    private boolean pendingFailed;

    /**
     * The window has painted nothing since it was created. Cleared by
     * {@link #onPainted}.
     */
    private boolean firstLoadPending = true;

    public void setElectedOrigin(@Nullable String electedOrigin) {
        this.electedOrigin = electedOrigin;
    }

    /**
     * A main-frame navigation was approved; an earlier failure is no longer
     * pending.
     */
    public void navigationApproved(@Nullable String url) {
        approvedNavigation = url;
        pendingFailed = false;
    }

    /**
     * A new page start clears a pending failure but keeps the approved navigation.
     */
    public void onStarted(@Nullable String url) {
        pendingFailed = false;
    }

    /** The shell painted. */
    public void onPainted() {
        firstLoadPending = false;
    }

    /** A main-frame failure was delivered. */
    public void onFailed() {
        pendingFailed = true;
        // After a failure, a TLS error counts as main-frame only through the elected-origin rule,
        // and only before the first paint.
        approvedNavigation = null;
    }

    /**
     * A commit arrived while a main-frame failure is outstanding: the page
     * that painted is an ERROR page, whatever url it reports.
     */
    public boolean commitFollowsFailure() {
        return pendingFailed;
    }

    /**
     * Does a TLS failure on {@code failedUrl} belong to the main frame? True
     * for the origin of the approved navigation, or for the elected origin
     * while nothing has painted yet.
     */
    public boolean isMainFrameTlsFailure(@Nullable String failedUrl) {
        // A TLS error without a URL is never attributed to the main frame.
        if (failedUrl == null) {
            return false;
        }
        if (approvedNavigation != null
                && MainFramePolicy.isSameOrigin(failedUrl, approvedNavigation)) {
            return true;
        }
        // The elected origin counts only until the first real page has painted.
        return firstLoadPending && MainFramePolicy.isSameOrigin(failedUrl, electedOrigin);
    }

    /** Did {@code url} name the elected origin? */
    public boolean isElectedOrigin(@Nullable String url) {
        // A null URL is never the elected origin.
        return url != null && MainFramePolicy.isSameOrigin(url, electedOrigin);
    }
}
