package app.veil.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arabic mode for the NATIVE surfaces of the app: labels in the app's own
 * screens (views, toasts) are swapped for their Arabic twins from
 * assets/veil-ar.json, whose keys are the English strings themselves.
 *
 * One call per view tree (see [watch]) covers the current layout and anything
 * added later: any TextView whose text or hint, or any view whose content
 * description, matches a table entry is swapped at layout time.
 *
 * {} keys interpolate: the value keeps its {} markers.
 */
final class L {
    private L() {}

    /**
     * Volatile so t on any thread sees a toggle made by init or set without taking the class lock.
     */
    private static volatile boolean arabic;
    private static final Map<String, String> AR = new HashMap<>();
    // Arabic twins for the send-to-WhatsApp flow's strings, added where the
    // bundled table lacks them.
    private static final String[][] SHARE_AR = {
        {"Send to", "\u0625\u0631\u0633\u0627\u0644 \u0625\u0644\u0649"},
        {"Loading your chats\u2026",
            "\u062c\u0627\u0631\u064d \u062a\u062d\u0645\u064a\u0644 \u0645\u062d\u0627\u062f\u062b\u0627\u062a\u0643\u2026"},
        {"Nothing to send", "\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u0627 \u064a\u064f\u0631\u0633\u0644"},
        {"That's too big to send through Veil (over 100 MB)",
            "\u0627\u0644\u062d\u062c\u0645 \u0643\u0628\u064a\u0631 \u062c\u062f\u064b\u0627 \u0644\u0644\u0625\u0631\u0633\u0627\u0644 \u0639\u0628\u0631 Veil (\u0623\u0643\u062b\u0631 \u0645\u0646 100 \u0645\u064a\u063a\u0627\u0628\u0627\u064a\u062a)"},
        {"WhatsApp sends up to 30 files at a time",
            "\u064a\u0631\u0633\u0644 \u0648\u0627\u062a\u0633\u0627\u0628 \u062d\u062a\u0649 30 \u0645\u0644\u0641\u064b\u0627 \u0641\u064a \u0627\u0644\u0645\u0631\u0629 \u0627\u0644\u0648\u0627\u062d\u062f\u0629"},
        {"Your text is copied", "\u062a\u0645 \u0646\u0633\u062e \u0627\u0644\u0646\u0635"},
        {"Adding your files\u2026",
            "\u062c\u0627\u0631\u064d \u0625\u0636\u0627\u0641\u0629 \u0645\u0644\u0641\u0627\u062a\u0643\u2026"},
        {"Paste your caption", "\u0627\u0644\u0635\u0642 \u0627\u0644\u062a\u0639\u0644\u064a\u0642"},
        {"Your files are in WhatsApp's preview, but Veil couldn't type the caption. It's copied: press and hold the caption box and choose Paste.",
            "\u0645\u0644\u0641\u0627\u062a\u0643 \u0641\u064a \u0645\u0639\u0627\u064a\u0646\u0629 \u0648\u0627\u062a\u0633\u0627\u0628\u060c \u0644\u0643\u0646 Veil \u0644\u0645 \u064a\u062a\u0645\u0643\u0646 \u0645\u0646 \u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u062a\u0639\u0644\u064a\u0642. \u062a\u0645 \u0646\u0633\u062e\u0647: \u0627\u0636\u063a\u0637 \u0645\u0637\u0648\u0644\u064b\u0627 \u0639\u0644\u0649 \u062e\u0627\u0646\u0629 \u0627\u0644\u062a\u0639\u0644\u064a\u0642 \u0648\u0627\u062e\u062a\u0631 \u00ab\u0644\u0635\u0642\u00bb."},
        {"Add the files yourself",
            "\u0623\u0636\u0641 \u0627\u0644\u0645\u0644\u0641\u0627\u062a \u0628\u0646\u0641\u0633\u0643"},
        {"The chat is open, but Veil couldn't add the files. Tap the attach button, choose Photos & videos or Document, and pick them.",
            "\u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0645\u0641\u062a\u0648\u062d\u0629\u060c \u0644\u0643\u0646 Veil \u0644\u0645 \u064a\u062a\u0645\u0643\u0646 \u0645\u0646 \u0625\u0636\u0627\u0641\u0629 \u0627\u0644\u0645\u0644\u0641\u0627\u062a. \u0627\u0636\u063a\u0637 \u0632\u0631 \u0627\u0644\u0625\u0631\u0641\u0627\u0642\u060c \u0648\u0627\u062e\u062a\u0631 \u00ab\u0627\u0644\u0635\u0648\u0631 \u0648\u0627\u0644\u0641\u064a\u062f\u064a\u0648\u0647\u0627\u062a\u00bb \u0623\u0648 \u00ab\u0645\u0633\u062a\u0646\u062f\u00bb\u060c \u062b\u0645 \u0627\u062e\u062a\u0631\u0647\u0627."},
        {"Veil couldn't open that chat by itself. Open it from the list, then tap the attach button and pick the files.",
            "\u0644\u0645 \u064a\u062a\u0645\u0643\u0646 Veil \u0645\u0646 \u0641\u062a\u062d \u062a\u0644\u0643 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0628\u0646\u0641\u0633\u0647. \u0627\u0641\u062a\u062d\u0647\u0627 \u0645\u0646 \u0627\u0644\u0642\u0627\u0626\u0645\u0629\u060c \u062b\u0645 \u0627\u0636\u063a\u0637 \u0632\u0631 \u0627\u0644\u0625\u0631\u0641\u0627\u0642 \u0648\u0627\u062e\u062a\u0631 \u0627\u0644\u0645\u0644\u0641\u0627\u062a."},
    };

    // Veil E2's own native strings, added where the bundled table lacks them.
    private static final String[][] E2_AR = {
        {"Show chat list",
         "\u0625\u0638\u0647\u0627\u0631 \u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a"},
        {"Blur chat list",
         "\u062a\u0645\u0648\u064a\u0647 \u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a"},
        {"Tap something blurred to see it, tap again to open it \u00b7 Tap the Veil button to hide or show the open chat \u00b7 Hold the button for these controls \u00b7 Drag it to move it",
         "\u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u0623\u064a \u0634\u064a\u0621 \u0645\u0645\u0648\u0651\u0647 \u0644\u0631\u0624\u064a\u062a\u0647\u060c \u0648\u0627\u0636\u063a\u0637 \u0645\u062c\u062f\u062f\u064b\u0627 \u0644\u0641\u062a\u062d\u0647 \u00b7 \u0627\u0636\u063a\u0637 \u0632\u0631 Veil \u0644\u0625\u062e\u0641\u0627\u0621 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0627\u0644\u0645\u0641\u062a\u0648\u062d\u0629 \u0623\u0648 \u0625\u0638\u0647\u0627\u0631\u0647\u0627 \u00b7 \u0627\u0636\u063a\u0637 \u0645\u0637\u0648\u0644\u064b\u0627 \u0639\u0644\u0649 \u0627\u0644\u0632\u0631 \u0644\u0647\u0630\u0647 \u0627\u0644\u0623\u062f\u0648\u0627\u062a \u00b7 \u0627\u0633\u062d\u0628\u0647 \u0644\u062a\u062d\u0631\u064a\u0643\u0647"},
        {"Saved to Downloads/Veil E2: {}", "\u062d\u064f\u0641\u0638 \u0641\u064a Downloads/Veil E2: {}"},
        {"Open your Files app: {}",
         "\u0627\u0641\u062a\u062d \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0645\u0644\u0641\u0627\u062a: {}"},
        {"Messages \u00b7 {}", "\u0627\u0644\u0631\u0633\u0627\u0626\u0644 \u00b7 {}"},
        {"Veil E2 is connected", "Veil E2 \u0645\u062a\u0635\u0644"},
        {"Open Veil E2 to read them",
         "\u0627\u0641\u062a\u062d Veil E2 \u0644\u0642\u0631\u0627\u0621\u062a\u0647\u0627"},
        {"Veil E2: tap to hide or show the open chat. Press and hold for Veil's controls.",
         "Veil E2: \u0627\u0636\u063a\u0637 \u0644\u0625\u062e\u0641\u0627\u0621 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0627\u0644\u0645\u0641\u062a\u0648\u062d\u0629 \u0623\u0648 \u0625\u0638\u0647\u0627\u0631\u0647\u0627. \u0627\u0636\u063a\u0637 \u0645\u0637\u0648\u0644\u064b\u0627 \u0644\u0623\u062f\u0648\u0627\u062a Veil."},
        {"Open chat hidden",
         "\u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0627\u0644\u0645\u0641\u062a\u0648\u062d\u0629 \u0645\u062e\u0641\u064a\u0629"},
        {"Chime", "\u0631\u0646\u064a\u0646"}, {"Pop", "\u0641\u0642\u0627\u0639\u0629"},
        {"Bell", "\u062c\u0631\u0633"}, {"Drop", "\u0642\u0637\u0631\u0629"}, {"Glass", "\u0632\u062c\u0627\u062c"},
        {"Pluck", "\u0648\u062a\u0631"}, {"Soft", "\u0647\u0627\u062f\u0626\u0629"},
        {"Bright", "\u0645\u0634\u0631\u0642\u0629"},
        {"Needed for notifications when Veil is closed. Shows a quiet \"Veil E2 is connected\" notification.",
         "\u0645\u0637\u0644\u0648\u0628 \u0644\u062a\u0635\u0644\u0643 \u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0648 Veil \u0645\u063a\u0644\u0642. \u064a\u0639\u0631\u0636 \u0625\u0634\u0639\u0627\u0631\u064b\u0627 \u0647\u0627\u062f\u0626\u064b\u0627 \u00abVeil E2 \u0645\u062a\u0635\u0644\u00bb."},
        {"(Android may deliver the reminder a few minutes late \u2014 turn on On-time reminders in Veil E2 Settings \u203a Background.)",
         "(\u0642\u062f \u064a\u062a\u0623\u062e\u0631 \u0623\u0646\u062f\u0631\u0648\u064a\u062f \u0641\u064a \u0625\u064a\u0635\u0627\u0644 \u0627\u0644\u062a\u0630\u0643\u064a\u0631 \u0628\u0636\u0639 \u062f\u0642\u0627\u0626\u0642 \u2014 \u0641\u0639\u0651\u0644 \u00ab\u0627\u0644\u062a\u0630\u0643\u064a\u0631\u0627\u062a \u0641\u064a \u0645\u0648\u0639\u062f\u0647\u0627\u00bb \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a Veil E2 \u203a \u0627\u0644\u0639\u0645\u0644 \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629.)"},
        {"On the chat list the button makes way for the eye in WhatsApp's left bar, which hides the list. Off: Veil's own eye is added to that bar too (tap: blur or show everything, hold: controls). In open chats, statuses and photos the button always shows.",
         "\u0641\u064a \u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a \u064a\u062e\u062a\u0641\u064a \u0627\u0644\u0632\u0631 \u0644\u062a\u062d\u0644\u0651 \u0645\u062d\u0644\u0647 \u0627\u0644\u0639\u064a\u0646 \u0641\u064a \u0634\u0631\u064a\u0637 \u0648\u0627\u062a\u0633\u0627\u0628 \u0627\u0644\u062c\u0627\u0646\u0628\u064a\u060c \u0648\u0647\u064a \u062a\u062e\u0641\u064a \u0627\u0644\u0642\u0627\u0626\u0645\u0629. \u0639\u0646\u062f \u0627\u0644\u0625\u064a\u0642\u0627\u0641: \u062a\u064f\u0636\u0627\u0641 \u0639\u064a\u0646 Veil \u0623\u064a\u0636\u064b\u0627 \u0625\u0644\u0649 \u0630\u0644\u0643 \u0627\u0644\u0634\u0631\u064a\u0637 (\u0627\u0644\u0636\u063a\u0637: \u062a\u0645\u0648\u064a\u0647 \u0627\u0644\u0643\u0644 \u0623\u0648 \u0625\u0638\u0647\u0627\u0631\u0647\u060c \u0627\u0644\u0636\u063a\u0637 \u0627\u0644\u0645\u0637\u0648\u0651\u0644: \u0627\u0644\u0623\u062f\u0648\u0627\u062a). \u0648\u0641\u064a \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a \u0627\u0644\u0645\u0641\u062a\u0648\u062d\u0629 \u0648\u0627\u0644\u062d\u0627\u0644\u0627\u062a \u0648\u0627\u0644\u0635\u0648\u0631 \u064a\u0638\u0647\u0631 \u0627\u0644\u0632\u0631 \u062f\u0627\u0626\u0645\u064b\u0627."},
        {"Welcome to Veil E2", "\u0645\u0631\u062d\u0628\u064b\u0627 \u0628\u0643 \u0641\u064a Veil E2"},
        {"Veil E2 Settings", "\u0625\u0639\u062f\u0627\u062f\u0627\u062a Veil E2"},
        {"Veil E2 for Android", "Veil E2 \u0644\u0623\u0646\u062f\u0631\u0648\u064a\u062f"},
        {"Licence\u2026", "\u0627\u0644\u062a\u0631\u062e\u064a\u0635\u2026"},
        {"Veil runs WhatsApp Web as a linked device of your phone's WhatsApp \u2014 your account and chats stay the same.\n\nTo link it on this same phone:\n1. On the WhatsApp page below, tap \"Log in with phone number\" and enter your number.\n2. Open WhatsApp \u203a Settings \u203a Linked devices \u203a Link a device.\n3. Tap \"Link with phone number instead\" and type the code Veil shows.\n\nOr scan the QR code with another phone.\n\nTap anything blurred to see it (tap a chat again to open it). The Veil button: tap it to hide or show the open chat; the eye in WhatsApp's left bar hides the chat list. Press and hold the button for Veil's controls (show everything, hidden chats, quick replies, scheduling, Do Not Disturb, more WhatsApp numbers). Drag it to move it.",
         "\u064a\u0634\u063a\u0651\u0644 Veil \u0648\u0627\u062a\u0633\u0627\u0628 \u0648\u064a\u0628 \u0643\u062c\u0647\u0627\u0632 \u0645\u0631\u062a\u0628\u0637 \u0628\u0648\u0627\u062a\u0633\u0627\u0628 \u0647\u0627\u062a\u0641\u0643 \u2014 \u062d\u0633\u0627\u0628\u0643 \u0648\u0645\u062d\u0627\u062f\u062b\u0627\u062a\u0643 \u062a\u0628\u0642\u0649 \u0643\u0645\u0627 \u0647\u064a.\n\n\u0644\u0631\u0628\u0637\u0647 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u0647\u0627\u062a\u0641 \u0646\u0641\u0633\u0647:\n1. \u0641\u064a \u0635\u0641\u062d\u0629 \u0648\u0627\u062a\u0633\u0627\u0628 \u0623\u062f\u0646\u0627\u0647\u060c \u0627\u0636\u063a\u0637 \u00ab\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0628\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0631\u0642\u0645 \u0627\u0644\u0647\u0627\u062a\u0641\u00bb \u0648\u0623\u062f\u062e\u0644 \u0631\u0642\u0645\u0643.\n2. \u0627\u0641\u062a\u062d \u0648\u0627\u062a\u0633\u0627\u0628 \u203a \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u203a \u0627\u0644\u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u0645\u0631\u062a\u0628\u0637\u0629 \u203a \u0631\u0628\u0637 \u062c\u0647\u0627\u0632.\n3. \u0627\u0636\u063a\u0637 \u00ab\u0627\u0644\u0631\u0628\u0637 \u0628\u0631\u0642\u0645 \u0627\u0644\u0647\u0627\u062a\u0641 \u0628\u062f\u0644\u064b\u0627 \u0645\u0646 \u0630\u0644\u0643\u00bb \u0648\u0627\u0643\u062a\u0628 \u0627\u0644\u0631\u0645\u0632 \u0627\u0644\u0630\u064a \u064a\u0638\u0647\u0631 \u0641\u064a Veil.\n\n\u0623\u0648 \u0627\u0645\u0633\u062d \u0631\u0645\u0632 QR \u0628\u0647\u0627\u062a\u0641 \u0622\u062e\u0631.\n\n\u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u0623\u064a \u0634\u064a\u0621 \u0645\u0645\u0648\u0651\u0647 \u0644\u0631\u0624\u064a\u062a\u0647 (\u0648\u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0645\u062c\u062f\u062f\u064b\u0627 \u0644\u0641\u062a\u062d\u0647\u0627). \u0632\u0631 Veil: \u0627\u0636\u063a\u0637\u0647 \u0644\u0625\u062e\u0641\u0627\u0621 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0627\u0644\u0645\u0641\u062a\u0648\u062d\u0629 \u0623\u0648 \u0625\u0638\u0647\u0627\u0631\u0647\u0627\u061b \u0648\u0627\u0644\u0639\u064a\u0646 \u0641\u064a \u0627\u0644\u0634\u0631\u064a\u0637 \u0627\u0644\u0623\u064a\u0633\u0631 \u0644\u0648\u0627\u062a\u0633\u0627\u0628 \u062a\u062e\u0641\u064a \u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a. \u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u0627\u0644\u0632\u0631 \u0645\u0637\u0648\u0644\u064b\u0627 \u0644\u0623\u062f\u0648\u0627\u062a Veil (\u0625\u0638\u0647\u0627\u0631 \u0643\u0644 \u0634\u064a\u0621\u060c \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a \u0627\u0644\u0645\u062e\u0641\u064a\u0629\u060c \u0627\u0644\u0631\u062f\u0648\u062f \u0627\u0644\u0633\u0631\u064a\u0639\u0629\u060c \u0627\u0644\u062c\u062f\u0648\u0644\u0629\u060c \u0639\u062f\u0645 \u0627\u0644\u0625\u0632\u0639\u0627\u062c\u060c \u0623\u0631\u0642\u0627\u0645 \u0648\u0627\u062a\u0633\u0627\u0628 \u0625\u0636\u0627\u0641\u064a\u0629). \u0627\u0633\u062d\u0628\u0647 \u0644\u062a\u062d\u0631\u064a\u0643\u0647."},
    };
    // Memo of resolved lookups, keyed by the English string; NONE marks a
    // string that has no Arabic twin.
    private static final Map<String, String> CACHE = new HashMap<>();
    private static boolean loaded;

    // Keys containing {} compiled to patterns, with their Arabic values at the
    // same index in TEMPLATE_AR.
    private static final List<Pattern> TEMPLATE = new ArrayList<>();
    private static final List<String> TEMPLATE_AR = new ArrayList<>();

    // Montserrat Arabic at weights 400, 500, 600 and 700; empty when the
    // fonts could not be loaded.
    private static Typeface[] brand;

    /** Re-read the toggle and load the table. Safe to call on every launch. */
    static synchronized void init(Context context) {
        arabic = "ar".equals(Prefs.get(context).language());
        fonts(context);
        webLocale();
        // loaded is set before the read, so a missing or unreadable asset is not retried on later
        // calls. The toggle, fonts and locales above are still refreshed on every call.
        if (loaded) return;
        loaded = true;
        try (InputStream in = context.getApplicationContext().getAssets().open("veil-ar.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            load(out.toString("UTF-8"));
        } catch (Exception e) {
            // No table, no translation: English is a complete fallback.
        }
        // Built-in twins for strings the bundled table lacks; entries already
        // in the table win.
        e2Extras();
        // Runs after the E2 extras, so a key in both lists keeps its E2 value.
        addMissing(SHARE_AR);
    }

    /** Add entries the bundled table lacks, never replacing existing ones. */
    private static void addMissing(String[][] pairs) {
        try {
            JSONObject add = new JSONObject();
            // The new pairs go through load, so added {} keys get templates as well as exact
            // entries.
            for (String[] pair : pairs) if (!AR.containsKey(pair[0])) add.put(pair[0], pair[1]);
            // When nothing is new, no document is parsed.
            if (add.length() > 0) load(add.toString());
        } catch (Exception e) {
        }
    }

    /** Add E2 strings the bundled table lacks, never replacing existing ones. */
    private static void e2Extras() {
        try {
            JSONObject add = new JSONObject();
            for (String[] pair : E2_AR) if (!AR.containsKey(pair[0])) add.put(pair[0], pair[1]);
            if (add.length() > 0) load(add.toString());
        } catch (Exception e) {
        }
    }

    /** Merge a strings document (same format as veil-ar.json); keys starting
     *  with "//" are comments. */
    static void load(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = o.optString(key, null);
            // Keys starting with "//" are notes in the file and never enter the table.
            if (value == null || key.startsWith("//")) continue;
            AR.put(key, value);
            // Only keys with at least 12 characters of fixed text get a
            // template, so a short one can't match almost anything.
            if (key.contains("{}") && key.replace("{}", "").trim().length() >= 12) {
                // Anchored at both ends, so the whole string must fit the key, not just part of
                // it.
                StringBuilder pattern = new StringBuilder("^");
                // The -1 keeps trailing empty pieces. "Open your Files app: {}" splits into "Open
                // your Files app: " and "", so a capture group is still emitted for the final {}.
                String[] parts = key.split("\\{\\}", -1);
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) pattern.append("(.+?)");     // {} matches a NON-EMPTY run
                    pattern.append(Pattern.quote(parts[i]));
                }
                pattern.append("$");
                // DOTALL lets a {} capture run across line breaks.
                TEMPLATE.add(Pattern.compile(pattern.toString(), Pattern.DOTALL));
                // The value keeps its {} markers; template fills them in order from the capture
                // groups.
                TEMPLATE_AR.add(value);
            }
        }
    }

    static boolean ar() { return arabic; }

    /** Flip the language and persist it. */
    static void set(Context context, boolean on) {
        // Only the mode and the locales change. The memo holds Arabic lookups whatever the mode,
        // so it stays valid across a flip. Watched views pick up the change on their next layout
        // pass.
        arabic = on;
        Prefs.get(context).language(on ? "ar" : "en");
        webLocale();
    }

    /**
     * Keep the default locales in step with the language toggle: Arabic
     * (ar-AE, then US English) in Arabic mode, otherwise the system list when
     * it starts with English, else US English. The FORMAT locale in Arabic
     * mode keeps Latin digits ("nu-latn").
     */
    static void webLocale() {
        LocaleList ms = Resources.getSystem().getConfiguration().getLocales();
        if (arabic) {
            ms = new LocaleList(Locale.forLanguageTag("ar-AE"), Locale.US);
        } else if (ms.isEmpty() || !"en".equals(ms.get(0).getLanguage())) {
            ms = new LocaleList(Locale.US);
        }
        // The default is set only when it differs.
        if (!ms.equals(LocaleList.getDefault())) LocaleList.setDefault(ms);
        // English mode formats with the first locale of the list chosen above.
        Locale fmt = arabic ? Locale.forLanguageTag("ar-AE-u-nu-latn") : ms.get(0);
        if (!fmt.equals(Locale.getDefault(Locale.Category.FORMAT))) {
            Locale.setDefault(Locale.Category.FORMAT, fmt);
        }
    }

    /** What an English string reads as right now: the Arabic twin when the
     *  mode is on and we hold one, otherwise the English unchanged. */
    static String t(String s) {
        // A null string, or one with no twin, comes back unchanged.
        if (arabic && s != null) { String ar = find(s); if (ar != null) s = ar; }
        return s;
    }

    /** Translate a {} template, then fill each {} with the next argument
     *  (empty once the arguments run out). */
    static String f(String pattern, Object... args) {
        // In Arabic mode, f("Saved to Downloads/Veil E2: {}", "a.jpg") gives the twin with "a.jpg"
        // in place of {}. In English the key itself is filled. Extra arguments are ignored.
        String out = t(pattern);
        StringBuilder sb = new StringBuilder();
        int i = 0, a = 0;
        while (true) {
            int p = out.indexOf("{}", i);
            if (p < 0) { sb.append(out.substring(i)); break; }
            // String.valueOf turns a null argument into "null".
            sb.append(out, i, p).append(a < args.length ? String.valueOf(args[a++]) : "");
            i = p + 2;
        }
        return sb.toString();
    }

    static Toast toast(Context c, CharSequence text, int duration) {
        // A null text is passed on as null, untranslated.
        return Toast.makeText(c, text == null ? null : t(text.toString()), duration);
    }

    /**
     * Arabic-style counting: the singular for 1, the dual for 2, the count
     * with the plural for 3-10 (by the last two digits), and the count with
     * the singular-after-numbers form otherwise.
     */
    static String count(int n, String one, String two, String few, String other) {
        // count(1) gives one and count(2) gives two. count(5) gives "5 few", and count(103) gives
        // "103 few" because 103 % 100 = 3. count(11), count(111) and count(0) give the other form.
        if (n == 1) return one;
        if (n == 2) return two;
        int mod = n % 100;
        if (mod >= 3 && mod <= 10) return n + " " + few;
        return n + " " + other;
    }

    /**
     * Stored for misses and compared by reference in find, which never returns it to a caller.
     */
    private static final String NONE = "\0";

    private static String find(String s) {
        // Before the table loads, misses are not memoized, so strings looked up early still
        // translate once it is in.
        if (!loaded) return null;
        String hit;
        // lookup runs outside the lock, so two threads may resolve the same string at once; both
        // store the same result.
        synchronized (CACHE) { hit = CACHE.get(s); }
        if (hit != null) return hit == NONE ? null : hit;
        String ar = lookup(s);
        synchronized (CACHE) {
            // Past 4000 entries the whole memo is dropped, not trimmed entry by entry.
            if (CACHE.size() > 4000) CACHE.clear();   // keep the memo bounded
            CACHE.put(s, ar == null ? NONE : ar);
        }
        return ar;
    }

    /** The actual resolution, uncached: exact twin, its trimmed form (keeping
     *  the surrounding whitespace), or a {}-template. */
    private static String lookup(String s) {
        // An exact match is tried first, so a key that carries its own whitespace wins over the
        // trimmed form.
        String hit = AR.get(s);
        if (hit != null) return hit;
        String t = s.trim();
        // Empty or whitespace-only strings never translate.
        if (t.isEmpty()) return null;
        if (t.length() != s.length()) {
            String tr = AR.get(t);
            if (tr == null) tr = template(t);
            if (tr == null) return null;
            // Because t is s trimmed, its first occurrence starts right after the leading
            // whitespace. "  Send to\n" becomes "  " + twin + "\n".
            int at = s.indexOf(t);
            return s.substring(0, at) + tr + s.substring(at + t.length());
        }
        return template(s);
    }

    /** The first matching template's Arabic value, with each {} filled by the
     *  matched text, itself translated where a twin exists. */
    private static String template(String s) {
        // Templates are tried in load order, and the first match wins.
        for (int i = 0; i < TEMPLATE.size(); i++) {
            Matcher m = TEMPLATE.get(i).matcher(s);
            if (!m.matches()) continue;
            String tpl = TEMPLATE_AR.get(i);
            StringBuilder out = new StringBuilder();
            int from = 0, g = 1;
            while (true) {
                int at = tpl.indexOf("{}", from);
                if (at < 0) { out.append(tpl.substring(from)); break; }
                // A value with more {} than the key has captures fills the extra ones with "".
                String value = g <= m.groupCount() ? m.group(g++) : "";
                // Captured text is translated on its own, so a known string inside a template
                // shows as its twin. A capture that still holds {} is used as it stands. Each
                // capture is shorter than s because the key has at least 12 fixed characters, so
                // the recursion ends.
                String tr = value.contains("{}") ? null : find(value);
                out.append(tpl, from, at).append(tr != null ? tr : value);
                from = at + 2;
            }
            return out.toString();
        }
        return null;
    }

    /** Layout direction follows the language: RTL in Arabic, LTR otherwise. */
    static void dir(View v) {
        if (v == null) return;
        int target = arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        // Only when it changes.
        if (v.getLayoutDirection() != target) v.setLayoutDirection(target);
    }

    /** Localise [v] now and again on every later layout pass of its tree. */
    static void watch(View v) {
        if (v == null) return;
        apply(v);
        // The tag stops repeated calls from adding a second listener; apply still runs on every
        // call.
        if (v.getTag(R.id.veil_l10n_watch) != null) return;
        v.setTag(R.id.veil_l10n_watch, Boolean.TRUE);
        // The listener stays for the life of the tree and holds v.
        v.getViewTreeObserver().addOnGlobalLayoutListener(() -> apply(v));
    }

    /**
     * Swap one view's text, hint and content description, and recurse into
     * ViewGroups. The view's R.id.veil_l10n tag keeps, per field, the English
     * source and the text we showed, so a later pass that finds our own text
     * still knows the English it came from. Views tagged R.id.veil_l10n_skip
     * are left alone.
     */
    static void apply(View v) {
        // The skip tag must be exactly Boolean.TRUE. A skipped view's children are not visited
        // either.
        if (v == null || Boolean.TRUE.equals(v.getTag(R.id.veil_l10n_skip))) return;
        // Slots are text source, text shown, hint source, hint shown, description source and
        // description shown. The tag is null until something is recorded.
        String[] tags = (String[]) v.getTag(R.id.veil_l10n);
        String[] next = tags;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // The brand face is applied in both languages whenever the fonts loaded.
            brandFont(tv);
            // An EditText's text is the user's own input: only its hint is swapped.
            String[] t = pick(tv instanceof EditText ? null : tv.getText(), tags, 0);
            if (t != null) {
                // Setting only on change stops each layout pass from setting the same text again
                // and asking for another layout.
                if (!t[1].equals(t[2])) tv.setText(t[1]);
                next = keep(next, tags, 0, t);
            }
            t = pick(tv.getHint(), tags, 2);
            if (t != null) {
                if (!t[1].equals(t[2])) tv.setHint(t[1]);
                next = keep(next, tags, 2, t);
            }
        }
        String[] c = pick(v.getContentDescription(), tags, 4);
        if (c != null) {
            if (!c[1].equals(c[2])) v.setContentDescription(c[1]);
            next = keep(next, tags, 4, c);
        }
        // keep hands back a new array on its first write, so a different reference means something
        // was recorded.
        if (next != tags) v.setTag(R.id.veil_l10n, next);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // Children are walked on every pass, so views added after watch are covered.
            for (int i = 0; i < vg.getChildCount(); i++) apply(vg.getChildAt(i));
        }
    }

    /** Load the brand faces once; an empty array marks a failed load. */
    static void fonts(Context context) {
        // Runs once per process. A failed load leaves an empty array and is not retried.
        if (brand != null) return;
        try {
            Typeface[] faces = new Typeface[4];
            Resources res = context.getResources();
            faces[0] = res.getFont(R.font.montserrat_arabic_400);
            faces[1] = res.getFont(R.font.montserrat_arabic_500);
            faces[2] = res.getFont(R.font.montserrat_arabic_600);
            faces[3] = res.getFont(R.font.montserrat_arabic_700);
            brand = faces;
        } catch (Exception e) {
            brand = new Typeface[0];
        }
    }

    /** The brand face nearest to [weight], or null when the fonts are missing. */
    static Typeface brand(int weight) {
        Typeface[] faces = brand;
        if (faces == null || faces.length < 4) return null;
        // Weight 300 or 450 gives the 400 face, 500 gives 500, 600 gives 600, and 700 or 900 gives
        // 700.
        return faces[weight <= 450 ? 0 : weight <= 550 ? 1 : weight <= 650 ? 2 : 3];
    }

    /** Swap the brand face in for the view's current typeface, at its weight. */
    private static void brandFont(TextView tv) {
        if (brand == null || brand.length < 4) return;
        Typeface cur = tv.getTypeface();
        // A view already drawing with a brand face is left alone, so its weight is not worked out
        // again.
        for (Typeface b : brand) if (b == cur) return;   // ours already
        // A bold style below semibold is drawn with the 700 face.
        int w = cur == null ? 400 : cur.getWeight();
        // A bold face at weight 400 gets the 700 face; a bold face at 600 stays at 600.
        if (cur != null && cur.isBold() && w < 600) w = 700;
        tv.setTypeface(brand(w));
    }

    /** {English source, text to show, current text} for one field, or null
     *  when the field is empty. When the current text is what we showed last
     *  time, the stored English is the source. */
    private static String[] pick(CharSequence text, String[] tags, int i) {
        if (text == null || text.length() == 0) return null;
        String current = text.toString();
        // If the field still shows what we set last time, the stored English is the source. Any
        // other text was set by the app since, and it becomes the new source. After Arabic is
        // switched off, a label still showing its twin resolves back to its English key.
        String source = tags != null && tags[i] != null && current.equals(tags[i + 1])
                ? tags[i] : current;
        // In English mode the source is shown, which brings the English back once Arabic is turned
        // off.
        return new String[]{source, arabic ? t(source) : source, current};
    }

    /** Record a field's source and shown text at [i], copying the view's
     *  original tag array before the first write. */
    private static String[] keep(String[] tags, String[] original, int i, String[] picked) {
        // A field that is untranslated and has never been recorded leaves the tag alone, so plain
        // English views get no tag array.
        if (picked[0].equals(picked[1]) && (tags == null || tags[i] == null)) return tags;
        if (tags == original) {
            // A copy is written instead of the view's own array, so apply can spot a change by
            // reference. A new array has six slots, two per field.
            tags = original != null ? original.clone() : new String[6];
        }
        tags[i] = picked[0];
        tags[i + 1] = picked[1];
        return tags;
    }
}
