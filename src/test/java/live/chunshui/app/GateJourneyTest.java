/*
 * End-to-end Robolectric runs of consent, endpoint election, the error page and the diagnostics
 * sheet against the mirror process started from stubs/. That process serves a temporary folder
 * holding one subfolder per host. Each test starts with mirrors 2 and 3 alive and with static
 * consent, allowlist and session state reset. A mirror is alive when its probe.txt holds the
 * built-in probe magic. Tests drive screens through AppHost and read results from prefs, the
 * WebView's last URL and started intents.
 */
package live.chunshui.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Jobs 1-4 (consent, gate, error page, diagnostics) run as a user, against the mirror stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // consent first: it checks that declining starts no network
public class GateJourneyTest {

    /**
     * Shared root for all tests; each subfolder stands for the host of the same name.
     */
    @ClassRule public static final TemporaryFolder ROOT = new TemporaryFolder();
    private static Process mirrors;
    private AppHost host;

    @BeforeClass
    public static void up() throws Exception {
        File m2 = ROOT.newFolder("mirror2.example");
        // Only mirror2 gets an app-config.json; gateElects expects it to be refused as unsigned.
        Files.copy(new File("stubs/mirrors/mirror2.example/app-config.json").toPath(),
                new File(m2, "app-config.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        mirrors = AppHost.startMirrors(ROOT.getRoot());
    }

    @AfterClass
    public static void down() {
        mirrors.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // Mirrors 2 and 3 are alive and 1, 4 and 5 dead before each test.
        for (int i = 1; i <= 5; i++) alive(i, i == 2 || i == 3);
        ConsentGate.reset();
        DynamicAllowlist.replace(java.util.Collections.emptyList());
        // The session counters on MainActivity are static and survive between tests.
        MainActivity.SESSION.gateRestarts = 0;
        MainActivity.SESSION.tlsRejected.clear();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Activities are destroyed directly and the list emptied, so the next host starts with
        // none.
        for (ActivityController<? extends Activity> c : host.running) c.destroy();
        host.running.clear();
    }

    private static void alive(int n, boolean yes) throws Exception {
        File f = new File(ROOT.getRoot(), "mirror" + n + ".example/probe.txt");
        f.getParentFile().mkdirs();
        // Writing the magic marks the mirror alive; deleting the file marks it dead.
        if (yes) Files.write(f.toPath(), RemoteConfig.BUILTIN_PROBE_MAGIC.getBytes());
        else f.delete();
    }

    private static AlertDialog dialog(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Looks only at the latest alert dialog; the result is null unless it is showing and its
        // title contains the text.
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getTitle()).contains(title) ? d : null;
    }

    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // The step lets the host act on what the click started or finished.
        host.step();
    }

    private MainActivity awaitMain() {
        host.await("MainActivity", 30_000, () -> host.current() instanceof MainActivity);
        return (MainActivity) host.current();
    }

    private String loaded(MainActivity m) {
        return shadowOf(m.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** The policy link opens the URL (or toasts); decline finishes with no network; accept stores CURRENT and goes on; a legacy yes migrates. */
    @Test
    public void consent() {
        Activity gate = host.launch();
        host.step();
        AlertDialog d = dialog(host.context.getString(R.string.app_name));
        // The policy link is the dialog view's second child.
        TextView link = (TextView) ((ViewGroup) shadowOf(d).getView()).getChildAt(1);
        ClickableSpan span = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0];
        span.onClick(link);
        host.step();
        // With no resolution check, the link goes out as an outside intent carrying the policy
        // URL.
        assertEquals(host.context.getString(live.chunshui.core.R.string.consent_policy_url),
                String.valueOf(host.outside.get(0).getData()));
        // Now startActivity throws when nothing handles the intent, so the link falls back to the
        // unavailable toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        span.onClick(link);
        assertEquals(host.context.getString(live.chunshui.core.R.string.consent_policy_unavailable),
                ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(gate.isFinishing());
        // Declining finishes the gate before the network layer ever starts.
        assertFalse(ShellNetwork.hasStarted());

        host.launch();
        host.step();
        press(dialog(host.context.getString(R.string.app_name)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ConsentPolicy.CURRENT, new ShellPrefs(host.context).consentedPolicyVersion());
        assertTrue(ShellNetwork.hasStarted());
        awaitMain();
        // Clears the activities now so the legacy case below starts fresh.
        tearDown();

        ConsentGate.reset();
        host.context.getSharedPreferences("shell_prefs", 0).edit().clear()
                .putBoolean("consent_granted", true).commit();
        host.launch();
        host.step();
        assertNull(dialog(host.context.getString(R.string.app_name)));
        assertTrue(ConsentGate.isGranted());
        awaitMain();
    }

    /** The launcher shortcut (res/xml/shortcuts) shows the sheet after the gate; switching line stores it and opens MainActivity. */
    @Test
    public void diagnosticsShortcut() throws Exception {
        ConsentGate.grant(new ShellPrefs(host.context));
        XmlResourceParser x = host.context.getResources().getXml(R.xml.shortcuts);
        // Advances the parser to the first intent tag in the shortcuts file.
        while (x.next() != XmlPullParser.START_TAG || !x.getName().equals("intent")) { }
        host.launch(Intent.parseIntent(host.context.getResources(), x, Xml.asAttributeSet(x)));
        host.await("sheet", 30_000, () -> dialog("诊断信息") != null);
        // The shortcut keeps the user on the gate's sheet instead of opening MainActivity, even
        // though an origin was elected.
        assertFalse(host.current() instanceof MainActivity);
        assertEquals("https://mirror2.example", new ShellPrefs(host.context).getElectedOrigin());

        press(dialog("诊断信息"), AlertDialog.BUTTON_NEUTRAL);
        ListView l = dialog("切换线路").getListView();
        // The labels tag the current line and one that failed probing.
        assertEquals("mirror2.example(当前)", l.getAdapter().getItem(1));
        assertEquals("mirror1.example(探测时不可用)", l.getAdapter().getItem(0));
        // Item 2 is mirror3; choosing it stores that origin and opens MainActivity on it.
        l.performItemClick(null, 2, 2);
        MainActivity m = awaitMain();
        assertEquals("https://mirror3.example", new ShellPrefs(host.context).getElectedOrigin());
        assertTrue(loaded(m).startsWith("https://mirror3.example"));
    }

    /** Jobs 3 and 4: nothing alive ends on the error page; long press gives the report, Copy copies it; Retry and a network change run again. */
    @Test
    public void errorPage() throws Exception {
        for (int n = 1; n <= 5; n++) alive(n, false);
        ConsentGate.grant(new ShellPrefs(host.context));
        Activity gate = host.launch();
        View title = gate.findViewById(R.id.gate_error_title);
        View retry = gate.findViewById(R.id.gate_retry);
        // Allows 40 s, since all five mirrors are dead and each probe has to fail.
        host.await("error page", 40_000, () -> title.getVisibility() == View.VISIBLE);
        assertEquals(gate.getString(R.string.gate_error_all_unreachable),
                ((TextView) gate.findViewById(R.id.gate_error_detail)).getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());

        title.performLongClick();
        host.step();
        AlertDialog d = dialog("诊断信息");
        // The expected text is built from the gate's private diagnosticsState, so the sheet must
        // show exactly that report.
        String report = Diagnostics.buildReport(ReflectionHelpers.callInstanceMethod(gate, "diagnosticsState"));
        assertEquals(report, shadowOf(d).getMessage().toString());
        // The report names the built-in source of the endpoint list.
        assertTrue(report, report.contains("来源: BUILTIN"));
        // The positive button copies the report to the clipboard.
        press(d, AlertDialog.BUTTON_POSITIVE);
        ClipboardManager cb = gate.getSystemService(ClipboardManager.class);
        assertEquals(report, cb.getPrimaryClip().getItemAt(0).getText().toString());

        retry.performClick();
        // Retry shows the spinner and hides the error at once.
        assertEquals(View.VISIBLE, gate.findViewById(R.id.gate_spinner).getVisibility());
        assertEquals(View.GONE, title.getVisibility());
        host.await("error page again", 40_000, () -> title.getVisibility() == View.VISIBLE);
        alive(3, true);
        // Calls the static reelector directly, as a network change would, once mirror3 is alive.
        ReflectionHelpers.<ShellNetwork.Reelector>getStaticField(ShellNetwork.class, "reelector").reelect();
        assertTrue(loaded(awaitMain()).startsWith("https://mirror3.example"));
    }

    /** The unsigned config of mirror2 is refused, the built-in pool elects mirror2 and MainActivity loads it. */
    @Test
    public void gateElects() {
        ShellPrefs p = new ShellPrefs(host.context);
        ConsentGate.grant(p);
        host.launch();
        MainActivity m = awaitMain();
        assertEquals("https://mirror2.example", p.getElectedOrigin());
        // No config is cached: the unsigned one from mirror2 was not kept.
        assertNull(p.getCachedConfigJson());
        // The election recorded no update check.
        assertEquals(0, p.lastUpdateCheckMillis());
        // mirror5 is allowlisted even though its probe fails.
        assertTrue(DynamicAllowlist.matches("https://mirror5.example/"));
        assertTrue(loaded(m).startsWith("https://mirror2.example"));
    }

    /** A gate the user left while it elected stores no origin and opens nothing when mirror2 answers. */
    @Test
    public void gateLeftDuringElection() {
        ShellPrefs p = new ShellPrefs(host.context);
        ConsentGate.grant(p);
        Activity gate = host.launch();
        gate.finish();
        long end = System.currentTimeMillis() + 30_000;
        // The finished gate is not stepped by the host, so the main looper is idled by hand until
        // the election result is kept.
        while (ReflectionHelpers.getField(gate, "lastElection") == null && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            AppHost.sleep(50);
        }
        assertFalse(((EndpointElection.Result) ReflectionHelpers.getField(gate, "lastElection")).isEmpty());
        AppHost.sleep(500); // the result is handed to the main thread right after it is kept
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(p.getElectedOrigin());
        // Neither an origin nor a started activity follows from the late result.
        assertNull(shadowOf(gate).getNextStartedActivity());
    }
}
