package app.veil.android;

import android.content.res.AssetManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start job: the page stand-in loads and MainActivity is ready with no cover; a missing
 *  page asset leaves the "broken" cover up and the page never attached. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** An APK without privacy.css: opening it fails as it does for any missing asset. */
    @Implements(AssetManager.class)
    public static class NoPrivacyCss extends ShadowArscAssetManager14 {
        @Implementation
        protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
            return name.equals("privacy.css") ? 0 : ShadowArscAssetManager10.nativeOpenAsset(ptr, name, mode);
        }
    }

    @Before
    @After
    public void freshProcess() {
        // Hosts and prefs live in statics for the process, and Robolectric runs every test in one:
        // each test starts without them and leaves none (a broken host) behind.
        for (WebHost host : WebHost.all()) WebHost.discard(host.accountId);
        Prefs.get(RuntimeEnvironment.getApplication()).sp.edit().clear().commit();
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Past WebHost's first watchdog check at 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    private static String cover(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "coverShown");
    }

    @Test
    public void readyWithNoCoverOnceThePageLoaded() {
        MainActivity activity = open();
        assertTrue(activity.web().isReady());
        assertEquals("", cover(activity));
        assertNotNull(PageStandIn.web().getParent());
    }

    @Test
    @Config(shadows = NoPrivacyCss.class)
    public void missingPageAssetShowsBrokenAndNeverAttaches() {
        MainActivity activity = open();
        assertFalse(activity.web().healthy());
        assertEquals("broken", cover(activity));
        assertNull(PageStandIn.web().getParent());
        assertFalse(activity.web().isReady());
    }
}
