package app.veil.android;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The control sheet: switching the blur off in the open sheet takes "Show everything" away. */
@RunWith(RobolectricTestRunner.class)
public class ControlSheetTest {

    @Test
    public void offChipHidesShowEverything() {
        // Hosts and prefs are process-wide: start with none, so the blur is on by default.
        for (WebHost host : WebHost.all()) WebHost.discard(host.accountId);
        Prefs.get(RuntimeEnvironment.getApplication()).sp.edit().clear().commit();
        ControlSheet.show(Robolectric.buildActivity(MainActivity.class).setup().get(), false);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ArabicTest.find(sheet, "Show everything").isShown());
        ArabicTest.find(sheet, "Off").performClick();
        assertFalse(ArabicTest.find(sheet, "Show everything").isShown());
    }
}
