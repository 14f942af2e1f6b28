/*
 * Sets up the app process at startup. It loads preferences, runs L.init, creates notification
 * channels and calls Scheduled.rearmAll. Each configuration change calls L.webLocale. Each resumed
 * activity gets L.watch on its decor view, and every activity but MainActivity also gets L.dir.
 * Ringer mode, interruption filter and volume broadcasts are merged on the main thread into one
 * WebHost.pushQuietAll call.
 */
package app.veil.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.View;

/** App setup: localization, notification channels, scheduled re-arm and quiet-state pushes on ringer/DND/volume changes. */
public final class VeilApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // load preferences early
        Prefs.get(this);
        L.init(this);
        Notifier.createChannels(this);
        // refresh the web locale on configuration changes
        registerComponentCallbacks(new android.content.ComponentCallbacks() {
            @Override public void onConfigurationChanged(android.content.res.Configuration cfg) {
                L.webLocale();
            }
            @Override public void onLowMemory() { }
        });
        // apply direction to and watch every resumed screen; MainActivity is skipped for direction
        registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(android.app.Activity a) {
                // Runs on every resume, not only the first, so returning to a screen applies the
                // calls again.
                View root = a.getWindow().getDecorView();
                if (!(a instanceof MainActivity)) L.dir(root);
                L.watch(root);
            }
            public void onActivityCreated(android.app.Activity a, android.os.Bundle b) { }
            public void onActivityStarted(android.app.Activity a) { }
            public void onActivityPaused(android.app.Activity a) { }
            public void onActivityStopped(android.app.Activity a) { }
            public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) { }
            public void onActivityDestroyed(android.app.Activity a) { }
        });
        Scheduled.rearmAll(this);
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(android.app.NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        // removeCallbacks matches by instance, so posting and removing this same Runnable is what
        // lets a later broadcast cancel the earlier pending push.
        Runnable push = WebHost::pushQuietAll; // one method ref, reused
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // debounce bursts of broadcasts into a single push
                main.removeCallbacks(push);
                // For example, three broadcasts 50ms apart lead to a single push 250ms after the
                // last one.
                main.postDelayed(push, 250);
            }
        };
        // On API 33 and above, the receiver is registered as not exported, so other apps cannot
        // send broadcasts to it; older versions use the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
    }
}
