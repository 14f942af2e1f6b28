/*
 * Persists scheduled messages as one JSON array in Prefs and arms a wake-up alarm for each item
 * not yet notified. Each change reads the full list through all, edits it and writes it back
 * through save, so no copy is held in memory between calls. Every alarm is a broadcast to
 * AlarmReceiver that carries the item id. When the alarm arrives, fireDue posts a notification
 * through Notifier and records notified so the item is not announced twice. rearmAll re-arms all
 * pending items and then catches up on any that are already due.
 */
package app.veil.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scheduled messages.
 *
 * Keeps the persisted list, arms an alarm for each pending item and fires a
 * local notification once an item comes due.
 */
final class Scheduled {

    private Scheduled() {}

    /** One scheduled message. */
    static final class Item {
        String id = UUID.randomUUID().toString();
        String phone = "";
        String label = "";
        String text = "";
        long fireAt;           // epoch ms
        boolean notified;
        String account = Accounts.MAIN;
        String chatId = "";
        boolean group;

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("id", id).put("phone", phone).put("label", label)
                    .put("text", text).put("fireAt", fireAt).put("notified", notified)
                    .put("account", account).put("chatId", chatId).put("group", group);
        }

        static Item from(JSONObject o) {
            Item i = new Item();
            // A stored record without an id keeps the random UUID from the field initializer,
            // which is a different value on each read.
            i.id = o.optString("id", i.id);
            i.phone = o.optString("phone");
            i.label = o.optString("label");
            i.text = o.optString("text");
            i.fireAt = o.optLong("fireAt");
            i.notified = o.optBoolean("notified");
            i.account = o.optString("account", Accounts.MAIN);
            i.chatId = o.optString("chatId");
            i.group = o.optBoolean("group");
            return i;
        }
    }

    // ---- storage ----

    static List<Item> all(Context ctx) {
        List<Item> out = new ArrayList<>();
        // If the stored text is not a valid array, the result is empty. If a later element is
        // malformed, the items parsed before it are still returned.
        try {
            JSONArray arr = new JSONArray(Prefs.get(ctx).scheduledJson());
            for (int i = 0; i < arr.length(); i++) out.add(Item.from(arr.getJSONObject(i)));
        } catch (JSONException ignore) {}
        // Sorting is ascending by fireAt, so items due at 500 and 900 come out in that order. The
        // sort is stable, so items with equal times keep their stored order.
        Collections.sort(out, (a, b) -> Long.compare(a.fireAt, b.fireAt));
        return out;
    }

    private static void save(Context ctx, List<Item> items) {
        JSONArray out = new JSONArray();
        try { for (Item i : items) out.put(i.json()); } catch (JSONException ignore) {}
        Prefs.get(ctx).scheduledJson(out.toString());
    }

    static Item find(Context ctx, String id) {
        for (Item i : all(ctx)) if (i.id.equals(id)) return i;
        return null;
    }

    /** Persist a fresh item and arm its delivery time. */
    static void add(Context ctx, Item item) {
        List<Item> items = all(ctx);
        items.add(item);
        save(ctx, items);
        arm(ctx, item);
    }

    static void remove(Context ctx, String id) {
        List<Item> items = all(ctx);
        // The loop walks backwards so that remove(i) never shifts an index it has yet to visit.
        // Every entry with a matching id is dropped.
        for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).id.equals(id)) items.remove(i);
        save(ctx, items);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Cancelling works because pending rebuilds a matching intent with the same request code,
        // which identifies the alarm that arm set.
        if (am != null) am.cancel(pending(ctx, id));
        Notifier.cancelScheduled(ctx, id);
    }

    /** Notify for everything that has come due. Idempotent. */
    static void fireDue(Context ctx) {
        List<Item> items = all(ctx);
        long now = System.currentTimeMillis();
        boolean dirty = false;
        for (Item i : items) {
            // The 1000 ms slack counts an item as due even when its alarm fires slightly early.
            // For example, fireAt = now + 800 still passes.
            if (!i.notified && i.fireAt <= now + 1000L) {
                i.notified = true;
                dirty = true;
                Notifier.scheduled(ctx, i);
            }
        }
        // The list is written only when an item changed. A repeated call finds every due item
        // already notified and does nothing.
        if (dirty) save(ctx, items);
    }

    /** Re-arm every pending item and catch up on anything due. */
    static void rearmAll(Context ctx) {
        for (Item i : all(ctx)) if (!i.notified) arm(ctx, i);
        fireDue(ctx);
    }

    // ---- alarms ----

    private static PendingIntent pending(Context ctx, String id) {
        Intent i = new Intent(ctx, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_SCHEDULED).putExtra("id", id);
        // The request code comes from the id's hash. Together with the fixed action, this lets
        // remove and arm address the same pending broadcast.
        return PendingIntent.getBroadcast(ctx, id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean exactAllowed(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Below API 31 exact alarms need no grant. From API 31 on, the user can revoke them.
        return am != null && (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms());
    }

    private static void arm(Context ctx, Item item) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = pending(ctx, item.id);
        // Fall back to an inexact alarm when exact alarms are not permitted.
        try {
            if (exactAllowed(ctx)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.fireAt, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.fireAt, pi);
            }
        } catch (SecurityException e) {
            // The permission can be withdrawn between the check and the call. In that case the
            // alarm is still set, but inexactly.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.fireAt, pi);
        }
    }
}
