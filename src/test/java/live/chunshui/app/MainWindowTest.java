/*
 * Robolectric tests drive MainActivity through an AppHost, asserting on what the window loads, the
 * overlays it shows, the activities it starts, its dialogs, toasts and notifications. Most tests
 * pass the consent gate first through open(), which grants consent, starts ShellNetwork, drains
 * the main looper and stores ORIGIN as the elected origin before launching. One test launches
 * without it to see the window hand back to GateActivity. Failures are injected by calling the
 * WebView's client directly with synthetic main-frame requests from mainFrame, and the error
 * overlay is reached as the parent of the error title view.
 */
package live.chunshui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 5-7: the main window, the update prompt and downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainWindowTest {

    /**
     * The elected origin used by every test; loaded URLs are checked against it by prefix, and
     * failing URLs and the update APK URL are built on it.
     */
    static final String ORIGIN = "https://mirror2.example";

    private AppHost host;
    private ShellPrefs prefs;

    /**
     * ConsentGate and SESSION.gateRestarts are process-wide, so they are reset before each test; a
     * count left over from an earlier test would eat into the restart budget that
     * withoutGateStartsGateWithinRestartBudget counts down.
     */
    @Before
    public void setUp() {
        host = new AppHost();
        prefs = new ShellPrefs(host.context);
        ConsentGate.reset();
        MainActivity.SESSION.gateRestarts = 0;
        // No foreground update recheck going out to the pool.
        prefs.setLastUpdateCheckMillis(System.currentTimeMillis());
    }

    private Intent main() {
        return new Intent(host.context, MainActivity.class);
    }

    /** The gate passed in this process as GateActivity passes it, then the main window opens. */
    private MainActivity open(Intent i) {
        // The order matters: consent is granted and the network started, and the looper drained,
        // before the origin is stored and the activity launched, so the window finds the gate
        // already passed in this process.
        ConsentGate.grant(prefs);
        ShellNetwork.start(host.context, p -> { });
        idle();
        prefs.setElectedOrigin(ORIGIN);
        return (MainActivity) host.launch(i);
    }

    /**
     * Runs every task queued on the main looper, so callbacks posted by the activity or the
     * network start have happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView web(MainActivity a) {
        return a.getBridge().getWebView();
    }

    /**
     * Yields the class name of the next activity this one started, or null when it started none;
     * tests use it to detect the hand-back to GateActivity.
     */
    private static String started(MainActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * A bare GET for the main frame with a user gesture and no redirect and no headers, which is
     * all shouldOverrideUrlLoading and onReceivedError read here to treat the URL as a top-level
     * navigation.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The overlay has no id of its own in these tests, so it is found as the parent of the error
     * title view.
     */
    private static View overlay(MainActivity a) {
        return (View) a.findViewById(R.id.error_title).getParent();
    }

    /** Elected origin with the UA marker; a TLS failure after a link shows the link error; Back closes it. */
    @Test
    public void mainWindowLoadsElectedOriginAndLinkErrorClosesOnBack() {
        MainActivity a = open(main());
        WebView wv = web(a);
        // The loaded URL is passed as the assertion message so a failure shows what was loaded
        // instead.
        assertTrue(shadowOf(wv).getLastLoadedUrl(), shadowOf(wv).getLastLoadedUrl().startsWith(ORIGIN));
        assertTrue(wv.getSettings().getUserAgentString().endsWith(ShellUserAgent.marker()));
        host.step();
        // The wildcard lets the WebView follow a link to another .example host, which the
        // assertFalse on shouldOverrideUrlLoading checks; only then is the later failure treated
        // as a link failure rather than an origin failure.
        DynamicAllowlist.replace(Arrays.asList("*.example"));
        WebViewClient c = shadowOf(wv).getWebViewClient();
        String other = "https://mirror4.example/page";
        assertFalse(c.shouldOverrideUrlLoading(wv, mainFrame(other)));
        wv.loadUrl(other);
        // A TLS error after a followed link raises the link error overlay, not a gate restart; a
        // null SslError is enough to take this path.
        c.onReceivedSslError(wv, new SslErrorHandler() { }, null);
        View ov = overlay(a);
        assertEquals(View.VISIBLE, ov.getVisibility());
        assertEquals(a.getString(R.string.link_error_title),
                ((TextView) a.findViewById(R.id.error_title)).getText().toString());
        // Back while the overlay is up hides it and leaves the activity running.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, ov.getVisibility());
        assertFalse(a.isFinishing());
    }

    /** Without the gate in this process the window hands back to the gate, until the restart budget is spent. */
    @Test
    public void withoutGateStartsGateWithinRestartBudget() {
        prefs.setElectedOrigin(ORIGIN);
        // Each launch without the gate passed finishes, starts GateActivity and never loads
        // ORIGIN; String.valueOf covers a WebView that loaded nothing yet.
        for (int n = 0; n < ShellGatePolicy.MAX_GATE_RESTARTS; n++) {
            MainActivity a = (MainActivity) host.launch(main());
            assertTrue(a.isFinishing());
            assertEquals(GateActivity.class.getName(), started(a));
            assertFalse(String.valueOf(shadowOf(web(a)).getLastLoadedUrl()).startsWith(ORIGIN));
        }
        // After MAX_GATE_RESTARTS hand-backs the budget is spent, so this launch stays open and
        // shows the gate error overlay instead of restarting the gate again.
        MainActivity a = (MainActivity) host.launch(main());
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, overlay(a).getVisibility());
        assertEquals(a.getString(R.string.gate_error_title),
                ((TextView) a.findViewById(R.id.error_title)).getText().toString());
    }

    /** A main-frame failure of the elected origin before any paint restarts the gate. */
    @Test
    public void mainFrameFailureBeforePaintRestartsGate() {
        MainActivity a = open(main());
        idle();
        WebView wv = web(a);
        // A refused connection to the elected origin's root, with nothing painted yet, finishes
        // the window, starts the gate and counts exactly one restart in the session.
        connectionRefused(wv, ORIGIN + "/");
        assertTrue(a.isFinishing());
        assertEquals(GateActivity.class.getName(), started(a));
        assertEquals(1, MainActivity.SESSION.gateRestarts);
    }

    /** A connection failure on a followed link shows the link error; 返回 closes it, the gate stays shut. */
    @Test
    public void linkConnectionFailureShowsLinkError() {
        MainActivity a = open(main());
        host.step();
        DynamicAllowlist.replace(Arrays.asList("*.example"));
        WebView wv = web(a);
        String other = "https://mirror4.example/wiki";
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, mainFrame(other)));
        connectionRefused(wv, other);
        View ov = overlay(a);
        assertEquals(View.VISIBLE, ov.getVisibility());
        assertEquals(a.getString(R.string.link_error_title),
                ((TextView) a.findViewById(R.id.error_title)).getText().toString());
        // The error action closes the link error as Back does; the restart count stays 0 because a
        // failed link is not a failure of the elected origin.
        a.findViewById(R.id.error_action).performClick();
        assertEquals(View.GONE, ov.getVisibility());
        assertFalse(a.isFinishing());
        assertEquals(0, MainActivity.SESSION.gateRestarts);
    }

    /**
     * Delivers a main-frame ERROR_CONNECT with a refused-connection description straight to the
     * WebView client, as a failed page load would.
     */
    private static void connectionRefused(WebView wv, String url) {
        shadowOf(wv).getWebViewClient().onReceivedError(wv, mainFrame(url),
                new WebResourceError() {
                    public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                    public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
                });
    }

    /** The offer shows after the first commit with name, date and notes; 稍后 snoozes it. */
    @Test
    public void updateOfferShowsAfterFirstCommitAndLaterSnoozes() {
        Intent i = main();
        // The offer rides on the launch intent: version code 9, an APK URL on the origin, a
        // version name, a release date and two notes.
        MainActivity.putUpdateOffer(i, new UpdateOffer(9, ORIGIN + "/app.apk", "1.2.0",
                "2025-05-01", Arrays.asList("更快", "更稳")));
        open(i);
        idle();
        // No dialog yet: the offer is held back until after host.step(), which the test ties to
        // the first commit.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        host.step();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getTitle().toString().contains("1.2.0"));
        String msg = shadowOf(d).getMessage().toString();
        // The notes appear one per line, each prefixed with "· ".
        assertTrue(msg, msg.contains("2025-05-01") && msg.contains("· 更快\n· 更稳"));
        // Taken before the click, so the stored dismissal time can be checked to be no earlier
        // than the click.
        long before = System.currentTimeMillis();
        assertEquals("稍后", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The "稍后" button records version 9 as dismissed together with the click time, which is
        // what snoozes the offer.
        assertEquals(9, prefs.dismissedUpdateVersion());
        assertTrue(prefs.dismissedUpdateAtMillis() >= before);
    }

    /** A page message is saved and announced; a bad one gives the failure toast. */
    @Test
    public void pageDownloadIsSavedAndAnnouncedBadOneFails() {
        MainActivity a = open(main());
        host.step();
        // Robolectric has no WEB_MESSAGE_LISTENER, so the listener's own target is called.
        Object dl = ReflectionHelpers.getField(a, "downloads");
        // Without a stream of its own the shadow resolver's file descriptor fails to close on JDK 17.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Binds out to the Downloads content URI with id 1, so the bytes the download writes can
        // be read back.
        shadowOf(host.context.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), out);
        // The first message carries a name, a MIME type and data; its saved bytes are checked
        // against "hi" below.
        send(dl, "{\"name\":\"a.txt\",\"mime\":\"text/plain\",\"data\":\"aGk=\"}");
        // The saved toast and the notification are awaited with a 30-second limit rather than
        // asserted at once.
        host.await("saved toast", 30_000,
                () -> ShadowToast.showedToast(a.getString(R.string.download_saved, "a.txt")));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        host.await("notification", 30_000, () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(ShellDownloads.CHANNEL_ID, n.getChannelId());
        assertEquals("a.txt", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<ShadowContentResolver.InsertStatement> ins =
                shadowOf(host.context.getContentResolver()).getInsertStatements();
        // The newest insert statement belongs to this download; its ContentValues carry the
        // display name and MIME type the message gave.
        ContentValues v = ins.get(ins.size() - 1).getContentValues();
        assertEquals("a.txt", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("hi", out.toString());

        // A message with no mime and short data fails as a bad payload; the notification count
        // stays at one, so the failure shows only a toast.
        send(dl, "{\"name\":\"b.txt\",\"data\":\"A\"}");
        host.await("failure toast", 30_000, () -> ShadowToast.showedToast(a.getString(
                R.string.download_failed, a.getString(R.string.download_reason_bad_payload))));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Calls the listener's onMessage(String) by reflection, standing in for a message posted from
     * the page.
     */
    private static void send(Object downloads, String json) {
        ReflectionHelpers.callInstanceMethod(downloads, "onMessage",
                ClassParameter.from(String.class, json));
    }
}
