package app.veil.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The language job: the page's "lang" tool turns the native texts Arabic (from veil-ar.json) and
 *  right-to-left, and a second "lang" brings English back. */
@RunWith(RobolectricTestRunner.class)
public class ArabicTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hosts, prefs and the language live in statics for the process, which every test shares. */
    @Before
    public void freshProcess() {
        for (WebHost host : WebHost.all()) WebHost.discard(host.accountId);
        Prefs.get(app).sp.edit().clear().commit();
        Prefs.get(app).welcomed(true);
        L.set(app, false);
    }

    /** English again for the tests that follow, even after a failure here. */
    @After
    public void english() { L.set(app, false); }

    @Test
    public void langToolSwitchesToArabicAndBack() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        tool("lang");
        // "Chat with a number", "No hidden chats yet", "Do Not Disturb"
        reads("محادثة مع رقم", View.LAYOUT_DIRECTION_RTL, "لا توجد محادثات مخفية بعد", "عدم الإزعاج", "الاتصال");
        tool("lang");
        reads("Chat with a number", View.LAYOUT_DIRECTION_LTR, "No hidden chats yet", "Do Not Disturb", "Connection");
    }

    /** A control-sheet row and the sheet's direction, a toast from the page, the DND cover, then a
     *  notification channel's name. */
    private void reads(String row, int direction, String toast, String cover, String channel) {
        tool("veil-hold");
        Dialog sheet = ShadowDialog.getLatestDialog();
        View decor = sheet.getWindow().getDecorView();
        assertNotNull(row, find(decor, row));
        assertEquals(direction, decor.getLayoutDirection());
        sheet.dismiss();
        tool("hidden");
        assertTrue(toast, ShadowToast.getTextOfLatestToast().toString().startsWith(toast));
        // Switching the language recreated MainActivity: the one on screen now.
        Activity shown = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        Dnd.set(shown, 60);
        idle();
        assertNotNull(cover, find(shown.getWindow().getDecorView(), cover));
        Dnd.set(shown, 0);
        idle();
        assertEquals(channel, app.getSystemService(NotificationManager.class).getNotificationChannel(Notifier.CH_CONNECTION).getName().toString());
    }

    private void tool(String name) {
        PageStandIn.post("{\"type\":\"veil-tool\",\"tool\":\"" + name + "\"}");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The view whose text is text, depth first (ControlSheetTest uses it too). */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
