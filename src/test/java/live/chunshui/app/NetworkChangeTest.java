/*
 * A Robolectric test, driven by real time, of re-election after the default network changes. A
 * MockWebServer answering every request with 404 is stored as the elected line, and MainActivity
 * is opened past the gate. Each registered ConnectivityManager callback then receives one
 * onAvailable and two onCapabilitiesChanged for a new cellular network, and the test polls the
 * main looper until the activity finishes or 30 seconds pass. It checks that the wait covered
 * NetworkChangeWatcher's settle time plus LineRecheck's reconfirm time, that GateActivity was
 * started and that the line received two requests, the first a /probe.txt probe carrying the
 * shell's user-agent marker.
 */
package live.chunshui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A changed default network re-elects off a dead line. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class NetworkChangeTest {

    /** A burst of callbacks for a new network gives, after the settle time, one LineRecheck that restarts the gate. */
    @Test
    public void changedNetworkReelectsWhenLineIsDead() throws Exception {
        try (MockWebServer line = new MockWebServer()) {
            // Every path answers 404, so any probe of this line fails and the line counts as dead.
            line.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest r) {
                    return new MockResponse().setResponseCode(404);
                }
            });
            line.start();
            AppHost host = new AppHost();
            ShellPrefs prefs = new ShellPrefs(host.context);
            // As in MainWindowTest's setUp, a just-recorded update check keeps a foreground update
            // recheck from going out at launch.
            prefs.setLastUpdateCheckMillis(System.currentTimeMillis());
            ConsentGate.grant(prefs);
            ShellNetwork.start(host.context, p -> { });
            shadowOf(Looper.getMainLooper()).idle();
            // The elected origin points at the mock server, so the recheck after the network
            // change probes this line.
            prefs.setElectedOrigin("http://localhost:" + line.getPort());
            MainActivity a = (MainActivity) host.launch(new Intent(host.context, MainActivity.class));
            host.step();
            assertFalse(a.isFinishing());

            ConnectivityManager cm = host.context.getSystemService(ConnectivityManager.class);
            Network n = ShadowNetwork.newInstance(7);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            long t0 = System.currentTimeMillis();
            // One onAvailable and two onCapabilitiesChanged for the same network form the burst
            // that must collapse into a single recheck.
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                cb.onAvailable(n);
                cb.onCapabilitiesChanged(n, caps);
                cb.onCapabilitiesChanged(n, caps);
            }
            long end = t0 + 30_000;
            // The recheck runs on real time, so the loop alternates draining the looper with 50 ms
            // sleeps until the window finishes or 30 seconds pass.
            while (!a.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                AppHost.sleep(50);
            }
            assertTrue("no re-election", a.isFinishing());
            // The elapsed time must be at least SETTLE_MS plus RECONFIRM_MS, showing re-election
            // waited for the burst to settle and for the reconfirmation before acting.
            assertTrue(System.currentTimeMillis() - t0
                    >= NetworkChangeWatcher.SETTLE_MS + LineRecheck.RECONFIRM_MS);
            assertEquals(GateActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // Exactly two requests reached the line; only the first is inspected below.
            assertEquals(2, line.getRequestCount());
            RecordedRequest probe = line.takeRequest();
            assertEquals("/probe.txt", probe.getPath());
            assertEquals(ShellUserAgent.marker(), probe.getHeader("User-Agent"));
        }
    }
}
