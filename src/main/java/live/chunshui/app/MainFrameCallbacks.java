package live.chunshui.app;

import androidx.annotation.Nullable;

/**
 * The main-frame {@code WebViewClient} callbacks with the Android types taken
 * off the signatures and replaced by the strings those types carry, so the
 * decisions can be driven without a WebView.
 */
public final class MainFrameCallbacks {

    /** Receives the main-frame outcomes. */
    public interface Listener {
        /** The main frame committed a page. */
        void onMainFrameCommitted(@Nullable String committedUrl, boolean followsFailedNavigation);

        /** A TLS failure on the main frame. */
        void onMainFrameTlsFailed(@Nullable String failingUrl, boolean matchesElectedOrigin);

        /** A load error on the main frame. */
        void onMainFrameFailed(@Nullable String failingUrl);
    }

    private final NavigationTracker tracker;
    private final Listener listener;

    public MainFrameCallbacks(Listener listener) {
        this.tracker = new NavigationTracker();
        this.listener = listener;
    }

    public void setElectedOrigin(@Nullable String electedOrigin) {
        tracker.setElectedOrigin(electedOrigin);
    }

    /**
     * Records an approved main-frame navigation and reports whether
     * {@code requestUrl} stays in the app.
     *
     * @param navigationUrl the navigation being approved
     * @param requestUrl    the URL checked against {@link DynamicAllowlist#matches}
     * @param isMainFrame   whether the request is for the main frame
     */
    public boolean keepInApp(@Nullable String navigationUrl, @Nullable String requestUrl,
            boolean isMainFrame) {
        // Only main-frame navigations change what the tracker believes. The allowlist answer
        // applies to every request.
        if (isMainFrame) {
            tracker.navigationApproved(navigationUrl);
        }
        return DynamicAllowlist.matches(requestUrl);
    }

    /** {@code onPageStarted}. */
    public void pageStarted(@Nullable String url) {
        tracker.onStarted(url);
    }

    /** {@code onPageCommitVisible(view, url)}. */
    public void commitVisible(@Nullable String url) {
        // A page that committed AFTER a failure painted that failure; the
        // committed flag then means the user is looking at an error page.
        boolean followsFailure = tracker.commitFollowsFailure();
        if (!followsFailure) {
            // Only a real page counts as the first paint.
            tracker.onPainted();
        }
        listener.onMainFrameCommitted(url, followsFailure);
    }

    /** Outcome of a TLS error: reported as a main-frame failure, or refused quietly. */
    public enum TlsVerdict {
        /** A main-frame TLS failure; the listener is told. */
        REFUSE_AND_REPORT,
        /** Refused without telling the listener. */
        REFUSE_QUIETLY,
    }

    /** {@code onReceivedSslError}. */
    public TlsVerdict sslError(@Nullable String viewUrl) {
        // Both verdicts refuse the certificate; they differ only in whether the listener hears
        // about it.
        if (!tracker.isMainFrameTlsFailure(viewUrl)) {
            return TlsVerdict.REFUSE_QUIETLY;
        }
        // Marked failed before the listener is told, so the commit of the error page that follows
        // is reported as following a failure.
        tracker.onFailed();
        listener.onMainFrameTlsFailed(viewUrl, tracker.isElectedOrigin(viewUrl));
        return TlsVerdict.REFUSE_AND_REPORT;
    }

    /**
     * {@code onReceivedError}.
     *
     * @return {@code true} when the error is NOT for the main frame
     */
    public boolean resourceError(@Nullable String mainFrameUrl, boolean isMainFrame) {
        if (!isMainFrame) {
            return true;
        }
        // Same ordering as for TLS: the failure is recorded before the error page can commit.
        tracker.onFailed();
        listener.onMainFrameFailed(mainFrameUrl);
        return false;
    }
}
