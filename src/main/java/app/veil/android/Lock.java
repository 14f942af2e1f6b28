/*
 * Gates an activity behind the device's biometric or screen-lock credential and reports the
 * outcome through Result; a device with no secure lock passes straight through.
 */
package app.veil.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/** App-owned biometric/credential gate. This is a privacy gate, not app-data encryption. */
final class Lock {
    interface Result { void done(boolean ok); }

    private Lock() {}

    static boolean deviceSecure(Activity activity) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // A missing KeyguardManager counts as not secure, which makes authenticate succeed without
        // prompting.
        return keyguard != null && keyguard.isDeviceSecure();
    }

    static void authenticate(Activity activity, String title, String subtitle, Result result) {
        // Without a screen lock there is nothing to authenticate against, so let the user through.
        if (!deviceSecure(activity)) {
            result.done(true);
            return;
        }
        BiometricPrompt.Builder prompt = new BiometricPrompt.Builder(activity).setTitle(title);
        if (subtitle != null) prompt.setSubtitle(subtitle);
        // From API 30, weak biometrics or the device credential are accepted. Older versions turn
        // on the credential fallback with the older call.
        if (Build.VERSION.SDK_INT >= 30) {
            prompt.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            prompt.setDeviceCredentialAllowed(true);
        }
        try {
            // The CancellationSignal is not kept, so nothing can cancel the prompt. Only success
            // or error reach result; a single rejected biometric goes to onAuthenticationFailed,
            // which is not overridden, and the prompt stays open.
            prompt.build().authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) { result.done(true); }
                @Override public void onAuthenticationError(int errorCode, CharSequence errString) { result.done(false); }
            });
        } catch (Exception ignored) {
            // A prompt that cannot be built or shown counts as a failure.
            result.done(false);
        }
    }
}
