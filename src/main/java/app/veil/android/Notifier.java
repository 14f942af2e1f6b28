/*
 * Builds and posts the app's notifications on a small set of channels: an ongoing low-importance
 * connection notification, per-message notifications, one catch-up notification per account, and
 * reminders for scheduled messages. Message notifications go to a versioned shared channel, or to
 * a channel per sound file, because a channel's sound cannot change after creation. The
 * connection, scheduled and shared message channels are created only by createChannels, so it has
 * to run before those are posted, while per-sound channels are made on demand. Each kind derives
 * its notification id from a hash into its own range. Message and catch-up ids posted in this
 * process are kept in the static ids map so cancelMessages can remove them.
 */
package app.veil.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Notification channels and notifications: the quiet connection notification, message
 * notifications, the catch-up notification and scheduled-message reminders.
 *
 * A message notification shows no more of the message than the content setting allows,
 * and its lock-screen version never shows it.
 */
final class Notifier {
    static final int ID_CONNECTION = 1;
    static final String CH_CONNECTION = "connection";
    static final String CH_SCHEDULED = "scheduled";
    static final String APP = "Veil E2";
    private static final String GROUP = "app.veil.android.MESSAGES";
    /**
     * Id prefix of per-sound channels. The rest of the id is the normalized sound name, which
     * createChannels turns back into a display name.
     */
    private static final String SOUND_CHANNEL = "e2sound_";

    // notification ids posted in this process, keyed by account and id
    private static final Map<String, Integer> ids = new HashMap<>();

    private Notifier() {}

    /**
     * A new version gives a new channel id, so a replaced channel can carry a new sound; for
     * version 3 the id is "messages_3".
     */
    static String messagesChannel(Prefs p) {
        return "messages_" + p.channelVersion();
    }

    private static NotificationManager nm(Context c) {
        return c.getSystemService(NotificationManager.class);
    }

    /**
     * Creating a channel that already exists only updates its name and description and keeps the
     * user's settings. That is why the connection and scheduled channels can be re-created on
     * every call.
     */
    static void createChannels(Context c) {
        NotificationManager m = nm(c);
        if (m == null) return;
        Prefs p = Prefs.get(c);

        NotificationChannel conn = new NotificationChannel(CH_CONNECTION, L.t("Connection"),
                NotificationManager.IMPORTANCE_LOW);
        conn.setDescription(L.t("The quiet notification that keeps WhatsApp connected in the background. You can hide it here."));
        conn.setShowBadge(false);
        m.createNotificationChannel(conn);

        NotificationChannel sched = new NotificationChannel(CH_SCHEDULED, L.t("Scheduled messages"),
                NotificationManager.IMPORTANCE_HIGH);
        sched.setDescription(L.t("Reminders for messages you scheduled"));
        m.createNotificationChannel(sched);

        // created once: after that only its name and description follow the language
        NotificationChannel existing = m.getNotificationChannel(messagesChannel(p));
        if (existing == null) m.createNotificationChannel(messages(p));
        else if (!L.t("Messages").contentEquals(existing.getName())) {
            existing.setName(L.t("Messages"));
            existing.setDescription(L.t("New WhatsApp messages"));
            m.createNotificationChannel(existing);
        }

        // rename existing sound channels into the current language
        for (NotificationChannel channel : m.getNotificationChannels()) {
            if (!channel.getId().startsWith(SOUND_CHANNEL)) continue;
            // The part after the prefix is the normalized sound name: "e2sound_soft_bell" gives
            // "soft_bell".
            String name = soundChannelName(channel.getId().substring(SOUND_CHANNEL.length()));
            if (!name.contentEquals(channel.getName())) {
                channel.setName(name);
                m.createNotificationChannel(channel);
            }
        }
    }

    private static String soundChannelName(String sound) {
        // Underscores become spaces and the first letter is capitalized. "soft_bell" becomes "Soft
        // bell", which passes through L.t and into the "Messages · {}" pattern.
        String label = sound.replace('_', ' ').trim();
        if (!label.isEmpty()) label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
        return L.f("Messages · {}", L.t(label));
    }

    private static String channelFor(Context c, Prefs p, String sound) {
        int res = E2.soundRes(sound);
        // When E2.soundRes gives 0 for the sound, or the global sound setting is "silent", the
        // shared messages channel is used.
        if (res == 0 || "silent".equals(p.notificationSound())) return messagesChannel(p);

        // A channel's sound is fixed once it exists, so each selected file needs its own
        // id. The global "silent" setting still decides whether it is used.
        NotificationManager m = nm(c);
        // Normalizes the name into an id. "Soft Bell.WAV" is trimmed, loses its .wav ending
        // regardless of case, and becomes "soft bell"; every character outside a-z, 0-9 and
        // underscore turns into an underscore, giving "soft_bell".
        String raw = sound.trim().replaceAll("(?i)\\.wav$", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]", "_");
        String id = SOUND_CHANNEL + raw;
        // The channel is created only when absent. Without a NotificationManager the id is still
        // returned even though no channel was made.
        if (m != null && m.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, soundChannelName(raw),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(L.t("New WhatsApp messages"));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableVibration(true);
            channel.setSound(E2.soundUri(c, res),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            m.createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * Builds the shared messages channel under the current version id. Its sound is read from the
     * setting at build time.
     */
    private static NotificationChannel messages(Prefs p) {
        NotificationChannel ch = new NotificationChannel(messagesChannel(p), L.t("Messages"),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(L.t("New WhatsApp messages"));
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ch.enableVibration(true);

        String sound = p.notificationSound();
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // "silent" removes the sound, an empty setting uses the system default tone, and any other
        // value is parsed as a URI.
        if (sound.equals("silent")) {
            ch.setSound(null, null);
        } else {
            Uri tone = sound.isEmpty()
                    ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(sound);
            ch.setSound(tone, aa);
        }
        return ch;
    }

    /** The tone is fixed at channel creation, so changing it means replacing the channel. */
    static void soundChanged(Context c) {
        NotificationManager m = nm(c);
        Prefs p = Prefs.get(c);
        String old = messagesChannel(p);
        if (m != null) m.deleteNotificationChannel(old);
        // The old id is deleted before the version is raised, because messagesChannel reads the
        // version. The version is raised even when there is no NotificationManager.
        p.channelVersion(p.channelVersion() + 1);
        if (m != null) m.createNotificationChannel(messages(p));
    }

    /**
     * Extras are not part of PendingIntent matching, so each target needs its own action string
     * and request code; FLAG_UPDATE_CURRENT refreshes the extras of one that matches. For action
     * "notification" the intent gets the action "app.veil.android.OPEN.notification" and carries
     * the id under the extra "notification".
     */
    private static PendingIntent open(Context c, int req, String action, String id, String account) {
        Intent i = new Intent(c, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (action != null) {
            i.setAction("app.veil.android.OPEN." + action);
            i.putExtra(action, id);
        }
        if (account != null) i.putExtra("account", account);
        return PendingIntent.getActivity(c, req, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** key of an account's notification id in the id map */
    private static String key(String account, String id) {
        // The newline separator lets cancelMessages pick out an account's entries by the prefix of
        // account plus newline.
        return account + "\n" + id;
    }

    /** settings shared by the message, catch-up and scheduled notifications */
    private static Notification.Builder base(Context c, String channel) {
        // Auto-cancel removes each notification built from this when it is tapped.
        return new Notification.Builder(c, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(c.getColor(R.color.veil_brand))
                .setAutoCancel(true)
                .setShowWhen(true);
    }

    // ---- the connection notification ----

    static Notification connection(Context c, int unread) {
        // Request code 7 identifies this broadcast. Tapping the action sends ACTION_DND to
        // AlarmReceiver with a "minutes" extra of 60.
        PendingIntent dnd = PendingIntent.getBroadcast(c, 7,
                new Intent(c, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_DND)
                        .putExtra("minutes", 60),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int accounts = Accounts.all(c).size();
        String count = null;
        if (unread > 0) {
            count = unread == 1 ? L.t("1 unread")
                    : L.f("{} unread", unread);
        }
        // With two accounts and five unread, the account-count text for 2 is followed by " · " and
        // the unread text for 5. With one account the text is only the unread part, and it is null
        // when nothing is unread.
        String text = accounts > 1
                ? L.f("{} WhatsApp numbers", accounts) + (count != null ? " · " + count : "")
                : count;
        // Built without base, so it is ongoing, not auto-cancelled, and shows no time. A tap opens
        // the main activity with request code 3 and no target.
        return new Notification.Builder(c, CH_CONNECTION)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(c.getColor(R.color.veil_brand))
                .setContentTitle(L.t("Veil E2 is connected"))
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(open(c, 3, null, null, null))
                // turns on Do Not Disturb for an hour
                .addAction(new Notification.Action.Builder(null,
                        L.t("Do Not Disturb · 1 h"), dnd).build())
                .build();
    }

    // ---- message notifications ----

    /**
     * Posts a message notification, showing as much as this device's content setting allows.
     * A request to hide the content always hides it.
     */
    static void message(Context c, String accountId, String chatId, String chatName, String body, String messageId,
                        boolean requestHideContent, String sender) {
        Prefs p = Prefs.get(c);
        // Nothing is posted while notifications are turned off in the app's settings or its Do Not
        // Disturb is active.
        if (!p.notificationsEnabled()) return;
        if (p.dndActive()) return;
        NotificationManager m = nm(c);
        if (m == null) return;

        // a request to hide the content overrides the content setting
        String content = requestHideContent ? "hidden" : p.notificationContent();

        String title, text;
        // Any content setting other than "hidden" and "full" shows the chat name with a generic
        // text. Only "full" puts the body into the notification.
        switch (content) {
            case "hidden": title = APP; text = L.t("New message"); break;
            case "full":   title = chatName; text = body; break;
            default:       title = chatName; text = L.t("New message"); break;
        }
        // An empty or null title falls back to the app name.
        if (title == null || title.isEmpty()) title = APP;

        // a sender with its own sound gets a channel of its own
        String channel = (requestHideContent || sender == null || sender.isEmpty())
                ? messagesChannel(p) : channelFor(c, p, sender);
        // Ids fall between 1000 and 1,000,999, apart from the scheduled (2,000,000+) and catch-up
        // (3,000,000+) ranges and from id 1. Without a message id the chat id is hashed, so each
        // new message of that chat replaces the previous notification; with one, each message gets
        // its own.
        int id = 1000 + Math.abs((accountId + "/" + (messageId == null || messageId.isEmpty() ? chatId : messageId))
                .hashCode() % 1_000_000);
        // Recorded so cancelMessages can also cancel it by id.
        ids.put(key(accountId, String.valueOf(id)), id);

        // The lock-screen replacement shows only the app name and a generic text, never the chat
        // or the body.
        Notification publicVersion = base(c, channel).setContentTitle(APP)
                .setContentText(L.t("New message")).build();

        // grouped per account; with several accounts the account's name and colour are shown
        List<Accounts.Account> all = Accounts.all(c);
        Accounts.Account who = Accounts.find(c, accountId);
        Notification.Builder b = base(c, channel);
        // The account's name and colour appear only when more than one account exists and this one
        // is found.
        if (all.size() > 1 && who != null) b.setSubText(who.name).setColor(who.color);
        // These extras are how cancelChats and cancelMessages recognize message notifications. A
        // null chat name is stored as an empty string.
        Bundle extras = new Bundle();
        extras.putString("veilAccount", accountId);
        extras.putString("veilChat", chatName == null ? "" : chatName);
        b.addExtras(extras);
        // In any mode but "full", setStyle receives null and the plain style is kept.
        Notification n = b
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(content.equals("full") ? new Notification.BigTextStyle().bigText(text) : null)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setGroup(GROUP + "." + accountId)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                // a tap opens this chat of this account
                .setContentIntent(open(c, id, "notification", chatId, accountId))
                .build();
        // A SecurityException from notify is swallowed, so the message is simply not shown.
        try { m.notify(id, n); } catch (SecurityException ignored) {}
    }

    /** Removes an account's message notifications for the given chats. */
    static void cancelChats(Context c, String accountId, Collection<String> chatNames) {
        NotificationManager m = nm(c);
        // An empty chat set returns before the active notifications are read.
        if (m == null || chatNames.isEmpty()) return;
        try {
            for (StatusBarNotification sbn : m.getActiveNotifications()) {
                Bundle e = sbn.getNotification().extras;
                // Matching uses the chat's display name stored in veilChat, not the chat id, and
                // only within the given account.
                if (e != null && accountId.equals(e.getString("veilAccount"))
                        && chatNames.contains(e.getString("veilChat"))) {
                    m.cancel(sbn.getTag(), sbn.getId());
                    // The map entry is removed too, so a later cancelMessages does not cancel this
                    // id again.
                    ids.remove(key(accountId, String.valueOf(sbn.getId())));
                }
            }
        } catch (RuntimeException ignored) {}
    }

    /** Removes all of an account's message notifications. The connection notification is untouched. */
    static void cancelMessages(Context c, String accountId) {
        NotificationManager m = nm(c);
        if (m != null) try {
            for (StatusBarNotification sbn : m.getActiveNotifications()) {
                Bundle e = sbn.getNotification().extras;
                // Only notifications carrying both extras match. That leaves out the catch-up
                // notification, because catchUp adds no extras.
                if (e != null && accountId.equals(e.getString("veilAccount")) && e.containsKey("veilChat"))
                    m.cancel(sbn.getTag(), sbn.getId());
            }
        } catch (RuntimeException ignored) {}
        // This pass removes the catch-up notification through its "catchup" entry. Every id
        // recorded for the account is cancelled, showing or not, and its entry is dropped, and the
        // pass runs even if reading the active list failed.
        String prefix = accountId + "\n";
        Iterator<Map.Entry<String, Integer>> it = ids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            if (!entry.getKey().startsWith(prefix)) continue;
            if (m != null) m.cancel(entry.getValue());
            it.remove();
        }
    }

    // ---- the catch-up notification ----

    static void catchUp(Context c, String accountId) {
        Prefs p = Prefs.get(c);
        // Like message, this respects the enabled and Do Not Disturb settings.
        if (!p.notificationsEnabled() || p.dndActive()) return;
        NotificationManager m = nm(c);
        if (m == null) return;
        // One fixed id per account, between 3,000,000 and 3,999,999, so repeated calls replace the
        // same notification.
        int id = 3_000_000 + Math.abs(("catchup/" + accountId).hashCode() % 1_000_000);
        ids.put(key(accountId, "catchup"), id);
        // Always uses the shared messages channel, never a per-sound one.
        Notification.Builder b = base(c, messagesChannel(p));
        Accounts.Account who = Accounts.find(c, accountId);
        if (Accounts.all(c).size() > 1 && who != null) b.setSubText(who.name).setColor(who.color);
        // The tap target carries "catchup" in place of a chat id and uses the notification id as
        // its request code.
        Notification n = b.setContentTitle(L.t("New messages"))
                .setContentText(L.t("Open Veil E2 to read them"))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setGroup(GROUP + "." + accountId)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(base(c, messagesChannel(p)).setContentTitle(APP)
                        .setContentText(L.t("New messages")).build())
                .setContentIntent(open(c, id, "notification", "catchup", accountId))
                .build();
        try { m.notify(id, n); } catch (SecurityException ignored) {}
    }

    // ---- scheduled messages ----

    /**
     * Reminds of a scheduled message, showing no more of it than the content setting asks
     * for; a tap opens it ready to send.
     */
    static void scheduled(Context c, Scheduled.Item item) {
        // Unlike message and catchUp, this posts without consulting the enabled or Do Not Disturb
        // settings.
        NotificationManager m = nm(c);
        if (m == null) return;
        String mode = Prefs.get(c).notificationContent();
        String title, text;
        // Uses the same three modes as message. "hidden" shows neither the label nor the text,
        // "full" shows the text itself, and anything else shows the label with a generic line.
        switch (mode) {
            case "hidden":
                title = L.t("Scheduled message");
                text = L.t("Tap to open it, ready to send");
                break;
            case "full":
                title = L.f("Message to {}", item.label);
                text = item.text;
                break;
            default:
                title = L.f("Scheduled message to {}", item.label);
                text = L.t("Tap to open the chat with your message ready");
                break;
        }
        // Ids fall between 2,000,000 and 2,999,999. cancelScheduled recomputes the same formula
        // from the item id, so the two must change together.
        int id = 2_000_000 + Math.abs(item.id.hashCode() % 1_000_000);
        // A tap opens the item, ready to send, under the "scheduled" action with the item's
        // account.
        Notification n = base(c, CH_SCHEDULED)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(base(c, CH_SCHEDULED).setContentTitle(APP)
                        .setContentText(L.t("Scheduled message")).build())
                .setContentIntent(open(c, id, "scheduled", item.id, item.account))
                .build();
        try { m.notify(id, n); } catch (SecurityException ignored) {}
    }

    /** Removes the reminder of a scheduled message. */
    static void cancelScheduled(Context c, String itemId) {
        NotificationManager m = nm(c);
        // Gives the same id that scheduled computed for this item id; cancelling an id that is not
        // showing does nothing.
        if (m != null) m.cancel(2_000_000 + Math.abs(itemId.hashCode() % 1_000_000));
    }
}
