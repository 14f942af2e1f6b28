package app.veil.android;

import android.content.Context;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.translation.TranslationCapability;
import android.view.translation.TranslationContext;
import android.view.translation.TranslationManager;
import android.view.translation.TranslationRequest;
import android.view.translation.TranslationRequestValue;
import android.view.translation.TranslationResponseValue;
import android.view.translation.TranslationSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * On-device translation through the Android 12+ TranslationManager. The calls return immediately
 * and complete asynchronously; all callbacks are posted to the main thread.
 */
final class SystemTranslator {
    /**
     * Static helpers only; never instantiated.
     */
    private SystemTranslator() {}

    /** Async completion: either {@link #ok} with the translated texts and a language tag, or
     *  {@link #fail}. Having nothing to translate counts as success. */
    interface Done {
        void ok(String[] translated, String target);
        void fail();
    }

    /**
     * Unicode-script majority → base language code ("en"/"ja"/"zh"/...), or null when the text has
     * no letters of a counted script (numbers, emoji). Script alone cannot separate Latin-script
     * languages, so Latin text is always reported as "en".
     */
    static String detect(String text) {
        // One counter per counted script. Characters of any other script (digits, punctuation,
        // emoji) count toward none of them.
        int ar = 0, cy = 0, han = 0, kana = 0, hangul = 0, devan = 0, lat = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            Character.UnicodeScript s;
            try {
                // A code point that cannot be classified is skipped rather than ending the scan.
                s = Character.UnicodeScript.of(cp);
            } catch (IllegalArgumentException e) {
                continue;
            }
            switch (s) {
                case ARABIC:
                    ar++;
                    break;
                case CYRILLIC:
                    cy++;
                    break;
                case HAN:
                    han++;
                    break;
                case HIRAGANA:
                case KATAKANA:
                    kana++;
                    break;
                case HANGUL:
                    hangul++;
                    break;
                case DEVANAGARI:
                    devan++;
                    break;
                case LATIN:
                    lat++;
                    break;
                default:
                    break;
            }
        }
        int max = Math.max(Math.max(Math.max(ar, cy), Math.max(han, kana)),
                Math.max(Math.max(hangul, devan), lat));
        // Check order settles ties: Arabic beats everything, then Japanese, Chinese, Korean,
        // Cyrillic, Devanagari, and Latin last.
        if (max == 0) return null;
        if (max == ar) return "ar";
        // Japanese mixes kanji (Han) with kana, so any kana makes a Han majority count as
        // Japanese. Three Han plus one kana gives "ja"; three Han and no kana gives "zh".
        if (max == kana || (kana > 0 && max == han)) return "ja";
        if (max == han) return "zh";
        if (max == hangul) return "ko";
        if (max == cy) return "ru";
        if (max == devan) return "hi";
        return "en";
    }

    /**
     * Translates the texts into the target language, one translator session per detected source
     * language. Texts already in the target language, or without a detectable script, are left
     * untouched. The callback receives the translated texts plus the first detected source
     * language, or the target language when nothing needed translating.
     */
    static void translate(Context context, String[] texts, String targetTag, Done done) {
        // TranslationManager exists only from API 31 (Android 12).
        if (Build.VERSION.SDK_INT < 31) { done.fail(); return; }
        Handler main = new Handler(Looper.getMainLooper());
        String target = base(targetTag);
        TranslationManager tm;
        try {
            tm = context.getSystemService(TranslationManager.class);
        } catch (Throwable t) { done.fail(); return; }
        if (tm == null) { done.fail(); return; }

        // Group by source language; a preflight requires every (src → target) pair to be on the
        // device's capability list.
        Map<String, List<Integer>> bySrc = new LinkedHashMap<>();
        for (int i = 0; i < texts.length; i++) {
            String src = texts[i] == null ? null : detect(texts[i]);
            // Null texts, texts with no counted script and texts already in the target are left
            // out; their slots keep the original text.
            if (src == null || src.equals(target)) continue;
            List<Integer> idx = bySrc.get(src);
            if (idx == null) bySrc.put(src, idx = new ArrayList<>());
            idx.add(i);
        }
        // Works on a copy, so the caller's array is never written. Untranslated slots keep their
        // original text.
        String[] out = texts.clone();
        if (bySrc.isEmpty()) {
            done.ok(out, target); // nothing to translate
            return;
        }
        try {
            Set<TranslationCapability> caps = tm.getOnDeviceTranslationCapabilities(
                    TranslationSpec.DATA_FORMAT_TEXT, TranslationSpec.DATA_FORMAT_TEXT);
            // Every pair is checked before any session is created, so an unsupported pair fails at
            // once with no partial work.
            for (String src : bySrc.keySet()) if (!has(caps, src, target)) { done.fail(); return; }
        } catch (Throwable t) { done.fail(); return; }

        // Translator and response callbacks and the watchdog all run on the main thread. That is
        // what lets the unsynchronised settled flag be shared.
        Executor exec = main::post; // ALL callbacks land on the main thread
        List<String> srcs = new ArrayList<>(bySrc.keySet());
        // A one-element array so the lambdas can set it. Whoever sets it first (completion, a
        // failure or the watchdog) calls done; later arrivals see it set and back off.
        boolean[] settled = {false};
        Runnable watchdog = () -> { if (!settled[0]) { settled[0] = true; done.fail(); } };
        // One 30-second budget covers all sessions together, not each one separately.
        main.postDelayed(watchdog, 30_000);
        step(tm, exec, main, srcs, 0, bySrc, out, target, settled, watchdog, done);
    }

    private static void step(TranslationManager tm, Executor exec, Handler main,
            List<String> srcs, int si, Map<String, List<Integer>> bySrc, String[] out,
            String target, boolean[] settled, Runnable watchdog, Done done) {
        // The watchdog has already reported failure; late progress is dropped.
        if (settled[0]) return;
        if (si >= srcs.size()) {
            settled[0] = true;
            main.removeCallbacks(watchdog);
            // srcs is never empty here, because translate returns early when bySrc is empty. The
            // first key is the first source language met in texts (LinkedHashMap keeps insertion
            // order).
            done.ok(out, srcs.isEmpty() ? target : srcs.get(0));
            return;
        }
        String src = srcs.get(si);
        List<Integer> idx = bySrc.get(src);
        try {
            tm.createOnDeviceTranslator(new TranslationContext.Builder(
                    new TranslationSpec(new ULocale(src), TranslationSpec.DATA_FORMAT_TEXT),
                    new TranslationSpec(new ULocale(target), TranslationSpec.DATA_FORMAT_TEXT)).build(),
                    exec, tr -> {
                        // A translator that arrives after the timeout is destroyed straight away
                        // so the session is not left open.
                        if (settled[0]) { if (tr != null) tr.destroy(); return; }
                        if (tr == null) { settled[0] = true; main.removeCallbacks(watchdog); done.fail(); return; }
                        List<TranslationRequestValue> vals = new ArrayList<>();
                        // Request values follow idx order, so the k-th response value belongs to
                        // out[idx.get(k)].
                        for (int i : idx) vals.add(TranslationRequestValue.forText(out[i]));
                        tr.translate(new TranslationRequest.Builder().setTranslationRequestValues(vals).build(),
                                new CancellationSignal(), exec, resp -> {
                                    try { // a malformed response fails the call instead of throwing
                                        SparseArray<TranslationResponseValue> rv =
                                                resp.getTranslationResponseValues();
                                        for (int k = 0; k < idx.size(); k++) {
                                            TranslationResponseValue v = rv.get(k);
                                            // A missing value or null text leaves that slot with
                                            // its original text.
                                            if (v != null && v.getText() != null) out[idx.get(k)] = v.getText().toString();
                                        }
                                    } catch (Throwable bad) {
                                        if (!settled[0]) { settled[0] = true; main.removeCallbacks(watchdog); done.fail(); }
                                        tr.destroy(); return;
                                    }
                                    tr.destroy();
                                    // Sessions run one at a time. The next language's translator
                                    // is created only after this one is destroyed.
                                    step(tm, exec, main, srcs, si + 1, bySrc, out, target, settled, watchdog, done);
                                });
                    });
        } catch (Throwable t) {
            // Covers a synchronous throw while building the context or creating the translator.
            if (!settled[0]) { settled[0] = true; main.removeCallbacks(watchdog); done.fail(); }
        }
    }

    private static boolean has(Set<TranslationCapability> caps, String src, String target) {
        if (caps == null) return false;
        for (TranslationCapability c : caps) {
            // Every state except STATE_NOT_AVAILABLE counts as usable.
            if (c.getState() == TranslationCapability.STATE_NOT_AVAILABLE) continue; // exists, can't run
            String s = c.getSourceSpec().getLocale().getLanguage();
            String t = c.getTargetSpec().getLocale().getLanguage();
            // Both sides compare base codes, matching the keys that detect() and base() produce.
            if (base(s).equals(src) && base(t).equals(target)) return true;
        }
        return false;
    }

    /** "zh-Hans-CN" → "zh" — capability lists match on the base code; null or empty gives "en". */
    static String base(String tag) {
        if (tag == null || tag.isEmpty()) return "en";
        int cut = tag.indexOf('-');
        if (cut < 0) cut = tag.indexOf('_');
        return (cut > 0 ? tag.substring(0, cut) : tag).toLowerCase(Locale.ROOT);
    }
}
