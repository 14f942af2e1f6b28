package app.veil.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overlay's look, as data: curated presets, gradients, fonts and swatches, plus the helpers
 * that turn the stored choices (accent colour, wallpaper, bubble colours, font) into CSS and JSON.
 */
final class Themes {
    private Themes() {}

    /** Curated one-tap starting points: {key, name, accent, wallpaperGradientKey, dmBubble, themBubble}. */
    static final String[][] PRESETS = {
        {"whatsapp", "WhatsApp", "", "",        "",                  ""},
        {"midnight", "Midnight", "#8EA2FF", "midnight", "#2E3B6E", "#1B2236"},
        {"ocean",    "Ocean",    "#3BC9DB", "ocean",    "#0F5C6E", "#14323D"},
        {"rose",     "Rose",     "#F783AC", "rose",     "#6E2448", "#2E1B26"},
        {"forest",   "Forest",   "#69DB7C", "forest",   "#1E5A34", "#16291E"},
        {"graphite", "Graphite", "#C1C7CD", "graphite", "#3D434A", "#24272B"},
    };

    /** Built-in gradients: {key, display name, CSS gradient, start colour, end colour}. */
    static final String[][] GRADIENTS = {
        {"aurora", "Aurora",
            "linear-gradient(160deg,#0b3d3a 0%,#0a2a43 55%,#1d1240 100%)", "#0b3d3a", "#1d1240"},
        {"midnight", "Midnight",
            "linear-gradient(160deg,#141a33 0%,#0b1020 60%,#05070f 100%)", "#141a33", "#05070f"},
        {"ocean", "Ocean",
            "linear-gradient(160deg,#06323f 0%,#0b3d4f 50%,#062a3a 100%)", "#06323f", "#062a3a"},
        {"rose", "Rose",
            "linear-gradient(160deg,#3a1022 0%,#2a0f1c 55%,#160812 100%)", "#3a1022", "#160812"},
        {"forest", "Forest",
            "linear-gradient(160deg,#10301e 0%,#0b1f14 60%,#06120b 100%)", "#10301e", "#06120b"},
        {"graphite", "Graphite",
            "linear-gradient(160deg,#25282c 0%,#16181b 60%,#0d0e10 100%)", "#25282c", "#0d0e10"},
        {"sunset", "Sunset",
            "linear-gradient(160deg,#4a1d0f 0%,#3b1530 55%,#1a1030 100%)", "#4a1d0f", "#1a1030"},
    };

    // Font choices: {key, title, CSS stack}. "system" = Roboto; the rest are generic stacks.
    // "custom" = any family the user names.
    static final String[][] FONTS = {
        {"default",   "WhatsApp default", ""},
        {"system",    "Roboto",           "Roboto, sans-serif"},
        {"condensed", "Roboto Condensed", "sans-serif-condensed, Roboto, sans-serif"},
        {"serif",     "Serif",            "serif"},
        {"mono",      "Monospace",        "monospace"},
        {"custom",    "Other font…",      ""},
    };

    /** The font choice resolved to a full CSS font-family stack (with fallbacks — a family that
     *  fails to load silently falls through to the next name), or null for "leave the app's own
     *  font alone". Custom families are quoted so names with spaces survive. */
    static String fontCss(Prefs p) {
        String key = p.fontChoice();
        if (key.equals("custom")) {
            // Double quotes are stripped so the name cannot end the quoted CSS string it is
            // wrapped in. For example, Fira Sans becomes "Fira Sans", sans-serif.
            String name = p.customFontName().trim().replace("\"", "");
            return name.isEmpty() ? null : "\"" + name + "\", sans-serif";
        }
        // An unknown stored key gives null, the same as "default".
        for (String[] f : FONTS) if (f[0].equals(key)) return f[2].isEmpty() ? null : f[2];
        return null;
    }

    static String fontTitle(Prefs p) {
        for (String[] f : FONTS) if (f[0].equals(p.fontChoice()))
            return f[0].equals("custom") && !p.customFontName().isEmpty() ? p.customFontName() : f[1];
        return FONTS[0][1];
    }

    /** The swatches offered for accent / bubble colours. */
    static final String[] SWATCHES = {
        "#00A884", "#21C063", "#69DB7C", "#3BC9DB", "#4DABF7", "#8EA2FF", "#B197FC",
        "#F783AC", "#FF8787", "#FFA94D", "#FFD43B", "#C1C7CD", "#0F5C6E", "#1E5A34",
        "#2E3B6E", "#6E2448", "#5C3B1E", "#3D434A", "#14323D", "#16291E", "#1B2236",
        "#2E1B26", "#24272B", "#005C4B",
    };

    /** Applies a curated preset: accent, wallpaper, bubbles as one coherent set. */
    static void applyPreset(Prefs p, String key) {
        // An unknown key changes nothing, not even the stored preset.
        for (String[] pr : PRESETS) if (pr[0].equals(key)) {
            p.themePreset(key);
            if (key.equals("whatsapp")) {
                // The whatsapp branch leaves wallpaperGradient as it was. It is not read while the
                // wallpaper kind is "default".
                p.accentColor("");                 // empty = no accent override
                p.wallpaperKind("default");
                p.bubbleOutColor("");
                p.bubbleInColor("");
            } else {
                p.accentColor(pr[2]);
                p.wallpaperKind("gradient");
                p.wallpaperGradient(pr[3]);
                p.bubbleOutColor(pr[4]);
                p.bubbleInColor(pr[5]);
            }
            return;
        }
    }

    /** Restores the WhatsApp-default look: stock colours and wallpaper, default font, default
     *  text size. */
    static void restoreWhatsApp(Prefs p) {
        applyPreset(p, "whatsapp");   // theme + accent bare, wallpaper default, bubbles stock
        p.fontChoice("default");
        p.textZoom(100);
    }

    /** The imported wallpaper file inside our own files dir. */
    static File wallpaperFile(Context c) { return new File(c.getFilesDir(), "wallpaper.jpg"); }

    /** The CSS wallpaper for the current pick, or null when the app should show its own (default). */
    static String wallpaperCss(Context c, Prefs p) {
        switch (p.wallpaperKind()) {
            case "gradient": {
                for (String[] g : GRADIENTS) if (g[0].equals(p.wallpaperGradient())) return g[2];
                return null;
            }
            case "solid":
                // Only a parseable colour is used.
                return parse(p.wallpaperColor()) != null ? p.wallpaperColor() : null;
            case "image": {
                // The whole file is inlined as a data URL, about 4/3 of the file's byte size. The
                // import's 1600 px cap keeps that bounded.
                File f = wallpaperFile(c);
                if (!f.exists()) return null;
                try (FileInputStream in = new FileInputStream(f)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[16 * 1024]; int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                    return "center / cover no-repeat url(\"data:image/jpeg;base64,"
                            + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) + "\")";
                } catch (Exception e) { return null; }
            }
            default:
                return null;
        }
    }

    /** Human label for the active wallpaper ("My picture", "Midnight gradient"...). */
    static String wallpaperTitle(Prefs p) {
        switch (p.wallpaperKind()) {
            case "gradient":
                for (String[] g : GRADIENTS) if (g[0].equals(p.wallpaperGradient()))
                    return L.f("{} gradient", L.t(g[1]));
                return "Gradient";
            case "image":
                return "My picture";
            case "solid":
                return "Solid colour";
            default:
                return "WhatsApp default";
        }
    }

    /**
     * Imports the chosen photo as the wallpaper: decoded with a power-of-two downsample, scaled so
     * its longer side is at most 1600 px, and saved as JPEG into our own files dir. The picked
     * image is never modified.
     */
    static boolean importWallpaper(Context c, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                // This first pass reads only the dimensions. The stream is opened again below
                // because this one has been consumed.
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap bmp;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in, null, o);
            }
            if (bmp == null) return false;
            float scale = Math.min(1f, 1600f / Math.max(bmp.getWidth(), bmp.getHeight()));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale),
                        Math.round(bmp.getHeight() * scale), true);
                // createScaledBitmap can return the same instance; recycling it then would destroy
                // the result.
                if (scaled != bmp) bmp.recycle();
                bmp = scaled;
            }
            try (FileOutputStream fo = new FileOutputStream(wallpaperFile(c))) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, fo);
            }
            bmp.recycle();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A key that changes whenever any wallpaper setting changes. */
    static String wallKey(Prefs p) {
        // The stamp is part of the key, so a change to the stamp alone still yields a new key.
        return p.wallpaperKind() + "|" + p.wallpaperGradient() + "|" + p.wallpaperColor() + "|" + p.wallpaperStamp();
    }

    /** Parses #RRGGBB (accepts 3-digit + leading '#'); null if it isn't a valid colour. */
    static Integer parse(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() == 3)
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        if (s.length() != 6) return null;
        // Alpha is forced to opaque; any alpha in the input is not supported.
        try { return 0xFF000000 | Integer.parseInt(s, 16); } catch (NumberFormatException e) { return null; }
    }

    static String hex(int c) {
        // Alpha is dropped; only RGB is written.
        return String.format("#%02X%02X%02X", Color.red(c), Color.green(c), Color.blue(c));
    }

    /** sRGB relative luminance in [0,1] (WCAG). */
    static double luminance(int argb) {
        double r = lin(Color.red(argb) / 255.0), g = lin(Color.green(argb) / 255.0), b = lin(Color.blue(argb) / 255.0);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double lin(double c) {
        // The sRGB linearisation step. Mid-grey 0x80 (0.502) maps to about 0.216.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Auto-contrast text for a bubble colour: dark ink on light bubbles, near-white on dark ones. */
    static String textOn(String hex) {
        Integer c = parse(hex);
        // Text colour used when the bubble colour cannot be parsed.
        if (c == null) return "#E9EDEF";
        // Above 0.4 the bubble counts as light. #FFD43B (about 0.70) gets dark ink; #2E3B6E (about
        // 0.05) gets near-white.
        return luminance(c) > 0.4 ? "#111B21" : "#F1F4F6";
    }

    /** Builds the theme JSON — only the settings that deviate from the defaults. */
    static JSONObject config(Prefs p) throws JSONException {
        JSONObject j = new JSONObject();
        // Only parseable colours are emitted, so the empty accent set by the whatsapp preset is
        // left out.
        if (parse(p.accentColor()) != null) j.put("accent", p.accentColor());
        if (!p.wallpaperKind().equals("default")) {
            j.put("wallKey", wallKey(p));
            // A stored 40 becomes 0.4.
            j.put("dim", p.wallpaperDim() / 100.0);   // percentage as a fraction
            if (p.wallpaperKind().equals("solid") && parse(p.wallpaperColor()) != null)
                j.put("wallColor", p.wallpaperColor());
        }
        if (parse(p.bubbleOutColor()) != null) {
            j.put("bubbleOut", p.bubbleOutColor());
            j.put("bubbleOutText", textOn(p.bubbleOutColor()));
        }
        if (parse(p.bubbleInColor()) != null) {
            j.put("bubbleIn", p.bubbleInColor());
            j.put("bubbleInText", textOn(p.bubbleInColor()));
        }
        String font = fontCss(p);
        if (font != null) j.put("font", font);
        return j;
    }
}
