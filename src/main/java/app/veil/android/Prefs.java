/*
 * Keeps every app setting in one private SharedPreferences file named "veil", reached through a
 * lazily created singleton. Each setting is a getter that supplies a default when the key is
 * absent and a setter that writes it back, mostly with asynchronous apply(). Privacy blurring is a
 * master switch plus a set of category names; presets are fixed category sets, and activePreset
 * maps the current set back to a preset name. String lists are stored as JSON array text, and the
 * constructor writes a random salt the first time the file lacks one.
 */
package app.veil.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All preferences in one store.
 */
final class Prefs {

    /**
     * These three arrays run in parallel: index i in each describes the same category, so any
     * addition or reordering has to be made in all three; note that "avatars" is shown as
     * "Photos".
     */
    static final String[] CATEGORIES = {"names", "previews", "avatars", "messages", "media", "status", "typing"};
    static final String[] CATEGORY_TITLES = {"Names", "Previews", "Photos",
            "Messages", "Media", "Status", "Typing"};
    static final String[] CATEGORY_DETAILS = {
			"Contact and group names in the chat list and the chat header",
			"Last-message previews in the chat list",
			"Profile pictures",
			"Message text, captions and sender names in the open chat",
			"Photos, videos and stickers inside chats",
			"Status updates: previews and the story when opened",
			"What you type, including the search field"
    };

    /** Preset names; see presetCategories. */
    static final String PRESET_BALANCED = "balanced";
    /**
     * Strict has no case of its own in presetCategories and is also the fallback set that
     * categories() returns when nothing is stored yet.
     */
    static final String PRESET_STRICT = "strict";
    static final String PRESET_MAXIMUM = "maximum";

    /**
     * Returns a new mutable set on every call, so callers may change it freely. Balanced leaves
     * out messages and typing, maximum is all seven CATEGORIES, and every other name, strict or
     * unknown, gets the six categories without typing. A null preset throws NullPointerException
     * from the String switch, which is why applyPreset checks for null first.
     */
    static Set<String> presetCategories(String preset) {
        switch (preset) {
			case PRESET_BALANCED: return new HashSet<>(Arrays.asList("names", "previews", "avatars", "media", "status"));
        case PRESET_MAXIMUM: return new HashSet<>(Arrays.asList(CATEGORIES));
			default: return new HashSet<>(Arrays.asList("names", "previews", "avatars", "messages", "media", "status"));
        }
    }

    /**
     * Left package-visible so other code can read or edit the underlying store directly.
     */
    final SharedPreferences sp;
    private static Prefs instance;

    /**
     * The salt is written only when the key is absent, so once created it stays the same for every
     * later instance.
     */
    private Prefs(Context ctx) {
        sp = ctx.getSharedPreferences("veil", Context.MODE_PRIVATE);
        if (!sp.contains("hiddenChatSalt")) {
            sp.edit().putString("hiddenChatSalt", UUID.randomUUID().toString()).apply();
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; keeping the application
     * context stops the singleton from holding an Activity, and the context passed on later calls
     * is ignored.
     */
    static synchronized Prefs get(Context ctx) {
        if (instance == null) instance = new Prefs(ctx.getApplicationContext());
        return instance;
    }

    /**
     * quickReplies compares saved lists against both default arrays, so editing either one changes
     * which saved lists count as untouched defaults.
     */
    static final String[] QUICK_EN = { // defaults in English
        "On my way!", "I'll call you back shortly.", "Thank you!"};
    static final String[] QUICK_AR = {
        "أنا في الطريق!", "سأعاود الاتصال بك بعد قليل.", "شكرًا لك!"};

    private boolean getBool(String k, boolean d) {
        return sp.getBoolean(k, d);
    }

    private void putB(String k, boolean v) {
        sp.edit().putBoolean(k, v).apply();
    }

    private int getInt(String k, int d) {
        return sp.getInt(k, d);
    }

    private void putI(String k, int v) {
        sp.edit().putInt(k, v).apply();
    }

    private String getString(String k, String d) {
        return sp.getString(k, d);
    }

    private void putS(String k, String v) {
        sp.edit().putString(k, v).apply();
    }

    // --- Privacy ---

    boolean privacyEnabled() {
        return getBool("privacyEnabled", true);
    }

    void privacyEnabled(boolean v) {
        putB("privacyEnabled", v);
    }

    /**
     * The set returned by getStringSet must not be modified, so a copy is handed out; without a
     * stored value this is the six-category strict set.
     */
    Set<String> categories() {
        return new HashSet<>(sp.getStringSet("categories", presetCategories(PRESET_STRICT)));
    }

    void categories(Set<String> v) {
        // Stores a copy so later changes to the caller's set cannot alter what was saved.
        sp.edit().putStringSet("categories", new HashSet<>(v)).apply();
    }

    boolean isBlurring(String category) {
        return privacyEnabled() && categories().contains(category);
    }

    /**
     * With protection on, the category is flipped in or out. With protection off, it is only added
     * and the switch turned on: for example, off with {names}, toggling "names" leaves {names} and
     * enables protection instead of removing it.
     */
    void toggleCategory(String category) {
        Set<String> c = categories();
        if (!privacyEnabled()) {
            // First change after switching Protection off should simply turn it on, not remove something.
            c.add(category);
            categories(c);
            privacyEnabled(true);
            return;
        }
        if (!c.remove(category)) c.add(category);
        categories(c);
    }

    /** Apply a preset as a whole (enables the master switch). `null` switches it off. */
    void applyPreset(String preset) {
        // Turning protection off keeps the stored categories, so a later toggle or enable brings
        // back the previous selection.
        if (preset == null) {
            privacyEnabled(false);
            return;
        }
        categories(presetCategories(preset));
        privacyEnabled(true);
    }

    /** Which preset the current categories exactly match, or "custom". */
    String activePreset() {
        // A disabled master switch reports "off" whatever categories are stored. The three preset
        // sets all differ, so at most one can match: {names, previews, avatars, media, status}
        // gives "balanced", while adding "typing" to it gives "custom".
        if (!privacyEnabled()) return "off";
        Set<String> c = categories();
		for (String preset : new String[]{PRESET_BALANCED, PRESET_STRICT, PRESET_MAXIMUM}) {
            if (presetCategories(preset).equals(c)) return preset;
        }
        return "custom";
    }

    int blurStrength() {
        // Defaults to 8; no range is enforced here, so callers must keep the value sensible.
        return getInt("blurStrength", 8);
    }

    void blurStrength(int v) {
        putI("blurStrength", v);
    }

    boolean tapToReveal() {
        return getBool("tapReveal", true);
    }

    void tapToReveal(boolean v) {
        putB("tapReveal", v);
    }

    boolean shieldInBackground() {
        return getBool("shieldOnDeactivate", true);
    }

    void shieldInBackground(boolean v) {
        putB("shieldOnDeactivate", v);
    }

    boolean secureWindow() {
        return getBool("hideFromCapture", true);
    }

    void secureWindow(boolean v) {
        putB("hideFromCapture", v);
    }

    boolean lockEnabled() {
        return getBool("lockEnabled", false);
    }

    void lockEnabled(boolean v) {
        putB("lockEnabled", v);
    }

    boolean reblurOnLeave() {
        return getBool("reblurOnLeave", false);
    }

    void reblurOnLeave(boolean v) {
        putB("reblurOnLeave", v);
    }

    int reblurAfter() {
        // Defaults to 0 until a value is written.
        return getInt("reblurAfter", 0);
    }

    void reblurAfter(int v) {
        putI("reblurAfter", v);
    }

    /** Remembered unread count per chat. */
    int lastUnread(String chatRow) {
        // Each chat row string gets its own key, "lastUnread." plus the row, so the file holds one
        // entry per chat ever recorded.
        return getInt("lastUnread." + chatRow, 0);
    }

    void lastUnread(String chatRow, int n) {
        putI("lastUnread." + chatRow, n);
    }

    /** When we last asked the user about battery optimisation. */
    long batteryAskedAt() {
        // Reads 0 until a time has been stored.
        return sp.getLong("batteryAskedAt", 0);
    }

    void batteryAskedAt(long v) {
        sp.edit().putLong("batteryAskedAt", v).apply();
    }

    int lockDelay() {
        return getInt("lockDelay", 0);
    }

    void lockDelay(int v) {
        putI("lockDelay", v);
    }

    boolean notificationsEnabled() {
        return getBool("notificationsEnabled", true);
    }

    void notificationsEnabled(boolean v) {
        putB("notificationsEnabled", v);
    }

    String notificationContent() {
        // Defaults to "senderOnly"; any string passed to the setter is stored as is, without
        // validation.
        return getString("notificationContent", "senderOnly");
    }

    void notificationContent(String v) {
        putS("notificationContent", v);
    }

    /** Chosen notification tone as a URI string; empty by default. */
    String notificationSound() {
        return getString("notificationSoundUri", "");
    }

    void notificationSound(String v) {
        putS("notificationSoundUri", v);
    }

    /** Version of the notification channel. */
    int channelVersion() {
        // Starts at 1 until a higher version is written.
        return getInt("channelVersion", 1);
    }

    void channelVersion(int v) {
        putI("channelVersion", v);
    }

    boolean keepConnected() {
        return getBool("keepConnected", true);
    }

    void keepConnected(boolean v) {
        putB("keepConnected", v);
    }

    // --- Appearance ---

    String themePreset() {
        return getString("themePreset", "whatsapp");
    }

    void themePreset(String v) {
        putS("themePreset", v);
    }

    /** Optional accent colour override; empty by default. */
    String accentColor() {
        return getString("accentColor", "");
    }

    void accentColor(String v) {
        putS("accentColor", v);
    }

    String wallpaperKind() {
        return getString("wallpaperKind", "default");
    }

    void wallpaperKind(String v) {
        putS("wallpaperKind", v);
    }

    String wallpaperColor() {
        return getString("wallpaperColor", "#0B141A");
    }

    void wallpaperColor(String v) {
        putS("wallpaperColor", v);
    }

    /** Named gradient preset for the chat background. */
    String wallpaperGradient() {
        return getString("wallpaperGradient", "aurora");
    }

    void wallpaperGradient(String v) {
        putS("wallpaperGradient", v);
    }

    /** Dim amount for the wallpaper, in percent. */
    int wallpaperDim() {
        return getInt("wallpaperDimPct", 25);
    }

    void wallpaperDim(int v) {
        putI("wallpaperDimPct", v);
    }

    /** Stamp of the current wallpaper image. */
    long wallpaperStamp() {
        return sp.getLong("wallpaperImageStamp", 0);
    }

    void wallpaperStamp(long v) {
        sp.edit().putLong("wallpaperImageStamp", v).apply();
    }

    /** Optional bubble colours; empty by default. */
    String bubbleOutColor() {
        return getString("bubbleOutColor", "");
    }

    void bubbleOutColor(String v) {
        putS("bubbleOutColor", v);
    }

    String bubbleInColor() {
        return getString("bubbleInColor", "");
    }

    void bubbleInColor(String v) {
        putS("bubbleInColor", v);
    }

    String fontChoice() {
        return getString("fontChoice", "default");
    }

    void fontChoice(String v) {
        putS("fontChoice", v);
    }

    /** Display name of an imported custom font, or "" if none. */
    String customFontName() {
        return getString("customFontName", "");
    }

    void customFontName(String v) {
        putS("customFontName", v);
    }

    /** Floating button size, in percent. */
    int fabSize() {
        return getInt("fabSize", 100);
    }

    void fabSize(int v) {
        putI("fabSize", v);
    }

    /** In-app text scale, percent of the normal size. */
    int textZoom() {
        return getInt("textZoom", 100);
    }

    void textZoom(int v) {
        putI("textZoom", v);
    }

    /** Phone-style layout. */
    boolean phoneLayout() {
        return getBool("phoneLayout", true);
    }

    void phoneLayout(boolean v) {
        putB("phoneLayout", v);
    }

    List<String> quickReplies() {
        // A saved list is only trusted if the key exists; otherwise the defaults for the current
        // language are used.
        List<String> saved = sp.contains("quickReplies") ? list("quickReplies") : null;
        // When L.ar() is true the Arabic strings are the defaults and the English ones count as
        // the other language's defaults, and the reverse otherwise.
        String[] def = L.ar() ? QUICK_AR : QUICK_EN;  // defaults follow the UI language
        String[] other = L.ar() ? QUICK_EN : QUICK_AR;
        // A saved list equal to the other language's defaults is replaced by this language's defaults.
        if (saved != null && !saved.equals(Arrays.asList(other))) return saved;
        // A fresh ArrayList is returned so callers can modify it without touching the constant
        // arrays.
        return new ArrayList<>(Arrays.asList(def));
    }

    void quickReplies(List<String> v) {
        putList("quickReplies", v);
    }

    // --- Do-not-disturb ---

    /** Epoch millis until which do-not-disturb is active; 0 = off. */
    long dndUntil() {
        return sp.getLong("dndUntilMs", 0);
    }

    void dndUntil(long v) {
        sp.edit().putLong("dndUntilMs", v).apply();
    }

    boolean dndActive() {
        // Compared with the wall clock, so the stored 0 or any past time reads as inactive.
        return dndUntil() > System.currentTimeMillis();
    }

    // --- Hidden chats ---

    List<String> hiddenChats() {
        return list("hiddenChatHashes");
    }

    void hiddenChats(List<String> v) {
        putList("hiddenChatHashes", v);
    }

    String hiddenSalt() {
        // The salt is the one written in the constructor when the file had none.
        return getString("hiddenChatSalt", "");
    }

    // --- Scheduled sends (JSON) ---

    String scheduledJson() {
        // Returned as raw JSON text, defaulting to an empty array; parsing is left to the caller.
        return getString("scheduled", "[]");
    }

    void scheduledJson(String v) {
        putS("scheduled", v);
    }

    // --- Account list (JSON) ---
    String accountsJson() {
        return getString("accounts", "[]");
    }

    void accountsJson(String v) {
        putS("accounts", v);
    }

    String activeAccount() {
        // Falls back to Accounts.MAIN until an account has been chosen.
        return getString("activeAccount", Accounts.MAIN);
    }

    void activeAccount(String v) {
        putS("activeAccount", v);
    }

    /** Profile ids whose data is still to be deleted. */
    List<String> pendingProfileDeletes() {
        return list("pendingProfileDeletes");
    }

    void pendingProfileDeletes(List<String> v) {
        putList("pendingProfileDeletes", v);
    }

    // --- Draggable FAB position ---

    float fabX() {
        // Position defaults are 1f for x and 0.38f for y.
        return sp.getFloat("fabX", 1f);
    }

    float fabY() {
        return sp.getFloat("fabY", 0.38f);
    }

    boolean fabShown() {
        return sp.getBoolean("fabShown", true);
    }

    void fabShown(boolean v) {
        sp.edit().putBoolean("fabShown", v).apply();
    }

    void fabPosition(float x, float y) {
        // Both coordinates go into one edit, so they are always saved together.
        sp.edit().putFloat("fabX", x).putFloat("fabY", y).apply();
    }

    /**
     * UI language. Defaults to Arabic when the device locale is Arabic,
     * otherwise English; an explicit choice overrides this.
     */
    String language() {
        String saved = sp.getString("lang", null);
        // A stored explicit choice always wins over the device locale.
        if (saved != null) return saved;
        // With no stored choice the result is derived and never saved, so it keeps following the
        // device locale: "ar" gives "ar", any other language gives "en".
        return Locale.getDefault().getLanguage().equals("ar") ? "ar" : "en";
    }

    void language(String v) {
        // Unlike the other setters this uses commit(), which writes to disk synchronously before
        // returning.
        sp.edit().putString("lang", v).commit();
    }

    boolean welcomed() {
        return getBool("welcomed", false);
    }

    void welcomed(boolean v) {
        putB("welcomed", v);
    }

    /** Ask-once guard for the notification permission prompt. */
    boolean askedNotifications() {
        return getBool("askedNotifications", false);
    }

    /** Whether the toggle tip has been shown. */
    boolean toggleTipShown() {
        return getBool("toggleTipShown", false);
    }

    void toggleTipShown(boolean v) {
        putB("toggleTipShown", v);
    }

    void askedNotifications(boolean v) {
        putB("askedNotifications", v);
    }

    private List<String> list(String k) {
        List<String> out = new ArrayList<>();
        try {
            // A missing key reads as "[]" and so gives an empty list.
            JSONArray a = new JSONArray(sp.getString(k, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (JSONException ignored) {
        }
        return out;
    }

    private void putList(String k, List<String> v) {
        // Writes the whole list again as one JSON array string, replacing the previous value.
        sp.edit().putString(k, new JSONArray(v).toString()).apply();
    }

    static List<String> sorted(Set<String> s) {
        // Copies the set into a new list and sorts it in natural string order, leaving the set
        // itself untouched.
        List<String> out = new ArrayList<>(s);
        Collections.sort(out);
        return out;
    }
}
