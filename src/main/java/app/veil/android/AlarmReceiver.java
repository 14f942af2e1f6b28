package app.veil.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles three alarms: a scheduled message that falls due, a Do Not Disturb
 * window beginning, and one ending.
 */
public final class AlarmReceiver extends BroadcastReceiver {
    static final String ACTION_SCHEDULED = "app.veil.android.SCHEDULED";
    static final String ACTION_DND = "app.veil.android.DND";
    static final String ACTION_DND_END = "app.veil.android.DND_END";

    @Override
    public void onReceive(Context context, Intent intent) {
        String a = intent.getAction();
        if (ACTION_SCHEDULED.equals(a)) {
            Scheduled.fireDue(context);
        } else if (ACTION_DND.equals(a)) {
            // A missing extra means a 60-minute window.
            Dnd.set(context, intent.getLongExtra("minutes", 60));
        } else if (ACTION_DND_END.equals(a)) {
            // Clears a window that is set but no longer active.
            if (Prefs.get(context).dndUntil() != 0 && !Prefs.get(context).dndActive()) {
                // Zero clears the window. An active window is left alone.
                Dnd.set(context, 0);
            }
        }
    }
}
