/*
 * Checks that the idle re-blur timer still fires after showing hidden chats goes through a
 * biometric prompt that paused and resumed MainActivity. The prefs are set before the activity is
 * built. The screen is then cleared and the reveal is requested, with a pause and resume standing
 * in for the prompt, followed by a successful authentication. Finally the looper clock runs well
 * past a re-blur delay of 1.
 */
package app.veil.android;

import android.app.Application;
import android.app.KeyguardManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hidden chats: showing them asks for authentication, and the screen's timers go on through the prompt. */
@RunWith(RobolectricTestRunner.class)
public class HiddenChatsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void idleReblurGoesOnAfterAPromptThatPausedTheScreen() {
        // Hosts and prefs are process-wide: start with none.
        for (WebHost host : WebHost.all()) WebHost.discard(host.accountId);
        Prefs prefs = Prefs.get(app);
        prefs.sp.edit().clear().commit();
        prefs.welcomed(true);
        prefs.reblurAfter(1);
        prefs.hiddenChats(new ArrayList<>(List.of("fp1")));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        idle(5);
        // The screen starts clear, so showingAll is true after the prompt, and the final false can
        // only come from the timer blurring it again.
        activity.setClear(true);

        activity.toggleHiddenReveal();
        // The system prompt covers the screen a moment, then answers.
        screen.pause().resume();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(5);
        assertTrue(activity.web().hiddenRevealed());
        assertTrue(activity.showingAll());
        // Two minutes of looper time, so every delayed task due within that span runs, the re-blur
        // among them.
        idle(120);
        assertFalse(activity.showingAll());
    }

    /**
     * Moves the main looper's clock forward and runs each task that falls due, without any real
     * waiting.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
