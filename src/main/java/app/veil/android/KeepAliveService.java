/*
 * Foreground service whose start keeps every WebHost connected; it is skipped while the
 * keep-connected preference is off or do-not-disturb is active. start and stop are the entry
 * points that Dnd uses, and refresh reissues the same id-1 notification only while the static
 * running flag is set.
 */
package app.veil.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/** Foreground service that keeps the accounts connected in the background
 *  and shows a connection status notification. */
public final class KeepAliveService extends Service {

    private static boolean running;

    static void start(Context c) {
        if (!Prefs.get(c).keepConnected()) return;
        if (Prefs.get(c).dndActive())   // DND silences everything
            return;
        try {
            c.startForegroundService(new Intent(c, KeepAliveService.class));
        } catch (Exception e) {
            android.util.Log.w("Veil",
                    "keep-alive not started: " + e);
        }
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, KeepAliveService.class));
    }

    /** Refresh the status notification while the service is running. */
    static void refresh(Context c) {
        if (!running) return;
        android.app.NotificationManager nm
                = c.getSystemService(android.app.NotificationManager.class);
        if (nm != null) nm.notify(Notifier.ID_CONNECTION, Notifier.connection(c,
                WebHost.totalUnread()));
    }

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // startForeground runs before the DND check because a service launched through
        // startForegroundService must enter the foreground promptly; API 34 and later also require
        // the declared service type.
        if (android.os.Build.VERSION.SDK_INT >= 34)
            startForeground(Notifier.ID_CONNECTION, Notifier.connection(this, WebHost.totalUnread()),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(Notifier.ID_CONNECTION, Notifier.connection(this, WebHost.totalUnread()));
        running = true;
        if (Prefs.get(this).dndActive()) {
            stopSelf();           // DND on -> quiet, not connected
            return START_NOT_STICKY;
        }
        // Pending account deletions are handled before the hosts start, and START_STICKY asks the
        // system to restart the service if it is killed.
        Accounts.deletePending(this);
        WebHost.startAll(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
