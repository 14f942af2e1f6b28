/*
 * Stores a do-not-disturb deadline in Prefs and acts on it: a positive span disconnects every
 * WebHost, stops KeepAliveService and arms an expiry alarm, while a span of zero or less clears
 * the deadline and restarts both. CHOICES and minutesFor share index order, and untilText turns
 * the stored deadline into a label.
 */
package app.veil.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Do-not-disturb: silence Veil for a chosen span, safely auto-expiring. */
final class Dnd {

    /** Ten years in milliseconds; stands in for an indefinite span. */
    static final long FOREVER = 315360000000L;
    /**
     * Positions here must match the cases in minutesFor; the last one falls to its default, which
     * means indefinite.
     */
    static final String[] CHOICES = {
            "For 1 hour", "For 3 hours", "For 8 hours",
            "Until tomorrow 8 AM", "Until I turn it off",
    };

    interface Listener {
        void dndChanged(boolean on);
    }

    static Listener listener;

    private Dnd() {}

    /** Minutes for a choice index; Long.MAX_VALUE means indefinite. */
    static long minutesFor(int choice) {
        switch (choice) {
            case 0: return 60;
            case 1: return 180;
            case 2: return 480;
            case 3: return minutesUntilTomorrowMorning();
            default: return Long.MAX_VALUE;
        }
    }

    /** Minutes from now until 08:00 tomorrow. */
    static long minutesUntilTomorrowMorning() {
        java.util.Calendar t = java.util.Calendar.getInstance();
        t.add(java.util.Calendar.DAY_OF_YEAR, 1);
        t.set(java.util.Calendar.HOUR_OF_DAY, 8);
        t.set(java.util.Calendar.MINUTE, 0);
        t.set(java.util.Calendar.SECOND, 0);
        long ms = t.getTimeInMillis() - System.currentTimeMillis();
        // At 22:30 this targets 08:00 the next day, 570 minutes away; even at 07:00 it targets
        // tomorrow, not today. The floor of 1 keeps set from reading the result as a clear.
        return Math.max(1, (long) Math.ceil(ms / 60000.0));
    }

    static void set(Context c, long minutes) {
        Prefs p = Prefs.get(c);
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // The same request code and action as any alarm armed earlier, so the cancel below removes
        // a pending expiry before a new span or a clear takes over.
        PendingIntent end = PendingIntent.getBroadcast(c, 11,
                new Intent(c, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_DND_END),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (am != null) am.cancel(end);
        if (minutes <= 0) {            // clear
            p.dndUntil(0);
            WebHost.startAll(c);
            KeepAliveService.start(c);
            if (listener != null) listener.dndChanged(false);
            return;
        }
        // Long.MAX_VALUE * 60000 would overflow, so indefinite spans add FOREVER instead and arm
        // no alarm.
        long until = minutes == Long.MAX_VALUE
                ? System.currentTimeMillis() + FOREVER
                : System.currentTimeMillis() + minutes * 60000;
        p.dndUntil(until);
        if (am != null && minutes != Long.MAX_VALUE)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, until, end);
        for (WebHost h : WebHost.all()) h.disconnect();
        KeepAliveService.stop(c);
        if (listener != null) listener.dndChanged(true);
    }

    static String untilText(Context c) {
        long until = Prefs.get(c).dndUntil();
        // A FOREVER deadline sits about ten years out, past this one-year test, so it reads as
        // indefinite; other deadlines are compared with today by formatted date.
        if (until - System.currentTimeMillis() > (long) 365 * 24 * 60 * 60 * 1000)
            return L.t("until you turn it off");
        java.util.Date d = new java.util.Date(until);
        boolean sameDay = java.text.DateFormat.getDateInstance()
                .format(d).equals(java.text.DateFormat.getDateInstance().format(
                        new java.util.Date()));
        String t = android.text.format.DateFormat
                .getTimeFormat(c).format(d);
        return sameDay ? L.f("until {}", t)
                : L.f("until tomorrow {}", t);
    }
}
