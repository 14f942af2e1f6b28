package app.veil.android;

import android.content.Context;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multiple WhatsApp accounts, each in its own WebView profile where the
 * platform supports it, tagged with a per-account colour.
 */
final class Accounts {

    /** Maximum number of accounts. */
    static final int MAX = 4;

    /**
     * Id of the first account. It cannot be removed and maps to the WebView default profile.
     */
    static final String MAIN = "main";

    /** Distinct hues for the account tag and switcher pills. */
    static final int[] COLORS = {
            0xFF00A884, 0xFF4DABF7, 0xFFF783AC, 0xFFFFA94D, 0xFFB197FC, 0xFF69DB7C
    };

    static final class Account {
        final String id;
        final String name;
        final int color;

        Account(String id, String name, int color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }

        /** The main account uses the WebView default profile. */
        String profile() {
            // For example, id "1a2b3c4d" gives profile "veil-1a2b3c4d".
            return MAIN.equals(id) ? "Default" : "veil-" + id;
        }
    }

    private Accounts() {}

    static boolean multiSupported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
    }

    static List<Account> all(Context context) {
        return all(context, false);
    }

    /** With stored, every stored account, whether or not multi-profile support is there now. */
    private static List<Account> all(Context context, boolean stored) {
        List<Account> list = new ArrayList<>();
        try {
            // On malformed JSON or an entry without an id, parsing stops and the accounts read so
            // far are kept.
            JSONArray array = new JSONArray(Prefs.get(context).accountsJson());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Without a stored colour, colours cycle by position.
                list.add(new Account(o.getString("id"), o.optString("name", "WhatsApp"),
                        o.optInt("color", COLORS[i % COLORS.length])));
            }
        } catch (JSONException ignored) {
        }
        // The main account always exists and is always first.
        if (list.isEmpty() || !list.get(0).id.equals(MAIN)) {
            list.add(0, new Account(MAIN, "My WhatsApp", COLORS[0]));
        }
        // Without multi-profile support only the main account is returned, unless stored asks for
        // all. The sublist is a view of list.
        return stored || multiSupported() ? list : list.subList(0, 1);
    }

    private static void save(Context context, List<Account> list) {
        JSONArray array = new JSONArray();
        try {
            for (Account a : list) {
                array.put(new JSONObject().put("id", a.id).put("name", a.name).put("color", a.color));
            }
        } catch (JSONException ignored) {
        }
        Prefs.get(context).accountsJson(array.toString());
    }

    static Account find(Context context, String id) {
        if (id == null) return null;
        for (Account a : all(context)) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    static Account active(Context context) {
        Account a = find(context, Prefs.get(context).activeAccount());
        // Falls back to the main account when no active id is stored or it no longer exists.
        return a != null ? a : all(context).get(0);
    }

    static void setActive(Context context, String id) {
        Prefs.get(context).activeAccount(id);
    }

    static Account add(Context context, String name) {
        List<Account> list = new ArrayList<>(all(context));
        // Eight hex characters of a random UUID.
        String id = UUID.randomUUID().toString().substring(0, 8);
        // Colour by position. With two accounts, the new one gets COLORS[2].
        int color = COLORS[list.size() % COLORS.length];
        Account created = new Account(id,
                name == null || name.trim().isEmpty() ? L.f("Number {}", list.size() + 1) : name.trim(), color);
        list.add(created);
        save(context, list);
        ProfileStore.getInstance().getOrCreateProfile(created.profile());
        return created;
    }

    static void rename(Context context, String id, String name) {
        // Every stored account, so saving keeps those hidden while multi-profile is unavailable.
        List<Account> list = new ArrayList<>(all(context, true));
        for (int i = 0; i < list.size(); i++) {
            Account a = list.get(i);
            if (a.id.equals(id)) {
                // A blank name keeps the old one. name must not be null.
                list.set(i, new Account(a.id, name.trim().isEmpty() ? a.name : name.trim(), a.color));
            }
        }
        save(context, list);
    }

    static void remove(Context context, String id) {
        if (MAIN.equals(id)) return;     // the first number stays forever
        List<Account> list = new ArrayList<>(all(context, true));
        String profile = null;
        // Walks backwards so removals don't shift unvisited indices. Every entry with this id
        // goes.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id.equals(id)) {
                profile = list.get(i).profile();
                list.remove(i);
            }
        }
        save(context, list);
        // A removed active account hands over to main.
        if (id.equals(Prefs.get(context).activeAccount())) setActive(context, MAIN);
        if (profile != null) {
            // Queue the profile for deletion, then try to delete what is queued.
            List<String> pending = Prefs.get(context).pendingProfileDeletes();
            pending.add(profile);
            Prefs.get(context).pendingProfileDeletes(pending);
            deletePending(context);
        }
    }

    /** Deletes queued profiles, keeping queued those that still exist. */
    static void deletePending(Context context) {
        // Without multi-profile support the queue is left untouched for a later run.
        if (!multiSupported()) return;
        List<String> pending = Prefs.get(context).pendingProfileDeletes();
        if (pending.isEmpty()) return;
        List<String> left = new ArrayList<>();
        for (String name : pending) {
            try {
                // A false result keeps the name only while the profile still exists. Any exception
                // keeps it.
                if (!ProfileStore.getInstance().deleteProfile(name)) {
                    if (ProfileStore.getInstance().getAllProfileNames().contains(name)) {
                        left.add(name);
                    }
                }
            } catch (Exception e) {
                left.add(name);
            }
        }
        Prefs.get(context).pendingProfileDeletes(left);
    }
}
