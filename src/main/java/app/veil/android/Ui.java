/*
 * Builds the app's views in code from one shared palette, type scale and dp spacing. Colors come
 * from resources on each call, and rows are stacked into rounded cards with inset dividers between
 * them. Rows mark their parts with tags, such as "subtitle" and the switch on a switch row, so
 * later code can find and update them without holding references. Dialogs made through dialog() or
 * passed to veil() get brand-colored buttons and a dimming overlay on the host activity's content.
 * The overlay keeps a count, so nested dialogs keep it until the last one closes.
 */
package app.veil.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared building blocks so every screen looks like one product. */
final class Ui {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private Ui() {
    }

    /**
     * Scales by the display density and rounds to the nearest pixel; for example, 16dp at density
     * 2.0 gives 32, and 0.6dp at density 1.5 gives 0.9, which rounds to 1.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /**
     * Only an explicit night-yes mode counts as dark; an undefined night mode is treated as light.
     */
    static boolean dark(Context c) {
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Looked up from resources on every call, so the result follows the configuration of the
     * context passed in.
     */
    static int brand(Context c) { return c.getColor(R.color.veil_brand); }
    static int fg(Context c) { return c.getColor(R.color.veil_text); }
    static int fg2(Context c) { return c.getColor(R.color.veil_text_secondary); }
    static int surface(Context c) { return c.getColor(R.color.veil_surface); }
    static int bg(Context c) { return c.getColor(R.color.veil_bg); }

    /**
     * The radius goes straight to setCornerRadius, which takes pixels; callers convert with dp()
     * first.
     */
    static GradientDrawable rounded(int color, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radiusPx);
        return g;
    }

    static Drawable pressable(Context c, Drawable content, float radiusPx) {
        // A light translucent ripple is used on dark themes and a dark one on light themes. The
        // third argument is the ripple mask, so only its rounded shape matters; a radius of 0
        // gives a plain rectangle.
        int ripple = dark(c) ? 0x33FFFFFF : 0x22000000;
        return new RippleDrawable(android.content.res.ColorStateList.valueOf(ripple), content, rounded(Color.WHITE, radiusPx));
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean medium) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // Asks L.brand for weight 500 or 400. When that returns null, only medium text falls back
        // to the system medium sans; regular text keeps the default typeface.
        android.graphics.Typeface brand = L.brand(medium ? 500 : 400);
        if (brand != null) t.setTypeface(brand);
        else if (medium) t.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        return t;
    }

    static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    static LinearLayout.LayoutParams fill() {
        return lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams wrap() {
        return lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    /**
     * Sets absolute and relative margins together; the relative ones win when resolved, so l
     * becomes the start side and r the end side, and they swap sides under right-to-left layout.
     */
    static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams p, int l, int t, int r, int b) {
        p.setMargins(l, t, r, b);
        p.setMarginStart(l);
        p.setMarginEnd(r);
        return p;
    }

    /** Brand-colored section header above a card. */
    static TextView header(Context c, String s) {
        TextView h = text(c, s, 13, brand(c), true);
        h.setPadding(dp(c, 20), dp(c, 22), dp(c, 20), dp(c, 8));
        return h;
    }

    static TextView footnote(Context c, String s) {
        TextView f = text(c, s, 12.5f, fg2(c), false);
        f.setPadding(dp(c, 20), dp(c, 6), dp(c, 20), dp(c, 2));
        f.setLineSpacing(0, 1.15f);
        return f;
    }

    static TextView dialogNote(Context c, String s, View body) {
        TextView t = footnote(c, s);
        // Copies the body's horizontal padding so the note lines up with the dialog content
        // instead of the footnote's default 20dp.
        t.setPadding(body.getPaddingLeft(), dp(c, 8), body.getPaddingRight(), dp(c, 2));
        return t;
    }

    /** Rounded card container; rows are added with dividers between them. */
    static LinearLayout card(Context c) {
        LinearLayout card = vbox(c);
        card.setBackground(rounded(surface(c), dp(c, 16)));
        // Clipping to the rounded background keeps the rows' ripples and backgrounds inside the
        // 16dp corners.
        card.setClipToOutline(true);
        return card;
    }

    static void addCard(LinearLayout parent, LinearLayout card) {
        // The card fills the width less 12dp on each side and has no vertical margin, so vertical
        // spacing comes from the header and footnote padding.
        parent.addView(card, margins(fill(), dp(parent.getContext(), 12), 0, dp(parent.getContext(), 12), 0));
    }

    static View divider(Context c) {
        View d = new View(c);
        d.setBackgroundColor(c.getColor(R.color.veil_divider));
        // Clamped to at least one pixel, because 0.6dp at density 0.75 rounds to 0 and the line
        // would vanish.
        LinearLayout.LayoutParams lp = lp(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 0.6f)));
        lp.setMargins(dp(c, 16), 0, 0, 0); // inset separator
        d.setLayoutParams(lp);
        return d;
    }

    /** Add a row to a card, separated from the previous row by an inset divider. */
    static <T extends View> T add(LinearLayout card, T row) {
        // Child count includes earlier dividers, so a divider goes before every row except the
        // first.
        if (card.getChildCount() > 0) card.addView(divider(card.getContext()));
        card.addView(row, fill());
        return row;
    }

    /**
     * A tappable row: title (+ optional subtitle) on the left, an optional
     * trailing control on the right. The whole row takes the ripple.
     */
    static LinearLayout row(Context c, String title, String subtitle, View trailing, View.OnClickListener click) {
        LinearLayout r = hbox(c);
        r.setMinimumHeight(dp(c, 56));
        // Relative padding keeps 16dp on the leading side and 14dp on the trailing side in both
        // layout directions.
        r.setPaddingRelative(dp(c, 16), dp(c, 10), dp(c, 14), dp(c, 10));

        LinearLayout texts = vbox(c);
        TextView t = text(c, title, 16, fg(c), false);
        t.setTag("title");
        texts.addView(t);
        if (subtitle != null) {
            TextView s = text(c, subtitle, 13, fg2(c), false);
            s.setTag("subtitle"); // setSubtitle() depends on this
            s.setPadding(0, dp(c, 2), 0, 0);
            texts.addView(s);
        }
        // Zero width with weight 1 lets the text column take whatever space the trailing control
        // leaves.
        r.addView(texts, weight());

        if (trailing != null) {
            // Only width and height are carried over from any existing params, and margins are
            // dropped; without params the control wraps its content.
            LinearLayout.LayoutParams p = trailing.getLayoutParams() != null
                    ? lp(trailing.getLayoutParams().width, trailing.getLayoutParams().height) : wrap();
            p.setMarginStart(dp(c, 12));
            r.addView(trailing, p);
        }
        if (click != null) {
            r.setOnClickListener(click);
            // With null content the row stays transparent and only shows a rectangular ripple,
            // which the card's outline clip then rounds at the corners.
            r.setBackground(pressable(c, null, 0));
        }
        return r;
    }

    /** Update a row's subtitle in place (tag = "subtitle"). */
    static void setSubtitle(View row, String s) {
        // Searches the row and its descendants. When the row was built with a null subtitle,
        // nothing carries the tag and the call does nothing.
        View t = row.findViewWithTag("subtitle");
        if (t instanceof TextView) ((TextView) t).setText(s);
    }

    /** Compact trailing label for a row (e.g. a current value). */
    static TextView value(Context c, String s) {
        TextView v = text(c, s, 14, fg2(c), false);
        v.setMaxWidth(dp(c, 170));
        v.setSingleLine(true);
        v.setEllipsize(android.text.TextUtils.TruncateAt.END);
        return v;
    }

    interface Toggle { void changed(boolean on); }

    static android.widget.Switch toggle(Context c, boolean on, Toggle change) {
        android.widget.Switch s = new android.widget.Switch(c);
        // The state is set before the listener is attached, so building the switch does not fire
        // the callback.
        s.setChecked(on);
        // Fires on every change, including the programmatic toggle() from switchRow, so both paths
        // report through the same callback.
        s.setOnCheckedChangeListener((b, v) -> change.changed(v));
        // Entries are matched in order. The checked state comes first, and the empty set matches
        // every other state.
        int[][] states = {new int[]{android.R.attr.state_checked}, new int[]{}};
        s.setThumbTintList(new android.content.res.ColorStateList(states, new int[]{brand(c), dark(c) ? 0xFFB0BEC5 : 0xFFFFFFFF}));
        // translucent brand track (~50%) when on
        s.setTrackTintList(new android.content.res.ColorStateList(states, new int[]{
                (brand(c) & 0x00FFFFFF) | 0x80000000, dark(c) ? 0x40FFFFFF : 0x40000000}));
        return s;
    }

    /** A row whose whole surface is a switch. */
    static LinearLayout switchRow(Context c, String title, String subtitle, boolean on, Toggle change) {
        android.widget.Switch s = toggle(c, on, change);
        // A tap anywhere on the row flips the switch, and the switch's own listener then reports
        // the new value.
        LinearLayout row = row(c, title, subtitle, s, v -> s.toggle());
        row.setTag(s); // callers reach the switch through the row's tag
        return row;
    }

    interface Slide { void changed(int value); }

    /** A labeled seek bar; commits only on release. */
    static LinearLayout sliderRow(Context c, String title, int min, int max, int value,
                                  String suffix, Slide commit) {
        LinearLayout box = vbox(c);
        box.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 8));
        LinearLayout head = hbox(c);
        head.addView(text(c, title, 16, fg(c), false), weight());
        TextView val = text(c, value + suffix, 14, fg2(c), false);
        head.addView(val);
        box.addView(head, fill());
        android.widget.SeekBar bar = new android.widget.SeekBar(c);
        // SeekBar runs from 0, so the range is shifted by min; with min 10, max 50 and value 30,
        // the bar gets max 40 and progress 20, and the label and callback add min back to get 30.
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(brand(c)));
        bar.setThumbTintList(android.content.res.ColorStateList.valueOf(brand(c)));
        bar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(android.widget.SeekBar s, int p, boolean u) {
                // The label follows every progress change, while the callback runs only when a
                // touch drag ends.
                val.setText((p + min) + suffix);
            }
            public void onStartTrackingTouch(android.widget.SeekBar s) { }
            public void onStopTrackingTouch(android.widget.SeekBar s) {
                commit.changed(s.getProgress() + min);
            }
        });
        box.addView(bar, margins(fill(), 0, dp(c, 6), 0, 0));
        return box;
    }

    static Button button(Context c, String label, boolean primary, View.OnClickListener click) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTextColor(primary ? Color.WHITE : brand(c));
        // Removing the state list animator drops the default press elevation change, so the flat
        // rounded background stays flat.
        b.setStateListAnimator(null);
        // tint behind the ripple so secondary buttons aren't transparent
        b.setBackground(pressable(c, rounded(primary ? brand(c) : (brand(c) & 0x00FFFFFF) | 0x22000000, dp(c, 22)), dp(c, 22)));
        b.setPadding(dp(c, 18), 0, dp(c, 18), 0);
        // TextView and View keep separate minimum heights, so both are set to 44dp.
        b.setMinHeight(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        b.setOnClickListener(click);
        return b;
    }

    static EditText field(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setTextColor(fg(c));
        e.setHintTextColor(fg2(c));
        // Tints the field's underline background with the brand color.
        e.setBackgroundTintList(android.content.res.ColorStateList.valueOf(brand(c)));
        return e;
    }

    static EditText multiline(Context c, String hint) {
        EditText e = field(c, hint, android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The field grows from two to six lines, and longer text scrolls inside it.
        e.setMinLines(2);
        e.setMaxLines(6);
        return e;
    }

    static ImageView icon(Context c, int res, int color, int dpSize) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(res);
        iv.setImageTintList(android.content.res.ColorStateList.valueOf(color));
        // The square size is stored as layout params, which row() copies when the icon is used as
        // a trailing control.
        iv.setLayoutParams(lp(dp(c, dpSize), dp(c, dpSize)));
        return iv;
    }

    /**
     * AlertDialog.Builder that paints the dialog buttons in the brand color,
     * shows the veil scrim on open, and runs L.dir() on the finished view.
     */
    static AlertDialog.Builder dialog(Context c, String title) {
        // Overriding create() also covers Builder.show(), which calls create(), so every dialog
        // from this builder passes through veil().
        return new AlertDialog.Builder(c) {
            @Override public AlertDialog create() {
                AlertDialog d = super.create();
                Ui.veil(d);
                return d;
            }
        }.setTitle(title);
    }

    /** Brand colors + scrim + direction for any dialog, including ones not built through {@link #dialog}. */
    static <T extends Dialog> T veil(T d) {
        Window w = d.getWindow();
        if (w == null) return d;
        // The window's own dim is turned off; the scrim over the activity content replaces it.
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Resolved once here; when no Activity is found, every scrim() call below returns without
        // doing anything.
        Activity host = activity(d.getContext());
        // The work waits until the decor view attaches, because AlertDialog buttons exist only
        // once the dialog is set up. Each attach adds one to the scrim count and each detach
        // removes one, so showing the same dialog again counts again.
        w.getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View decor) {
                if (d instanceof AlertDialog) {
                    AlertDialog a = (AlertDialog) d;
                    for (int btn : new int[]{DialogInterface.BUTTON_POSITIVE,
                            DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                        Button b = a.getButton(btn);
                        if (b != null) b.setTextColor(brand(d.getContext()));
                    }
                }
                scrim(host, true);
                L.dir(decor);
                // the dialog window is outside the activity's view tree,
                // so it needs its own watch
                L.watch(decor);
            }
            public void onViewDetachedFromWindow(View decor) { scrim(host, false); }
        });
        return d;
    }

    private static Activity activity(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /**
     * A marker type that lets scrim() find its own overlay among the content children; open counts
     * the dialogs currently using it.
     */
    private static final class Scrim extends View {
        int open;
        Scrim(Context c) { super(c); }
    }

    private static void scrim(Activity act, boolean show) {
        if (act == null) return;
        // The overlay goes into the activity's content frame, and because it is added last it
        // draws above the screen's layout.
        ViewGroup root = act.findViewById(android.R.id.content);
        if (root == null) return;
        Scrim scrim = null;
        // Every child is checked, and the last Scrim found is the one used.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Scrim) scrim = (Scrim) root.getChildAt(i);
        }
        if (show) {
            if (scrim == null) {
                scrim = new Scrim(act);
                scrim.setBackgroundColor(0x66000000);
                // Starts fully transparent so the animation below fades it in.
                scrim.setAlpha(0f);
                scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                root.addView(scrim, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            scrim.open++; // nested dialogs keep it
            // Starting a new animation replaces one already running, so a dialog that opens during
            // a fade-out brings the scrim back up.
            scrim.animate().alpha(1f).setDuration(150).start();
        } else if (scrim != null) {
            // clamp so the counter never goes negative and strands the scrim
            if (--scrim.open > 0) return;
            // With no matching open, the count goes from 0 to -1 and is reset here; with two
            // dialogs open, the first close takes it from 2 to 1 and returns above.
            scrim.open = 0;
            Scrim out = scrim;
            out.animate().alpha(0f).setDuration(150)
               .withEndAction(() -> { if (out.open == 0) root.removeView(out); }).start();
        }
    }

    /** Themed single-choice dialog. */
    static void choose(Context c, String title, String[] items, int checked, Pick pick) {
        // The choice list closes before the callback runs; which is the position in items, and
        // checked selects the row that starts marked.
        dialog(c, title).setSingleChoiceItems(items, checked, (d, which) -> {
            d.dismiss();
            pick.picked(which);
        }).setNegativeButton("Cancel", null).show();
    }

    interface Pick { void picked(int index); }

    /**
     * Circular language toggle labeled with the other language:
     * "ع" inside English, "E" inside Arabic.
     */
    static TextView languageButton(Context c, Runnable toggle) {
        // The language is read once, when the button is built, so its label reflects the state at
        // creation.
        boolean ar = L.ar();
        TextView b = text(c, ar ? "E" : "\u0639", ar ? 14 : 17, fg2(c), true);
        b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false);
        if (!ar) b.setPadding(0, 0, 0, dp(c, 2)); // arabic glyph sits high otherwise
        GradientDrawable ring = rounded(Color.TRANSPARENT, dp(c, 18));
        // A transparent circle with a 1dp ring in the secondary text color at alpha 0x66.
        ring.setStroke(dp(c, 1), (fg2(c) & 0x00FFFFFF) | 0x66000000);
        b.setBackground(pressable(c, ring, dp(c, 18)));
        b.setContentDescription(ar ? "English" : "العربية");
        b.setTag(R.id.veil_l10n_skip, Boolean.TRUE);
        b.setOnClickListener(v -> toggle.run());
        return b;
    }

    /** Content column for built (non-inflated) dialogs. */
    static LinearLayout dialogBody(Context c) {
        LinearLayout body = vbox(c);
        // There is no bottom padding, so any bottom spacing is left to the dialog or the last
        // child.
        body.setPadding(dp(c, 22), dp(c, 8), dp(c, 22), 0);
        return body;
    }
}
