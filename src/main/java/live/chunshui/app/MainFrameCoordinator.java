package live.chunshui.app;

import androidx.annotation.Nullable;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What happens after something goes wrong on the MAIN frame — the decision
 * {@link MainFramePolicy} returns, and the bookkeeping behind the
 * gate-restart loop guard.
 *
 * <p>The budget lives in {@link Session} and the session is passed IN, so it
 * can outlive a single Activity: one instance in {@code MainActivity} for the
 * process, a fresh one in a unit test.
 */
public final class MainFrameCoordinator {

    /** What the Activity is allowed to do to its own UI. */
    public interface Host {
        void showOverlay(Screen screen);

        void hideOverlay();

        /** Re-elect now. */
        void restartGate();

        /** Leave the shell: back-to-launcher, not back-to-gate. */
        void minimise();

        /** Go back in web history. */
        void goBack();

        void cancelWatchdog();
    }

    public enum Screen {
        ORIGIN_ERROR,
        TIMEOUT,
        /** A page the user followed a link to could not load; the shell is untouched. */
        LINK_ERROR,
    }

    /**
     * Everything that must survive an Activity being destroyed: the restart
     * budget and the origins whose certificates were rejected.
     */
    public static final class Session {
        /**
         * Incremented on every gate restart the coordinator starts. Reset to 0 only by a commit of
         * the elected origin.
         */
        int gateRestarts;
        /**
         * Iteration order is insertion order. Iterating needs the set's own lock.
         */
        final Set<String> tlsRejected = Collections.synchronizedSet(new LinkedHashSet<>());
    }

    private final Host host;
    private final Session session;

    private String electedOrigin;
    private boolean overlayUp;

    // Whether a page of the elected origin has committed in this
    // coordinator's lifetime.
    private boolean hasPainted;

    public MainFrameCoordinator(Host host, Session session) {
        this.host = host;
        this.session = session;
    }

    public int gateRestarts() {
        return session.gateRestarts;
    }

    public void setElectedOrigin(@Nullable String electedOrigin) {
        this.electedOrigin = electedOrigin;
    }

    public boolean isOverlayUp() {
        return overlayUp;
    }

    // --- events --------------------------------------------------------

    public void onCommitted(@Nullable String url, boolean afterFailedNavigation) {
        // A commit after a failed navigation is an error page; it proves nothing.
        if (afterFailedNavigation) {
            return;
        }
        // Any real commit cancels the watchdog and clears the overlay, even for another origin.
        // Only the elected origin also resets the budget.
        host.cancelWatchdog();
        if (overlayUp) {
            overlayUp = false;
            host.hideOverlay();
        }
        // Only a commit for the ELECTED origin proves that origin serves us;
        // it resets the restart budget and the rejected-TLS record.
        if (MainFramePolicy.isSameOrigin(url, electedOrigin)) {
            hasPainted = true;
            session.gateRestarts = 0;
            session.tlsRejected.clear();
        }
    }

    /** A bad certificate on the MAIN frame. */
    public void onTlsFailed(@Nullable String failedUrl, boolean isElectedOrigin) {
        // A bad certificate elsewhere touches neither the watchdog nor the budget.
        if (!isElectedOrigin) {
            show(Screen.LINK_ERROR);
            return;
        }
        // Remembered before the restart budget is consulted.
        session.tlsRejected.add(electedOrigin);
        // Count the failure against the elected host.
        ProbeTelemetry.recordTlsFailure(hostOfOrigin(electedOrigin));
        host.cancelWatchdog();
        // Once painted, a TLS failure does not spend the restart budget.
        if (hasPainted) {
            // The user is already inside the app; show the error instead of
            // re-electing.
            show(Screen.ORIGIN_ERROR);
            return;
        }
        if (!mayRestartGate()) {
            show(Screen.ORIGIN_ERROR);
            return;
        }
        // Counted before restartGate, because that call finishes the Activity and the next one
        // reads the same session.
        session.gateRestarts++;
        host.restartGate();
    }

    private static String hostOfOrigin(String origin) {
        try {
            return new URI(origin).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    public void onFailed(@Nullable String failedUrl) {
        MainFramePolicy.Action action = MainFramePolicy.decide(failedUrl, electedOrigin,
                !mayRestartGate());
        switch (action) {
            case SHOW_LINK_ERROR:
                // A page the user followed out of the shell failed: show the
                // link error, touching neither the watchdog nor the budget.
                show(Screen.LINK_ERROR);
                break;
            case SHOW_ORIGIN_ERROR:
                host.cancelWatchdog();
                show(Screen.ORIGIN_ERROR);
                break;
            case REELECT:
            default:
                // The elected origin failed: re-elect unless something has
                // already painted.
                host.cancelWatchdog();
                if (!hasPainted) {
                    session.gateRestarts++;
                    host.restartGate();
                }
                break;
        }
    }

    public void onGateRequired() {
        if (!mayRestartGate()) {
            // Restart budget spent: show the error rather than loop through
            // the gate.
            show(Screen.ORIGIN_ERROR);
            return;
        }
        session.gateRestarts++;
        host.restartGate();
    }

    /**
     * A timeout shows the retry screen without spending the budget.
     */
    public void onFirstPaintTimeout() {
        show(Screen.TIMEOUT);
    }

    /** Closes the overlay, else goes back in web history, else minimises. */
    public void onBackPressed(boolean webCanGoBack) {
        if (overlayUp) {
            overlayUp = false;
            host.hideOverlay();
            return;
        }
        if (webCanGoBack) {
            host.goBack();
            return;
        }
        host.minimise();
    }

    /** A fresh chance: the session's rejected-TLS record is forgotten. */
    public void onRetry() {
        session.tlsRejected.clear();
        dismissOverlay();
    }

    public void dismissOverlay() {
        if (overlayUp) {
            overlayUp = false;
            host.hideOverlay();
        }
    }

    boolean mayRestartGate() {
        return ShellGatePolicy.mayRestartGate(session.gateRestarts);
    }

    private void show(Screen screen) {
        // overlayUp is set even if the host declines to show anything because it is finishing.
        overlayUp = true;
        host.showOverlay(screen);
    }
}
