/*
 * Builds and shows a bottom-sheet dialog with quick controls: an account switcher when there is
 * more than one account, the privacy-blur switch, preset chips, a four-column grid of category
 * chips, a help line and a card of action rows. Each call to show makes a fresh instance that
 * builds the view tree once. Chips and the switch write to Prefs and then call refresh, which
 * reruns every registered refresher so the open sheet restyles itself. Action rows and account
 * chips instead dismiss the dialog before acting. On API 30 and later the window is laid out edge
 * to edge, and the navigation-bar and cutout insets are added to the page padding.
 */
package app.veil.android;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The control panel, shown as a bottom sheet. */
final class ControlSheet {

    /**
     * The sheet calls back into the activity for every action, for the floating button refresh and
     * for the web host state.
     */
    private final MainActivity activity;
    /**
     * Cached once; every toggle and every refresher reads and writes through this instance.
     */
    private final Prefs prefs;

    private ControlSheet(MainActivity activity) {
        this.activity = activity;
        this.prefs = Prefs.get(activity);
        this.dialog = new Dialog(activity);
        // The no-title feature has to be requested before build sets the content view, so it is
        // done here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** Each one updates a control to the current settings, so a refresh keeps the sheet open. */
    private final List<Runnable> refreshers = new ArrayList<>();

    /**
     * Restyles controls in place and updates the floating button. Of the action rows, only "Show
     * everything" is refreshed.
     */
    private void refresh() {
        // Each refresher compares its control with the current Prefs values, so running all of
        // them after any single change keeps every chip consistent.
        for (Runnable r : refreshers) r.run();
        activity.refreshFab();
    }

    /**
     * Assigned in the constructor; the click lambdas built later dismiss it before they act.
     */
    private final Dialog dialog;

    /**
     * hasChat only decides whether the hide-this-chat row is added.
     */
    static void show(MainActivity activity, boolean hasChat) {
        new ControlSheet(activity).build(hasChat);
    }

    /**
     * An on chip has white text on the brand fill; an off chip has foreground-coloured text and an
     * outline.
     */
    private TextView chip(String label, boolean on) {
        TextView t = Ui.text(activity, label, 14, on ? Color.WHITE : Ui.fg(activity), on);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 8));
        // One line, shrinking the text rather than ellipsising it.
        t.setSingleLine(true);
        t.setEllipsize(null);
        // The fit is posted after each layout change so that it measures the width the chip ends
        // up with; fit only shrinks the text, never enlarges it.
        t.addOnLayoutChangeListener((v, a, b, c, d, e, f, g, h) -> t.post(() -> fit(t)));
        style(t, on);
        return t;
    }

    /** Shrinks the text until it fits, down to 9sp. */
    private static void fit(TextView t) {
        // Not laid out yet.
        float avail = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
        if (avail <= 0) return;
        float size = t.getTextSize();
        // The floor is converted to pixels; for example, with a scaled density of 2, min is 18px.
        float min = 9f * t.getResources().getDisplayMetrics().scaledDensity;
        String text = t.getText().toString();
        // The text shrinks one pixel per step; for example, 28px text that is too wide tries 27px,
        // then 26px, and so on, stopping at the first size that fits or once the size is no longer
        // above min.
        while (size > min && t.getPaint().measureText(text) > avail) {
            size -= 1f;
            t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private void style(TextView t, boolean on) {
        GradientDrawable bg = Ui.rounded(on ? Ui.brand(activity) : Color.TRANSPARENT, Ui.dp(activity, 18));
        // The outline is at least one pixel, and it is translucent white on dark themes and
        // translucent black on light ones, so off chips stay visible on either background.
        if (!on) bg.setStroke(Math.max(1, Ui.dp(activity, 1)), Ui.dark(activity) ? 0x40FFFFFF : 0x30000000);
        t.setBackground(Ui.pressable(activity, bg, Ui.dp(activity, 18)));
        t.setTextColor(on ? Color.WHITE : Ui.fg(activity));
    }

    /**
     * Sections are added top to bottom in display order, and every refresher is registered while
     * its control is created.
     */
    private void build(boolean hasChat) {
        LinearLayout page = Ui.vbox(activity);
        page.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 10), Ui.dp(activity, 16), Ui.dp(activity, 16));

        View handle = new View(activity);
        handle.setBackground(Ui.rounded(Ui.dark(activity) ? 0x40FFFFFF : 0x30000000, Ui.dp(activity, 3)));
        LinearLayout.LayoutParams h = Ui.lp(Ui.dp(activity, 36), Ui.dp(activity, 4));
        h.gravity = Gravity.CENTER_HORIZONTAL;
        h.bottomMargin = Ui.dp(activity, 10);
        page.addView(handle, h);

        // --- Accounts -----------------------------------------------------
        List<Accounts.Account> accounts = Accounts.all(activity);
        // Accounts.all returns only the main account when multi-profile is unsupported, so in that
        // case no switcher is built.
        if (accounts.size() > 1) {
            LinearLayout switcher = Ui.hbox(activity);
            Accounts.Account active = Accounts.active(activity);
            for (Accounts.Account a : accounts) {
                boolean on = a.id.equals(active.id);
                TextView t = chip(a.name, on);
                // Outlined in the account colour, filled when active.
                GradientDrawable bg = Ui.rounded(on ? a.color : Color.TRANSPARENT, Ui.dp(activity, 18));
                // The outline is always drawn in the account colour, which replaces the plain
                // outline that chip applied.
                bg.setStroke(Math.max(1, Ui.dp(activity, 1.5f)), a.color);
                t.setBackground(Ui.pressable(activity, bg, Ui.dp(activity, 18)));
                // The sheet closes before switching, so it is not left over the reloaded account.
                t.setOnClickListener(v -> { dialog.dismiss(); activity.switchAccount(a.id, true); });
                LinearLayout.LayoutParams p = Ui.weight();
                p.setMargins(Ui.dp(activity, 3), Ui.dp(activity, 2), Ui.dp(activity, 3), Ui.dp(activity, 14));
                switcher.addView(t, p);
            }
            page.addView(switcher, Ui.fill());
        }

        // --- Privacy toggle -----------------------------------------------
        LinearLayout master = Ui.hbox(activity);
        master.addView(Ui.text(activity, "Privacy blur", 18, Ui.fg(activity), true), Ui.weight());
        // Only the master switch writes privacyEnabled directly; presets and categories change it
        // indirectly through Prefs.
        Switch toggle = Ui.toggle(activity, prefs.privacyEnabled(), on -> {
            // Turning protection on with nothing selected blurs nothing, so choose something sensible.
            if (on && prefs.categories().isEmpty()) prefs.applyPreset(Prefs.PRESET_STRICT);
            else prefs.privacyEnabled(on);
            refresh();
        });
        master.addView(toggle);
        // The switch is set only when it disagrees with the stored flag, for example after a
        // preset or category chip has changed it.
        refreshers.add(() -> { if (toggle.isChecked() != prefs.privacyEnabled()) toggle.setChecked(prefs.privacyEnabled()); });
        page.addView(master, Ui.fill());

        // --- Presets --------------------------------------------------------
        LinearLayout presets = Ui.hbox(activity);
        // The "off" key is passed to applyPreset as null, and it is highlighted when activePreset
        // returns "off".
        String[][] defs = {{"off", "Off"}, {Prefs.PRESET_BALANCED, "Balanced"}, {Prefs.PRESET_STRICT, "Strict"}, {Prefs.PRESET_MAXIMUM, "Maximum"}};
        for (String[] d : defs) {
            TextView t = chip(d[1], prefs.activePreset().equals(d[0]));
            t.setOnClickListener(v -> { prefs.applyPreset(d[0].equals("off") ? null : d[0]); refresh(); });
            refreshers.add(() -> style(t, prefs.activePreset().equals(d[0])));
            LinearLayout.LayoutParams p = Ui.weight();
            p.setMargins(Ui.dp(activity, 3), 0, Ui.dp(activity, 3), 0);
            presets.addView(t, p);
        }
        page.addView(presets, Ui.margins(Ui.fill(), 0, Ui.dp(activity, 10), 0, 0));

        // --- Categories ------------------------------------------------------
        GridLayout grid = new GridLayout(activity);
        // Four columns: category i goes to row i / 4 and column i % 4, so for example i = 5 sits
        // in row 1, column 1.
        grid.setColumnCount(4);
        for (int i = 0; i < Prefs.CATEGORIES.length; i++) {
            final String key = Prefs.CATEGORIES[i];
            TextView t = chip(Prefs.CATEGORY_TITLES[i], prefs.isBlurring(key));
            // This is set after chip has built the chip, so fit starts shrinking from 13sp rather
            // than 14sp.
            t.setTextSize(13);
            t.setOnClickListener(v -> { prefs.toggleCategory(key); refresh(); });
            refreshers.add(() -> style(t, prefs.isBlurring(key)));
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(i / 4), GridLayout.spec(i % 4, 1f));
            // A width of 0 together with the column weight of 1 splits the row equally among the
            // four columns.
            p.width = 0;
            p.setMargins(Ui.dp(activity, 3), Ui.dp(activity, 6), Ui.dp(activity, 3), 0);
            grid.addView(t, p);
        }
        page.addView(grid, Ui.fill());

        TextView shortcut = Ui.text(activity,
                "Tap something blurred to see it, tap again to open it \u00b7 Tap the Veil button to hide or show the open chat \u00b7 Hold the button for these controls \u00b7 Drag it to move it",
                12, Ui.fg2(activity), false);
        shortcut.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 6));
        page.addView(shortcut);

        // --- Actions ----------------------------------------------------------
        LinearLayout actions = Ui.card(activity);
        // Labels reflect the state at opening; the switch and the chips change it without closing
        // the sheet, so refresh hides "Show everything" while blur is off.
        if (prefs.privacyEnabled()) {
            // The row is captured so that its refresher can hide it when blur is switched off
            // while the sheet is open; its label is not refreshed.
            View all = action(actions, activity.showingAll() ? R.drawable.ic_eye_off : R.drawable.ic_eye,
                    activity.showingAll() ? "Blur everything again" : "Show everything",
                    activity::toggleClear);
            refreshers.add(() -> all.setVisibility(prefs.privacyEnabled() ? View.VISIBLE : View.GONE));
        }
        // The chat-list row exists only when blur was on at opening and the web host reports
        // e2NoBarEye.
        if (prefs.privacyEnabled() && activity.web().e2NoBarEye()) {
            action(actions, activity.web().e2ListHidden() ? R.drawable.ic_eye : R.drawable.ic_eye_off,
                    activity.web().e2ListHidden() ? "Show chat list" : "Blur chat list",
                    activity::toggleList);
        }
        action(actions, R.drawable.ic_new_chat, "Chat with a number", () -> Dialogs.newChat(activity, null, activity::openChat));
        action(actions, R.drawable.ic_bolt, "Quick replies", () -> Dialogs.quickReplies(activity,
                activity::insertReply, () -> activity.openSettings("tools")));
        action(actions, R.drawable.ic_schedule, "Schedule a message", () -> Dialogs.schedule(activity, null, null));
        if (hasChat) action(actions, R.drawable.ic_hide_chat, "Hide or unhide this chat", activity::toggleHideCurrentChat);
        // Shown whenever any chat is hidden.
        WebHost host = activity.web();
        // The label reflects whether the web host has the hidden chats revealed at the moment of
        // opening.
        if (!prefs.hiddenChats().isEmpty()) {
            action(actions, R.drawable.ic_eye,
                    host.hiddenRevealed() ? "Hide hidden chats again" : "Show hidden chats",
                    activity::toggleHiddenReveal);
        }
        action(actions, R.drawable.ic_moon, "Do Not Disturb", () -> Dialogs.dnd(activity));
        if (prefs.lockEnabled()) action(actions, R.drawable.ic_lock, "Lock Veil now", () -> activity.lockNow(true));
        // The add row appears only while there are fewer than MAX accounts: with one account it
        // reads "second", with two or three it reads "another", and with four it is gone.
        if (accounts.size() < Accounts.MAX) {
            action(actions, R.drawable.ic_person_add,
                    accounts.size() > 1 ? "Add another WhatsApp number" : "Add a second WhatsApp number",
                    activity::addAccount);
        }
        action(actions, R.drawable.ic_settings, "Settings", () -> activity.openSettings(null));
        page.addView(actions, Ui.margins(Ui.fill(), 0, Ui.dp(activity, 8), 0, 0));

        // Everything scrolls.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        dialog.setContentView(scroll);
        // Without a window, the sheet is shown with the default dialog placement and style.
        Window win = dialog.getWindow();
        if (win != null) {
            win.setGravity(Gravity.BOTTOM);
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            GradientDrawable sheetBg = new GradientDrawable();
            sheetBg.setColor(Ui.bg(activity));
            // The radii come in x,y pairs clockwise from the top-left corner, so only the first
            // four values, the top corners, are rounded.
            float r = Ui.dp(activity, 22);
            // Square corners where the sheet meets the bottom edge.
            sheetBg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            win.setBackgroundDrawable(sheetBg);
            win.setWindowAnimations(android.R.style.Animation_InputMethod);
            // When the secureWindow setting is on, the sheet copies the FLAG_SECURE protection,
            // which keeps it out of screenshots and screen recordings.
            if (prefs.secureWindow()) win.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            if (Build.VERSION.SDK_INT >= 30) {
                // Edge to edge: only the status bar is inset by the window; the
                // navigation bar and cutout are padded into the sheet below.
                win.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                WindowManager.LayoutParams attrs = win.getAttributes();
                attrs.setFitInsetsTypes(WindowInsets.Type.statusBars());
                win.setAttributes(attrs);
                win.setDecorFitsSystemWindows(false);
                // The base paddings are captured once, so each insets pass adds the insets to the
                // original values instead of stacking them; for example, a bottom padding of 16dp
                // plus a 48px navigation bar gives 16dp plus 48px.
                int pl = page.getPaddingLeft(), pr = page.getPaddingRight(), pb = page.getPaddingBottom();
                scroll.setOnApplyWindowInsetsListener((vv, wi) -> {
                    Insets n = wi.getInsets(WindowInsets.Type.navigationBars()
                            | WindowInsets.Type.displayCutout());
                    page.setPadding(pl + n.left, page.getPaddingTop(), pr + n.right, pb + n.bottom);
                    return wi;
                });
                WindowInsetsController wic = win.getInsetsController();
                // On light themes the navigation-bar icons are drawn dark; the mask limits the
                // change to that single appearance flag.
                if (wic != null) wic.setSystemBarsAppearance(Ui.dark(activity) ? 0
                        : WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }
        Ui.veil(dialog).show();
    }

    /**
     * Each row dismisses the sheet before running its action, so any dialog the action opens
     * appears without the sheet behind it; the row comes back so the caller can hide it later.
     */
    private View action(LinearLayout card, int icon, String label, Runnable run) {
        LinearLayout row = Ui.hbox(activity);
        row.setMinimumHeight(Ui.dp(activity, 50));
        row.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), 0);
        row.addView(Ui.icon(activity, icon, Ui.brand(activity), 22));
        TextView t = Ui.text(activity, label, 16, Ui.fg(activity), false);
        t.setPaddingRelative(Ui.dp(activity, 16), 0, 0, 0);
        row.addView(t, Ui.weight());
        row.setBackground(Ui.pressable(activity, null, 0f));
        row.setOnClickListener(v -> {
            dialog.dismiss();
            run.run();
        });
        return Ui.add(card, row);
    }
}
