/*
 * Checks under Robolectric that ids from the app, core and brand R classes resolve against the
 * packaged resources. It covers formatted strings, two inflated layouts with their child views, a
 * theme attribute and a mipmap entry name.
 */
package live.chunshui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources answer to the ids of the hand-written R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void handWrittenIdsResolve() {
        Context c = RuntimeEnvironment.getApplication();
        // The consent title takes the app name as its format argument, so two string resources
        // from different R classes must combine.
        assertEquals("欢迎使用春水", c.getString(live.chunshui.core.R.string.consent_title,
                c.getString(R.string.app_name)));
        assertEquals("当前版本过旧, 请升级后使用: https://x.example/app",
                c.getString(R.string.gate_error_must_upgrade, "https://x.example/app"));
        // A null root only builds the view tree; finding the child proves the id belongs to this
        // layout.
        View gate = LayoutInflater.from(c).inflate(R.layout.activity_gate, null);
        assertNotNull(gate.findViewById(R.id.gate_retry));
        assertNotNull(LayoutInflater.from(c).inflate(R.layout.view_error_overlay, null)
                .findViewById(R.id.error_action));
        // The wrapper applies ShellDialog, so colorAccent is read from that style rather than from
        // the application theme.
        TypedArray a = new ContextThemeWrapper(c, R.style.ShellDialog)
                .obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        assertEquals(c.getColor(R.color.platform_coral), a.getColor(0, 0));
        a.recycle();
        // The brand mipmap id must map back to the entry named ic_launcher.
        assertEquals("ic_launcher", c.getResources().getResourceEntryName(live.chunshui.brand.R.mipmap.ic_launcher));
    }
}
