package app.veil.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The settings screen: one scrolling page of cards, built in code. Every change is saved at once
 * through Prefs; the open pages follow through WebHost's pref listener. The extra "section"
 * ("lock" or "tools") opens the page scrolled to that section.
 */
public final class SettingsActivity extends Activity {
    private static final int REQ_TONE = 1, REQ_WALLPAPER = 2, REQ_SYSTEM = 3;

    private Prefs prefs;
    private ScrollView scroll;
    private LinearLayout page;
    /** Headers the "section" extra scrolls to; replaced on every render. */
    private View lockHeader, toolsHeader;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = Prefs.get(this);
        secure();
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Ui.bg(this));
        LinearLayout bar = Ui.hbox(this);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        bar.addView(iconButton(R.drawable.ic_back, "Back", v -> finish()));
        bar.addView(Ui.text(this, "Veil E2 Settings", 20, Ui.fg(this), true),
                Ui.margins(Ui.weight(), Ui.dp(this, 10), 0, 0, 0));
        bar.addView(Ui.languageButton(this, () -> {
            L.set(this, !L.ar());
            WebHost.languageChangedAll();
            recreate();
        }), Ui.lp(Ui.dp(this, 36), Ui.dp(this, 36)));
        root.addView(bar, Ui.fill());
        scroll = new ScrollView(this);
        page = Ui.vbox(this);
        page.setPadding(0, 0, 0, Ui.dp(this, 24));
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        render();
        String section = getIntent().getStringExtra("section");
        // Read once, so a recreation (language change) does not jump back to the section.
        getIntent().removeExtra("section");
        // Posted so the page is laid out and the header has its position.
        if ("lock".equals(section) || "tools".equals(section)) {
            scroll.post(() -> scroll.scrollTo(0, (section.equals("lock") ? lockHeader : toolsHeader).getTop()));
        }
    }

    /** Same rule as MainActivity's window, so this screen stays out of screenshots too. */
    private void secure() {
        if (prefs.secureWindow()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Builds the page again from the stored settings; the ScrollView keeps its position. */
    private void render() {
        page.removeAllViews();

        LinearLayout privacy = card("Privacy");
        Ui.add(privacy, Ui.switchRow(this, "Privacy blur", null, prefs.privacyEnabled(), on -> {
            // As in the control sheet: switching on with nothing selected would blur nothing.
            if (on && prefs.categories().isEmpty()) prefs.applyPreset(Prefs.PRESET_STRICT);
            else prefs.privacyEnabled(on);
            render();
        }));
        LinearLayout presets = Ui.hbox(this);
        presets.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        String[][] defs = {{"off", "Off"}, {Prefs.PRESET_BALANCED, "Balanced"},
                {Prefs.PRESET_STRICT, "Strict"}, {Prefs.PRESET_MAXIMUM, "Maximum"}};
        for (String[] d : defs) {
            presets.addView(chip(d[1], prefs.activePreset().equals(d[0]), v -> {
                prefs.applyPreset(d[0].equals("off") ? null : d[0]);
                render();
            }), Ui.margins(Ui.weight(), Ui.dp(this, 4), 0, Ui.dp(this, 4), 0));
        }
        Ui.add(privacy, presets);
        for (int i = 0; i < Prefs.CATEGORIES.length; i++) {
            String key = Prefs.CATEGORIES[i];
            Ui.add(privacy, Ui.switchRow(this, Prefs.CATEGORY_TITLES[i], Prefs.CATEGORY_DETAILS[i],
                    prefs.isBlurring(key), on -> { prefs.toggleCategory(key); render(); }));
        }
        Ui.add(privacy, Ui.sliderRow(this, "Blur strength", 2, 20, prefs.blurStrength(), "", prefs::blurStrength));
        Ui.add(privacy, Ui.switchRow(this, "Tap to reveal", "Tap something blurred to see it",
                prefs.tapToReveal(), prefs::tapToReveal));
        Ui.add(privacy, Ui.switchRow(this, "Cover in the background", "Veil is covered in recent apps and while you are away",
                prefs.shieldInBackground(), prefs::shieldInBackground));
        Ui.add(privacy, Ui.switchRow(this, "Block screenshots", "Screenshots, screen recordings and screen sharing show nothing",
                prefs.secureWindow(), on -> { prefs.secureWindow(on); secure(); }));
        Ui.add(privacy, Ui.switchRow(this, "Blur again when I leave", "After Show everything, leaving Veil blurs everything again",
                prefs.reblurOnLeave(), prefs::reblurOnLeave));
        int[] idle = {0, 1, 5, 15, 30};
        choice(privacy, "Blur again when idle", new String[]{"Never", "After 1 minute", "After 5 minutes",
                "After 15 minutes", "After 30 minutes"}, indexOf(idle, prefs.reblurAfter()), i -> prefs.reblurAfter(idle[i]));

        int at = page.getChildCount();
        LinearLayout lock = card("App lock");
        lockHeader = page.getChildAt(at);
        View[] lockRow = new View[1];
        lockRow[0] = Ui.add(lock, Ui.switchRow(this, "Lock Veil", "Your fingerprint, face or screen lock opens Veil",
                prefs.lockEnabled(), on -> {
            Switch toggle = (Switch) lockRow[0].getTag();
            if (!on) { prefs.lockEnabled(false); return; }
            // Lock.authenticate lets everyone through on a phone without a screen lock.
            if (!Lock.deviceSecure(this)) {
                Ui.setSubtitle(lockRow[0], "Set a screen lock on your phone first, then turn this on");
                toggle.setChecked(false);
                return;
            }
            Lock.authenticate(this, "Turn on the lock", null, ok -> {
                if (ok) prefs.lockEnabled(true); else toggle.setChecked(false);
            });
        }));
        int[] delays = {0, 30, 60, 300, 900};
        choice(lock, "Lock after leaving", new String[]{"At once", "After 30 seconds", "After 1 minute",
                "After 5 minutes", "After 15 minutes"}, indexOf(delays, prefs.lockDelay()), i -> prefs.lockDelay(delays[i]));

        LinearLayout notes = card("Notifications");
        Ui.add(notes, Ui.switchRow(this, "Message notifications", null, prefs.notificationsEnabled(), prefs::notificationsEnabled));
        String[] contents = {"hidden", "senderOnly", "full"};
        choice(notes, "Notifications show", new String[]{"Only \"New message\"", "The chat's name", "The chat's name and message"},
                indexOf(contents, prefs.notificationContent()), i -> prefs.notificationContent(contents[i]));
        String tone = prefs.notificationSound();
        Ui.add(notes, Ui.row(this, "Notification tone", null,
                Ui.value(this, tone.isEmpty() ? "Default" : tone.equals("silent") ? "Silent" : "Chosen tone"),
                v -> launch(REQ_TONE, new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, tone.equals("silent") ? null
                                : tone.isEmpty() ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(tone)))));

        LinearLayout background = card("Background");
        Ui.add(background, Ui.switchRow(this, "Keep connected",
                "Needed for notifications when Veil is closed. Shows a quiet \"Veil E2 is connected\" notification.",
                prefs.keepConnected(), on -> {
            prefs.keepConnected(on);
            if (on) KeepAliveService.start(this); else KeepAliveService.stop(this);
        }));
        Uri self = Uri.parse("package:" + getPackageName());
        PowerManager power = getSystemService(PowerManager.class);
        boolean exempt = power != null && power.isIgnoringBatteryOptimizations(getPackageName());
        Ui.add(background, Ui.row(this, "Run in the background", "So Android does not pause Veil to save battery",
                Ui.value(this, exempt ? "Allowed" : "Not allowed"), v -> launch(REQ_SYSTEM,
                        new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, self),
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))));
        // Before Android 12 every alarm may be exact, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT >= 31) {
            Ui.add(background, Ui.row(this, "On-time reminders", "Scheduled-message reminders come at the minute you chose",
                    Ui.value(this, Scheduled.exactAllowed(this) ? "On" : "Off"),
                    v -> launch(REQ_SYSTEM, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, self))));
        }

        LinearLayout look = card("Appearance");
        choice(look, "Theme", column(Themes.PRESETS, 1), indexOf(column(Themes.PRESETS, 0), prefs.themePreset()),
                i -> Themes.applyPreset(prefs, Themes.PRESETS[i][0]));
        colour(look, "Accent colour", prefs.accentColor(), prefs::accentColor);
        String[] walls = {"default", "gradient", "solid", "image"};
        choice(look, "Wallpaper", Themes.wallpaperTitle(prefs), new String[]{"WhatsApp default", "Gradient", "Solid colour", "My picture"},
                indexOf(walls, prefs.wallpaperKind()), i -> {
            if (i == 0) prefs.wallpaperKind("default");
            else if (i == 1) Ui.choose(this, "Gradient", column(Themes.GRADIENTS, 1),
                    indexOf(column(Themes.GRADIENTS, 0), prefs.wallpaperGradient()), g -> {
                prefs.wallpaperGradient(Themes.GRADIENTS[g][0]);
                prefs.wallpaperKind("gradient");
                render();
            });
            else if (i == 2) Dialogs.color(this, "Solid colour", prefs.wallpaperColor(), hex -> {
                prefs.wallpaperColor(hex);
                prefs.wallpaperKind("solid");
                render();
            });
            else launch(REQ_WALLPAPER,
                    new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
                    new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"));
        });
        Ui.add(look, Ui.sliderRow(this, "Wallpaper dim", 0, 80, prefs.wallpaperDim(), "%", prefs::wallpaperDim));
        colour(look, "Sent message bubbles", prefs.bubbleOutColor(), prefs::bubbleOutColor);
        colour(look, "Received message bubbles", prefs.bubbleInColor(), prefs::bubbleInColor);
        String[] fonts = column(Themes.FONTS, 0);
        choice(look, "Font", Themes.fontTitle(prefs), column(Themes.FONTS, 1), indexOf(fonts, prefs.fontChoice()), i -> {
            if (!fonts[i].equals("custom")) prefs.fontChoice(fonts[i]);
            else edit("Other font", "Font family, e.g. Noto Sans", prefs.customFontName(), name -> {
                prefs.customFontName(name);
                prefs.fontChoice("custom");
            }, null);
        });
        Ui.add(look, Ui.sliderRow(this, "Text size", 80, 150, prefs.textZoom(), "%", prefs::textZoom));
        Ui.add(look, Ui.sliderRow(this, "Button size", 50, 100, prefs.fabSize(), "%", prefs::fabSize));
        Ui.add(look, Ui.switchRow(this, "Phone layout", "WhatsApp laid out for a phone screen", prefs.phoneLayout(), prefs::phoneLayout));
        Ui.add(look, Ui.switchRow(this, "Veil button", "On the chat list the button makes way for the eye in WhatsApp's left bar, which hides the list. Off: Veil's own eye is added to that bar too (tap: blur or show everything, hold: controls). In open chats, statuses and photos the button always shows.",
                prefs.fabShown(), prefs::fabShown));
        Ui.add(look, Ui.row(this, "Restore WhatsApp look", "Theme, wallpaper, bubbles, font and text size", null,
                v -> { Themes.restoreWhatsApp(prefs); render(); }));

        LinearLayout numbers = card("WhatsApp numbers");
        String active = Accounts.active(this).id;
        for (Accounts.Account a : Accounts.all(this)) {
            WebHost host = null;
            // WebHost.get would start a page for the number; only a running one has a state.
            for (WebHost h : WebHost.all()) if (h.accountId.equals(a.id)) host = h;
            String state = host == null || !host.isConnected() ? "Not connected"
                    : host.unread() > 0 ? L.f("Connected · {} unread", host.unread()) : "Connected";
            LinearLayout tail = Ui.hbox(this);
            if (a.id.equals(active)) tail.addView(Dialogs.badge(this, "Active"));
            View dot = new View(this);
            dot.setBackground(Ui.rounded(a.color, Ui.dp(this, 6)));
            tail.addView(dot, Ui.margins(Ui.lp(Ui.dp(this, 12), Ui.dp(this, 12)), Ui.dp(this, 10), 0, 0, 0));
            Ui.add(numbers, Ui.row(this, a.name, state, tail, v -> number(a)));
        }
        Ui.add(numbers, Ui.row(this, "How to link a number", null, null,
                v -> startActivity(new Intent(this, MainActivity.class).putExtra("linkHelp", true))));

        at = page.getChildCount();
        LinearLayout replies = card("Quick replies");
        toolsHeader = page.getChildAt(at);
        List<String> list = prefs.quickReplies();
        for (int i = 0; i < list.size(); i++) {
            int n = i;
            Ui.add(replies, Ui.row(this, list.get(i), null, null, v -> edit("Quick reply", "Message", list.get(n), text -> {
                list.set(n, text);
                prefs.quickReplies(list);
            }, () -> {
                list.remove(n);
                prefs.quickReplies(list);
            })));
        }
        Ui.add(replies, Ui.row(this, "Add a quick reply", null, null, v -> edit("Quick reply", "Message", "", text -> {
            list.add(text);
            prefs.quickReplies(list);
        }, null)));

        LinearLayout scheduled = card("Scheduled messages");
        List<Scheduled.Item> items = Scheduled.all(this);
        if (items.isEmpty()) Ui.add(scheduled, Ui.row(this, "Nothing scheduled", "Hold the Veil button and choose Schedule a message", null, null));
        DateFormat when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (Scheduled.Item item : items) {
            View delete = iconButton(R.drawable.ic_delete, "Delete", v -> { Scheduled.remove(this, item.id); render(); });
            Ui.add(scheduled, Ui.row(this, item.label, when.format(new Date(item.fireAt)) + " · " + item.text, delete,
                    v -> Dialogs.schedule(this, item, this::render)));
        }

        LinearLayout about = card("About");
        Ui.add(about, Ui.row(this, "Veil E2 for Android", null, Ui.value(this, BuildInfo.VERSION), null));
        Ui.add(about, Ui.row(this, "Licence…", null, null,
                v -> startActivity(new Intent(this, MainActivity.class).putExtra("licence", true))));
        Ui.add(about, Ui.row(this, "Copy layout report", "How the WhatsApp page is laid out here, for a problem report", null,
                v -> WebHost.active(this).layoutReport(report -> {
            if (report == null) { L.toast(this, "Open WhatsApp in Veil first", Toast.LENGTH_SHORT).show(); return; }
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Veil layout report", report));
            L.toast(this, "Layout report copied", Toast.LENGTH_SHORT).show();
        })));
    }

    /** A section: its header, then its card, added to the page. */
    private LinearLayout card(String title) {
        page.addView(Ui.header(this, title));
        LinearLayout card = Ui.card(this);
        Ui.addCard(page, card);
        return card;
    }

    /** A row showing the current choice; picking one saves it and renders the page again. */
    private void choice(LinearLayout card, String title, String[] labels, int at, Ui.Pick pick) {
        choice(card, title, at < 0 ? "" : labels[at], labels, at, pick);
    }

    private void choice(LinearLayout card, String title, String value, String[] labels, int at, Ui.Pick pick) {
        Ui.add(card, Ui.row(this, title, null, Ui.value(this, value),
                v -> Ui.choose(this, title, labels, at, i -> { pick.picked(i); render(); })));
    }

    /** A colour row; empty means WhatsApp's own colour. */
    private void colour(LinearLayout card, String title, String current, Dialogs.ColorPick set) {
        Ui.add(card, Ui.row(this, title, null, Ui.value(this, current.isEmpty() ? "WhatsApp" : current),
                v -> Dialogs.color(this, title, current, hex -> { set.picked(hex); render(); })));
    }

    private interface Text { void done(String text); }

    /** A one-field dialog; blank text is not saved. delete, when given, adds a Delete button. */
    private void edit(String title, String hint, String current, Text save, Runnable delete) {
        LinearLayout body = Ui.dialogBody(this);
        EditText field = Ui.field(this, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setText(current);
        body.addView(field, Ui.fill());
        AlertDialog.Builder b = Ui.dialog(this, title).setView(body)
                .setPositiveButton("Save", (d, w) -> {
                    String text = field.getText().toString().trim();
                    if (!text.isEmpty()) save.done(text);
                    render();
                })
                .setNegativeButton("Cancel", null);
        if (delete != null) b.setNeutralButton("Delete", (d, w) -> { delete.run(); render(); });
        b.show();
    }

    /** Rename any number; remove any but the first, with its page and data. */
    private void number(Accounts.Account a) {
        boolean main = Accounts.MAIN.equals(a.id);
        Ui.dialog(this, a.name).setItems(main ? new String[]{"Rename"} : new String[]{"Rename", "Remove"}, (d, i) -> {
            if (i == 0) edit("Rename", "Name", a.name, name -> Accounts.rename(this, a.id, name), null);
            else Ui.dialog(this, L.f("Remove {}?", a.name))
                    .setMessage("Veil signs this number out here and deletes its data on this phone. WhatsApp on the phone itself stays as it is.")
                    .setPositiveButton("Remove", (dd, w) -> {
                        WebHost.discard(a.id);
                        Accounts.remove(this, a.id);
                        render();
                    })
                    .setNegativeButton("Cancel", null).show();
        }).setNegativeButton("Cancel", null).show();
    }

    private TextView chip(String label, boolean on, View.OnClickListener click) {
        TextView t = Ui.text(this, label, 14, on ? Color.WHITE : Ui.fg(this), on);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        GradientDrawable bg = Ui.rounded(on ? Ui.brand(this) : Color.TRANSPARENT, Ui.dp(this, 18));
        if (!on) bg.setStroke(Math.max(1, Ui.dp(this, 1)), Ui.dark(this) ? 0x40FFFFFF : 0x30000000);
        t.setBackground(Ui.pressable(this, bg, Ui.dp(this, 18)));
        t.setOnClickListener(click);
        return t;
    }

    private ImageView iconButton(int icon, String label, View.OnClickListener click) {
        ImageView b = Ui.icon(this, icon, Ui.fg2(this), 40);
        b.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        b.setContentDescription(label);
        b.setBackground(Ui.pressable(this, null, Ui.dp(this, 20)));
        b.setOnClickListener(click);
        return b;
    }

    /** Starts the first of these screens the phone has; says so when it has none. */
    private void launch(int request, Intent... tries) {
        for (Intent i : tries) {
            try {
                startActivityForResult(i, request);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        L.toast(this, "This phone has no screen for that", Toast.LENGTH_SHORT).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQ_TONE && result == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // No tone is the picker's Silent; its Default entry is stored as the empty default.
            String tone = uri == null ? "silent" : RingtoneManager.isDefault(uri) ? "" : uri.toString();
            if (!tone.equals(prefs.notificationSound())) {
                prefs.notificationSound(tone);
                Notifier.soundChanged(this);
            }
        } else if (request == REQ_WALLPAPER && result == RESULT_OK && data != null && data.getData() != null) {
            if (Themes.importWallpaper(this, data.getData())) {
                // A new stamp makes a new wallpaper key, so the pages take the new picture.
                prefs.wallpaperStamp(System.currentTimeMillis());
                prefs.wallpaperKind("image");
            } else {
                L.toast(this, "Veil couldn't use that picture", Toast.LENGTH_SHORT).show();
            }
        }
        // Also shows what the battery and exact-alarm screens decided.
        render();
    }

    private static String[] column(String[][] rows, int c) {
        String[] out = new String[rows.length];
        for (int i = 0; i < rows.length; i++) out[i] = rows[i][c];
        return out;
    }

    private static int indexOf(String[] keys, String key) {
        return Arrays.asList(keys).indexOf(key);
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }
}
