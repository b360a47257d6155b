/*
 * Drives the app as a user would for a scripted run. It launches the app through AppHost, then
 * loops: it steps the host, prints any change on screen and presses the next queued label. The
 * loop ends when the app closes, when three seconds pass with nothing happening and no worker
 * thread busy, or after three minutes. Printing compares whole screens against the last one and
 * keeps counters, so each toast, notification and outside intent is printed once.
 */
package live.chunshui.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The app's start, run as a user runs it (build/start.sh, with the mirror stand-in up): launches
 * the manifest's launcher activity with Robolectric as Android, prints what each screen shows and
 * presses, in order, the buttons whose labels {@code -Dpress=a,b} names. Not a test: the normal
 * test run does not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class AppStart {

    /**
     * Labels still to press, front first; one is removed only when it is found and clicked.
     */
    private final Deque<String> presses = new ArrayDeque<>();
    private String lastScreen = "";
    /**
     * Counts of toasts, notifications and outside intents already printed; each print loop starts
     * at its count so only new ones appear.
     */
    private int toasts;
    private int notices;
    private int outside;

    @Test
    public void start() {
        String press = System.getProperty("press", "");
        // With -Dpress=Allow,Open the queue holds Allow then Open; labels are not trimmed, so a
        // space after a comma becomes part of the next label.
        if (!press.isEmpty()) presses.addAll(Arrays.asList(press.split(",")));
        AppHost host = new AppHost();
        host.launch();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 180_000;
        while (!host.running.isEmpty() && System.currentTimeMillis() < end) {
            // The non-short-circuit | makes printing and pressing run even when step already saw a
            // change.
            boolean changed = host.step() | print(host) | press(host);
            if (changed || busy()) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 3_000) break;
            AppHost.sleep(100);
        }
        System.out.println(host.running.isEmpty() ? "== the app has closed" : "== idle");
    }

    /** The gate's own thread at work (probing, backing off) or an update recheck running. */
    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // A gate thread parked in WAITING counts as idle; any other state, a timed wait
            // included, keeps the run going.
            if (t.getName().equals("shell-gate") && t.getState() != Thread.State.WAITING) return true;
            // An update-recheck thread counts as busy in any state for as long as it exists.
            if (t.getName().equals("update-recheck")) return true;
        }
        return false;
    }

    private boolean print(AppHost host) {
        StringBuilder s = new StringBuilder();
        Activity a = host.current();
        if (a != null) {
            s.append("== ").append(a.getClass().getSimpleName()).append('\n');
            texts(a.getWindow().getDecorView(), s);
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            s.append("-- dialog: ").append(shadowOf(d).getTitle()).append('\n');
            texts(d.getWindow().getDecorView(), s);
        }
        // Output happens only when the rendered text differs from the previous screen, so a static
        // screen prints once.
        boolean changed = !s.toString().equals(lastScreen);
        if (changed) System.out.print(lastScreen = s.toString());
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The toast text is read by reflection from the shadow's field named text.
            System.out.println("-- toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        List<Notification> posted = shadowOf(host.context.getSystemService(NotificationManager.class))
                .getAllNotifications();
        for (; notices < posted.size(); notices++) {
            Notification n = posted.get(notices);
            System.out.println("-- notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (; outside < host.outside.size(); outside++) {
            Intent i = host.outside.get(outside);
            System.out.println("-- opened outside the app: " + i.getAction() + " " + i.getData());
        }
        return changed;
    }

    private static void texts(View v, StringBuilder s) {
        // A hidden view is skipped together with all its children.
        if (!v.isShown()) return;
        if (v instanceof WebView) {
            s.append("   [WebView] ").append(shadowOf((WebView) v).getLastLoadedUrl())
                    .append("  UA: ").append(((WebView) v).getSettings().getUserAgentString()).append('\n');
        } else if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                s.append("   [item] ").append(l.getAdapter().getItem(i)).append('\n');
            }
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(v instanceof Button ? "   [button] " : "   ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        }
    }

    /** Presses the next named button (or list item) where the front screen shows it. */
    private boolean press(AppHost host) {
        if (presses.isEmpty()) return false;
        List<View> roots = new ArrayList<>();
        // Shown dialogs are searched first; the activity's window is searched only when no dialog
        // is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        if (roots.isEmpty() && host.current() != null) roots.add(host.current().getWindow().getDecorView());
        for (View root : roots) {
            // Only the head of the queue is tried, so labels are pressed strictly in order and a
            // missing one holds back the rest.
            if (find(root, presses.peekFirst())) {
                System.out.println(">> press " + presses.removeFirst());
                return true;
            }
        }
        return false;
    }

    private static boolean find(View v, String label) {
        if (!v.isShown()) return false;
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                if (String.valueOf(l.getAdapter().getItem(i)).equals(label)) {
                    // The || true reports the label as pressed whether or not a listener handled
                    // the click, so the queue moves on.
                    return l.performItemClick(null, i, i) || true;
                }
            }
        } else if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
            return v.performClick() || true;
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }
}
