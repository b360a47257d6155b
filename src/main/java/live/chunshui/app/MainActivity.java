/*
 * Hosts the Capacitor bridge WebView on the elected remote origin, but only when ShellGatePolicy
 * allows it; otherwise it hands control back to GateActivity. The WebView client reports
 * main-frame commits, TLS failures and load failures through the MainFrameListener callbacks.
 * Those are forwarded to a MainFrameCoordinator, which acts back through CoordinatorHost: it can
 * show or hide the error overlay, go back, minimise, cancel the watchdog or restart the gate. The
 * restart budget and rejected TLS origins live in the process-wide SESSION. A first-paint watchdog
 * shows the timeout screen unless a commit cancels it first. Commits also raise a one-off update
 * prompt from intent extras and a notification permission request, while onStart may recheck for
 * updates on a worker thread.
 */
package live.chunshui.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

public class MainActivity extends BridgeActivity
        implements DynamicAllowlistWebViewClient.MainFrameListener {

    /**
     * These extras carry an update offer into this Activity: putUpdateOffer writes them and
     * offerFrom reads them back, and a missing or non-positive version means no offer.
     */
    private static final String EXTRA_UPDATE_DATE = "live.chunshui.app.UPDATE_DATE";
    private static final String EXTRA_UPDATE_NAME = "live.chunshui.app.UPDATE_NAME";
    private static final String EXTRA_UPDATE_NOTES = "live.chunshui.app.UPDATE_NOTES";
    public static final String EXTRA_UPDATE_URL = "live.chunshui.app.UPDATE_URL";
    public static final String EXTRA_UPDATE_VERSION = "live.chunshui.app.UPDATE_VERSION";

    private final Handler main = new Handler(Looper.getMainLooper());

    private ShellPrefs prefs;
    private MainFrameCoordinator coordinator;
    private ShellDownloads downloads;
    /**
     * Stays null when the gate is refused; retry then calls onGateRequired instead of reloading.
     */
    private String loadedOrigin;
    private boolean gateRequired;
    private View errorOverlay;

    private Runnable firstPaintWatchdog;
    static final long FIRST_PAINT_TIMEOUT_MS = 45_000L;

    // Gate-restart state shared by every Activity of this process.
    // Survives Activity destruction; dies with the process.
    static final MainFrameCoordinator.Session SESSION =
            new MainFrameCoordinator.Session();

    // Origins whose certificates this session has rejected.
    static List<String> sessionTlsRejected() {
        // Iterating a Collections.synchronizedSet must hold the set's own lock, and the ArrayList
        // copy constructor iterates, so the copy is taken inside the lock.
        synchronized (SESSION.tlsRejected) {
            return new ArrayList<>(SESSION.tlsRejected);
        }
    }

    @Override
    protected void load() {
        prefs = new ShellPrefs(this);
        // Setting config before super.load() is what points the bridge at the elected origin; when
        // the gate is refused, config is left untouched and only gateRequired is recorded for
        // onCreate.
        String elected = prefs.getElectedOrigin();
        if (ShellGatePolicy.mayLoadRemoteOrigin(elected, ShellNetwork.hasStarted(),
                ConsentGate.isGranted())) {
            loadedOrigin = elected;
            config = ShellConfig.withServerUrl(this, elected);
            Logger.debug("shell: loading elected origin " + elected);
        } else {
            gateRequired = true;
            if (elected == null || elected.isEmpty()) {
                ShellLog.warn("no elected origin stored — handing back to the gate");
            } else {
                ShellLog.warn("gate has not run in this process (started="
                        + ShellNetwork.hasStarted() + " consent=" + ConsentGate.isGranted()
                        + ") — refusing to load a remote origin");
            }
        }
        // Runs in both branches, so the bridge exists even when onCreate is about to hand back to
        // the gate.
        super.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Give the foreground window a reelect entry point while the app runs.
        ShellNetwork.setReelector(networkReelector);

        bridge.getWebView().setBackgroundColor(
                getResources().getColor(R.color.shell_background, getTheme()));

        // BridgeHardening supplies the interface names and this callback removes each one from the
        // bridge WebView.
        BridgeHardening.removeUnscopedInterfaces(
                name -> bridge.getWebView().removeJavascriptInterface(name));

        downloads = new ShellDownloads(this);
        downloads.install(bridge.getWebView(), bridge.getAllowedOriginRules());
        DynamicAllowlistWebViewClient client =
                new DynamicAllowlistWebViewClient(bridge, this);
        // The client and the coordinator receive the same origin, which may be null, so both judge
        // main-frame origins against one value.
        client.setElectedOrigin(loadedOrigin);
        bridge.getWebView().setWebViewClient(client);

        coordinator = new MainFrameCoordinator(new CoordinatorHost(), SESSION);
        coordinator.setElectedOrigin(loadedOrigin);

        installErrorOverlay();
        installBackHandler();

        // With the gate required, the coordinator either restarts the gate, spending one unit of
        // the session budget, or shows the origin error once the budget is spent; the watchdog is
        // armed only for a real load.
        if (gateRequired) {
            coordinator.onGateRequired();
        } else {
            armFirstPaintWatchdog();
        }
    }

    private void installErrorOverlay() {
        errorOverlay =
                LayoutInflater.from(this).inflate(R.layout.view_error_overlay, null);
        // Added as a full-screen layer over the bridge content and kept hidden until showOverlay.
        addContentView(errorOverlay,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        errorOverlay.setVisibility(View.GONE);
    }

    private void installBackHandler() {
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // The bridge null check keeps back presses arriving without a bridge from
                        // throwing; the coordinator then decides between closing the overlay,
                        // going back and minimising.
                        boolean webCanGoBack = bridge != null
                                && bridge.getWebView().canGoBack();
                        coordinator.onBackPressed(webCanGoBack);
                    }
                });
    }

    // MainFrameCoordinator.Host over this Activity's real view stack.
    private final class CoordinatorHost implements MainFrameCoordinator.Host {
        @Override
        public void showOverlay(MainFrameCoordinator.Screen screen) {
            // Coordinator events can arrive after finish(), for example a late failure callback,
            // so nothing is drawn on a dying window.
            if (errorOverlay == null || isFinishing() || isDestroyed()) return;
            TextView title = errorOverlay.findViewById(R.id.error_title);
            TextView detail = errorOverlay.findViewById(R.id.error_detail);
            Button action = errorOverlay.findViewById(R.id.error_action);
            // TIMEOUT and the fallback ORIGIN_ERROR screen both retry, while LINK_ERROR only
            // dismisses, because the shell's own page is still intact.
            if (screen == MainFrameCoordinator.Screen.TIMEOUT) {
                title.setText(R.string.timeout_error_title);
                detail.setText(R.string.timeout_error_detail);
                action.setText(R.string.error_action_retry);
                action.setOnClickListener(v -> retry());
            } else if (screen == MainFrameCoordinator.Screen.LINK_ERROR) {
                title.setText(R.string.link_error_title);
                detail.setText(R.string.link_error_detail);
                action.setText(R.string.error_action_back);
                action.setOnClickListener(v -> coordinator.dismissOverlay());
            } else {
                title.setText(R.string.gate_error_title);
                detail.setText(R.string.gate_error_all_unreachable);
                action.setText(R.string.error_action_retry);
                action.setOnClickListener(v -> retry());
            }
            errorOverlay.setVisibility(View.VISIBLE);
            errorOverlay.bringToFront();
        }

        @Override
        public void hideOverlay() {
            if (errorOverlay != null) {
                errorOverlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void restartGate() {
            ShellLog.warn("elected origin unreachable — re-running election");
            // The qualified call is needed because this host method has the same name; an
            // unqualified call would recurse into itself.
            MainActivity.this.restartGate();
        }

        @Override
        public void minimise() {
            moveTaskToBack(true);
        }

        @Override
        public void cancelWatchdog() {
            cancelFirstPaintWatchdog();
        }

        @Override
        public void goBack() {
            if (bridge != null) {
                bridge.getWebView().goBack();
            }
        }
    }

    // A load that never paints leaves the window blank with nothing to
    // respond to. One timer turns that into the retry screen.
    private void armFirstPaintWatchdog() {
        // Cancelling first means re-arming on retry leaves exactly one pending timer.
        cancelFirstPaintWatchdog();
        firstPaintWatchdog = () -> {
            // The log shows whole seconds, for example 45_000 / 1000 = 45.
            ShellLog.warn("elected origin " + loadedOrigin
                    + " painted nothing in " + FIRST_PAINT_TIMEOUT_MS / 1000 + "s"
                    + " — showing the retry screen");
            coordinator.onFirstPaintTimeout();
        };
        main.postDelayed(firstPaintWatchdog, FIRST_PAINT_TIMEOUT_MS);
    }

    private void cancelFirstPaintWatchdog() {
        if (firstPaintWatchdog != null) {
            main.removeCallbacks(firstPaintWatchdog);
            firstPaintWatchdog = null;
        }
    }

    private boolean askedNotifications;

    /**
     * A null offer leaves the intent untouched; the notes are copied into an ArrayList because
     * putStringArrayListExtra takes that type.
     */
    static void putUpdateOffer(Intent intent, UpdateOffer offer) {
        if (offer == null) return;
        intent.putExtra(EXTRA_UPDATE_VERSION, offer.versionCode);
        intent.putExtra(EXTRA_UPDATE_URL, offer.downloadUrl);
        intent.putExtra(EXTRA_UPDATE_NAME, offer.versionName);
        intent.putExtra(EXTRA_UPDATE_DATE, offer.releasedAt);
        intent.putStringArrayListExtra(EXTRA_UPDATE_NOTES, new ArrayList<>(offer.notes));
    }

    /**
     * The update and notification prompts are raised only once a main frame
     * has committed.
     */
    @Override
    public void onMainFrameCommitted(String url, boolean errorPage) {
        // The coordinator runs first so the overlay and watchdog are settled before any dialog;
        // the prompts run even when errorPage is true.
        coordinator.onCommitted(url, errorPage);
        maybePromptUpdate();
        maybeAskNotificationPermission();
    }

    private void maybeAskNotificationPermission() {
        // The flag is set before the permission check, so the request happens at most once per
        // Activity even when permission is already granted; below API 33 there is no runtime
        // notification permission.
        if (askedNotifications || Build.VERSION.SDK_INT < 33) return;
        askedNotifications = true;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestPermissions(
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 4201);
    }

    // One prompt per Activity: a commit fires again on every page load.
    private boolean updatePrompted;
    private AlertDialog updateDialog;

    private void maybePromptUpdate() {
        if (updatePrompted || isFinishing()) return;
        // The launch intent does not change between commits, so once updatePrompted is set, later
        // commits return early.
        UpdateOffer offer = offerFrom(getIntent());
        if (offer == null) return;
        updatePrompted = true;
        showUpdatePrompt(offer);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // offerFrom tolerates a null intent and returns null, so the check below needs no separate
        // null guard.
        UpdateOffer offer = offerFrom(intent);
        // The launch intent, which BridgeActivity.load() also hands here, is covered by the first
        // commit. A warm delivery prompts again even if this Activity had already prompted once.
        if (offer != null && intent != getIntent()) showUpdatePrompt(offer);
    }

    private static UpdateOffer offerFrom(Intent intent) {
        // An absent extra reads as 0, which fails the version <= 0 test and yields no offer.
        int version = intent == null ? 0 : intent.getIntExtra(EXTRA_UPDATE_VERSION, 0);
        if (version <= 0) return null;
        List<String> notes = intent.getStringArrayListExtra(EXTRA_UPDATE_NOTES);
        // The URL may stay null, but the name and date become empty strings, so the isEmpty checks
        // in showUpdatePrompt and updateMessage cannot throw.
        return new UpdateOffer(
                version,
                intent.getStringExtra(EXTRA_UPDATE_URL),
                nonNull(intent.getStringExtra(EXTRA_UPDATE_NAME)),
                nonNull(intent.getStringExtra(EXTRA_UPDATE_DATE)),
                notes == null ? Collections.emptyList() : notes);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private void showUpdatePrompt(UpdateOffer offer) {
        if (isFinishing() || isDestroyed()) return;
        // Only one update dialog at a time; an offer arriving while one is showing is dropped.
        if (updateDialog != null && updateDialog.isShowing()) return;
        // The snooze handler records the offered version and the current time through this prefs
        // instance.
        ShellPrefs p = new ShellPrefs(this);
        updateDialog = ShellDialogs.show(new AlertDialog.Builder(this, R.style.ShellDialog)
                .setTitle(offer.versionName.isEmpty()
                        ? getString(R.string.update_title)
                        : getString(R.string.update_title_named, offer.versionName))
                .setMessage(updateMessage(offer))
                .setPositiveButton(R.string.update_action,
                        (d, w) -> UpdateLinks.open(this, offer.downloadUrl))
                .setNegativeButton(R.string.update_later,
                        (d, w) -> p.snoozeUpdate(offer.versionCode, System.currentTimeMillis())));
    }

    /**
     * With releasedAt empty and notes ["A","B"] the result is "· A\n· B\n\n" plus the install
     * hint; trim() strips any leading or trailing whitespace left by the separators.
     */
    private CharSequence updateMessage(UpdateOffer offer) {
        StringBuilder sb = new StringBuilder();
        if (!offer.releasedAt.isEmpty()) {
            sb.append(getString(R.string.update_released_at, offer.releasedAt)).append("\n\n");
        }
        if (offer.notes.isEmpty()) {
            sb.append(getString(R.string.update_message));
        } else {
            for (String note : offer.notes) sb.append("· ").append(note).append('\n');
        }
        sb.append('\n').append(getString(R.string.update_install_hint));
        return sb.toString().trim();
    }

    // Keeps foreground rechecks from overlapping.
    private final AtomicBoolean recheckRunning = new AtomicBoolean();

    private void maybeRecheckUpdate() {
        if (isFinishing()) return;
        // A visible dialog already shows an offer, so the recheck is skipped rather than stacking
        // prompts.
        if (updateDialog != null && updateDialog.isShowing()) return;
        ShellPrefs p = new ShellPrefs(this);
        if (!UpdatePolicy.isRecheckDue(p.lastUpdateCheckMillis(), System.currentTimeMillis())) {
            return;
        }
        // The cheap checks run first; compareAndSet then lets only one thread run a recheck at a
        // time.
        if (!recheckRunning.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                OkHttpClient http = ReachabilityProbe.clientFor(
                        ShellNetwork.resolver(), ReachBudget.WIDE, ShellUserAgent.marker());
                RemoteConfigStore store =
                        new RemoteConfigStore(p, http, ReachBudget.WIDE);
                // Off the startup path, so the wide budget is used.
                RemoteConfigStore.Loaded loaded = store.load(store.bootstrapCandidates());
                // Only a network load updates the last check time, so a load from any other source
                // leaves the recheck due on the next onStart.
                if (loaded.source != RemoteConfigStore.Source.NETWORK) return;
                long now = System.currentTimeMillis();
                p.setLastUpdateCheckMillis(now);
                UpdateOffer offer = UpdateOffer.from(
                        loaded.config,
                        BuildConfig.APPLICATION_ID,
                        BuildConfig.VERSION_CODE,
                        p.dismissedUpdateVersion(),
                        p.dismissedUpdateAtMillis(),
                        now);
                ShellLog.info("update: foreground recheck → "
                        + (offer == null ? "none" : offer.versionCode));
                // The prompt is posted to the UI thread, where showUpdatePrompt rechecks that the
                // Activity is still alive.
                if (offer != null) runOnUiThread(() -> showUpdatePrompt(offer));
            } catch (RuntimeException e) {
                // A bad remote document must never reach the user as a crash.
                ShellLog.warn("update: foreground recheck failed: " + e);
            } finally {
                // Runs on every exit, including the early return for a non-network source and a
                // caught exception, so later rechecks are not blocked.
                recheckRunning.set(false);
            }
        }, "update-recheck").start();
    }

    @Override
    public void onMainFrameTlsFailed(String failedUrl, boolean isElectedOrigin) {
        coordinator.onTlsFailed(failedUrl, isElectedOrigin);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the pending check, because reelect reads this flag on the UI thread to decide
        // whether to defer.
        foreground = true;
        // Catch up with whatever happened while we were away.
        if (pendingNetworkReelect) {
            pendingNetworkReelect = false;
            ShellLog.info("net: 后台期间换过网 — 现在补做一次重选");
            // A deferred network change wins over the update recheck; the return skips the recheck
            // because restartGate finishes this Activity.
            restartGate();
            return;
        }
        maybeRecheckUpdate();
    }

    @Override
    public void onStop() {
        foreground = false;
        super.onStop();
    }

    @Override
    public void onPause() {
        // Flushing on pause writes cookies held in memory to persistent storage before the app may
        // be killed in the background.
        CookieManager.getInstance().flush();
        Logger.debug("cookie-flush: CookieManager.flush() called from onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removing the timer keeps it from firing into a destroyed Activity; the reelector is
        // cleared by passing the same instance that onCreate registered.
        cancelFirstPaintWatchdog();
        ShellNetwork.clearReelector(networkReelector);
        super.onDestroy();
    }

    // Only the MAIN frame's failure may replace the app. A subresource that
    // 404s must not blank a page that already rendered.
    @Override
    public void onMainFrameFailed(String failedUrl) {
        coordinator.onFailed(failedUrl);
    }

    // ------------------------------------------------------------------
    // Retry / gate restart
    // ------------------------------------------------------------------

    private final ShellNetwork.Reelector networkReelector = new ShellNetwork.Reelector() {
        @Override
        public String currentOrigin() {
            // prefs is null until load() runs, so this reports no origin rather than throwing.
            return prefs == null ? null : prefs.getElectedOrigin();
        }

        @Override
        public void reelect() {
            // reelect may be called off the main thread; all state checks and the restart happen
            // on the UI thread.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // In the background the switch is deferred until onStart.
                if (!foreground) {
                    pendingNetworkReelect = true;
                    ShellLog.debug("net: 现在在后台,换线推迟到回前台再做");
                    return;
                }
                restartGate();
            });
        }
    };

    /**
     * Volatile because both flags are written in lifecycle methods and read inside the reelector's
     * posted task.
     */
    private volatile boolean pendingNetworkReelect;
    private volatile boolean foreground;

    private void retry() {
        coordinator.onRetry();
        // A retry reloads the loaded origin and re-arms the watchdog; with no origin, the
        // coordinator decides between a gate restart and the error screen.
        if (bridge != null && loadedOrigin != null) {
            bridge.getWebView().loadUrl(loadedOrigin);
            armFirstPaintWatchdog();
        } else {
            coordinator.onGateRequired();
        }
    }

    private void restartGate() {
        Intent intent = new Intent(this, GateActivity.class);
        // CLEAR_TOP, then finish() and overridePendingTransition(0, 0), swap to the gate with no
        // visible transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
