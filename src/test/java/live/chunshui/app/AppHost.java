package live.chunshui.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.BridgeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, for the start and the tests: the device's WebView package,
 * WorkManager's initialisation, bringing up each activity the app starts as Android would, and,
 * standing in for the WebView that Robolectric does not render, the page callbacks of the app's
 * WebViewClient for each URL the app loads. Also runs the mirror stand-in of stubs/.
 */
final class AppHost {

    final Context context = RuntimeEnvironment.getApplication();
    /** Activities brought up and not yet destroyed, oldest first. */
    final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /** Intents the app sent outside itself (links, the policy page). */
    final List<Intent> outside = new ArrayList<>();
    private final Map<WebView, String> painted = new IdentityHashMap<>();

    AppHost() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webview);
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** What the launcher starts: the manifest's MAIN/LAUNCHER activity. */
    Activity launch() {
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    Activity launch(Intent intent) {
        for (ActivityController<? extends Activity> c : running) {
            if (!c.get().isFinishing()) c.pause().stop();
        }
        try {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            running.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Activity current() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /**
     * Runs the main looper, then does what Android would with what it left: starts the activities
     * the app asked for, destroys the finished ones and paints each newly loaded URL. Returns
     * whether anything of that happened.
     */
    boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            Activity a = c.get();
            Intent next;
            while ((next = shadowOf(a).getNextStartedActivity()) != null) {
                changed = true;
                if (next.getComponent() != null
                        && context.getPackageName().equals(next.getComponent().getPackageName())) {
                    launch(next);
                } else {
                    outside.add(next);
                }
            }
            if (a.isFinishing()) {
                c.pause().stop().destroy();
                running.remove(c);
                changed = true;
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get() instanceof BridgeActivity && ((BridgeActivity) c.get()).getBridge() != null) {
                changed |= paint(((BridgeActivity) c.get()).getBridge().getWebView());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return changed;
    }

    /** Steps until the condition holds, or fails after the timeout. */
    void await(String what, long timeoutMs, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(50);
        }
    }

    /** The WebView's part of a page load that succeeds: started, committed, finished. */
    private boolean paint(WebView wv) {
        String url = shadowOf(wv).getLastLoadedUrl();
        if (url == null || url.equals(painted.get(wv))) return false;
        painted.put(wv, url);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.onPageStarted(wv, url, null);
        client.onPageCommitVisible(wv, url);
        client.onPageFinished(wv, url);
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the mirror stand-in (stubs/MirrorStub.java) over {@code root} with the key material
     * and hosts file that build/stub-keys.sh made, and waits for it to listen.
     */
    static Process startMirrors(File root) throws IOException {
        File stub = new File(System.getProperty("jdk.net.hosts.file")).getParentFile();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/MirrorStub.java", root.getPath(), new File(stub, "hosts").getPath(),
                new File(stub, "server.p12").getPath(), "changeit")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null) {
            System.out.println("[mirrors] " + line);
            if (line.startsWith("listening")) break;
        }
        if (line == null) throw new IOException("the mirror stand-in did not start");
        Thread t = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) System.out.println("[mirrors] " + l);
            } catch (IOException ignored) {
                // the stand-in has stopped
            }
        }, "mirrors-out");
        t.setDaemon(true);
        t.start();
        return p;
    }
}
