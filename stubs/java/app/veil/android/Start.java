/*
 * The start: opens Veil under Robolectric as a user would (VeilApp from the manifest, then
 * MainActivity through Robolectric's activity controller), with WhatsApp Web's page played by
 * PageStandIn, MediaStore by MediaStandIn, the licence server by LicenceServer. It prints the cover once the page is ready ("none"
 * when none is up) and what else showed, writes target/start.png, then runs the user input in
 * -Dveil.script=FILE, one command a line ('#' starts a comment), printing what changed after each:
 *   post <json> | answer <text> <json> (the newest pending script containing text) | tap|hold
 *   <text> (the top window's view showing text, or described starting with it) | drag <dx> <dy>
 *   <text> | pinch <x> <y> (two fingers there, in window pixels, moving apart) | back | home |
 *   open (come back, or start again) | close (swiped from the recent apps) | wait <ms> | intent
 *   <action> [k=v...] (URL-decoded; type=MIME, stream=URI, true/false) | download <url> [mime]
 *   (the page's download link) | settings [section] | offline
 *   on|off (leading lines: the app opened offline; later ones tell the app's network callback) |
 *   type <text> (into the top window's first empty field, else its first) | slide <label> <value>
 *   (a finger on the slider in the row with that label) | screenlock on|off (the device has a
 *   secure lock screen) | auth ok|fail|cancel (answers the pending system authentication) |
 *   notification <text> (taps the shown notification whose title or text holds text, or its
 *   action titled text) | grant | deny (answer the pending permission prompt) | result <uri>... |
 *   result cancel (the other app's screen on top returns that to the screen that started it) |
 *   choose [accept] [multiple] (the page's file input opens the chooser) | media camera|microphone
 *   (the page asks for it) | shot <name> | print (cover, texts, our views, toast, notification,
 *   keyboard, clipboard, downloads)
 * The app's clock (System.currentTimeMillis) starts at the real time and moves with wait, which fires
 * the alarms that fall due on the way. Other apps' screens (prompts, pickers, choosers, viewers) pause
 * and stop the screen below; back closes them. Each evaluated script and page load is printed whole.
 * Not named *Test, so the normal test run skips it: mvn -q test -Pstart [-Dveil.script=FILE]
 */
package app.veil.android;

import android.app.*;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.hardware.biometrics.BiometricPrompt;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Instrumenting the app's classes gives them Robolectric's clock for System.currentTimeMillis.
@Config(qualifiers = "w360dp-h760dp-xhdpi", instrumentedPackages = "app.veil.android")
public final class Start {
    /** What Activity.requestPermissions starts, and the extra naming what it asks for. */
    private static final String PROMPT = "android.content.pm.action.REQUEST_PERMISSIONS",
            PROMPT_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Our activities, the one on screen last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    // What was printed before, so each step prints only what changed.
    private String cover;
    private View window;
    private int toasts, scripts, loads;
    private boolean away; // the app is in the background
    private Intent prompt; // the system's permission prompt over our screen
    private final List<Intent> others = new ArrayList<>(); // other apps' screens over ours, top last
    private BiometricPrompt auth;
    private Map<String, Notification> notes = new HashMap<>();

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // The licence server is played by LicenceServer on this machine; it always refuses.
        System.setProperty("veil.licence.base", LicenceServer.start().base());
        // Robolectric's clock (uptime, and the app's System.currentTimeMillis) starts at the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        String file = System.getProperty("veil.script", "");
        List<String> lines = new ArrayList<>(file.isEmpty() ? List.of() : Files.readAllLines(Paths.get(file)).stream()
                .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList());
        // Leading "offline" lines come before the launch: the app opened without a network.
        while (!lines.isEmpty() && lines.get(0).startsWith("offline")) run(lines.remove(0));
        launch();
        // WebHost's watchdog checks the page 4 s after it is built; a broken host never gets ready.
        for (int i = 0; i < 20 && main().web().healthy() && !main().web().isReady(); i++) idle(500);
        idle(2000); // the first-run prompts come 0.9 s and 1.5 s after the start
        changes();
        shot("start");
        for (String line : lines) {
            System.out.println("> " + line);
            run(line);
            for (int i = 0; i < 5; i++) { Thread.sleep(20); idle(60); } // background work, short animations
            changes();
        }
    }

    /** Opens Veil from the launcher. */
    private void launch() {
        screens.add(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup());
        away = false;
    }

    private void run(String line) throws Exception {
        if (screens.isEmpty() && !line.startsWith("open") && !line.startsWith("offline") && !line.startsWith("wait")) {
            say("the app is closed");
            return;
        }
        String[] w = line.split("\\s+", 2), a = (w.length > 1 ? w[1] : "").split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : "", target = w[0].equals("drag") && a.length == 3 ? a[2] : arg;
        View v = w[0].matches("tap|hold|drag") ? find(target) : null;
        switch (w[0]) {
            case "post": PageStandIn.post(arg); break;
            case "answer": if (!PageStandIn.answer(a[0], arg.substring(a[0].length()).trim())) say("no pending script contains " + a[0]); break;
            case "tap": case "hold": case "drag":
                if (v == null) say("no view shows " + target);
                else if (w[0].equals("tap") && v.getParent() instanceof AdapterView) {
                    // A list item (a dialog's choices) is clicked through its list, as a finger would.
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int at = list.getPositionForView(v);
                    list.performItemClick(v, at, list.getItemIdAtPosition(at));
                }
                else if (w[0].equals("tap")) v.performClick();
                else if (w[0].equals("hold")) touch(v, 0, 0, 700);
                else touch(v, Float.parseFloat(a[0]), Float.parseFloat(a[1]), 0);
                break;
            case "pinch": pinch(Float.parseFloat(a[0]), Float.parseFloat(a[1])); break;
            case "back": // closes the prompt or other app's screen on top (nothing chosen), else a key press
                if (prompt != null) answer(false);
                else if (!others.isEmpty()) result(Activity.RESULT_CANCELED, null);
                else for (int act : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) top().dispatchKeyEvent(new KeyEvent(act, KeyEvent.KEYCODE_BACK)); break;
            case "home": if (resumed()) screen().userLeaving(); leave(true); away = true; break;
            case "open": // from the launcher: Veil's task comes back as it was left, or starts again once closed
                if (screens.isEmpty()) launch();
                else if (prompt != null && stopped()) screen().restart();
                else if (prompt == null && others.isEmpty()) comeBack();
                away = false;
                break;
            case "close": // swiped away from the recent apps: its screens end, the process stays
                leave(true);
                while (!screens.isEmpty()) screens.remove(screens.size() - 1).destroy();
                say("the app closed");
                break;
            case "wait": pass(Long.parseLong(arg)); break;
            case "intent": deliver(intent(arg.split("\\s+"))); break;
            case "download": shadowOf(PageStandIn.web()).getDownloadListener().onDownloadStart(a[0], "Mozilla/5.0", "", a.length > 1 ? a[1] : "", 0); break;
            case "settings": main().openSettings(arg.isEmpty() ? null : arg); break;
            case "offline": // the system tells the app's network callbacks, off the main thread as it does
                PageStandIn.offline(!arg.equals("off"));
                ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
                    Thread t = new Thread(() -> { if (arg.equals("off")) c.onAvailable(ShadowNetwork.newInstance(1)); else c.onLost(ShadowNetwork.newInstance(1)); });
                    t.start();
                    t.join();
                }
                break;
            case "slide": slide(arg.substring(0, arg.lastIndexOf(' ')), Integer.parseInt(arg.substring(arg.lastIndexOf(' ') + 1))); break;
            case "screenlock": shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(arg.equals("on")); break;
            case "auth":
                if (ShadowBiometricPrompt.getCurrentPrompt() == null) say("no authentication is pending");
                else if (arg.equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else if (arg.equals("fail")) ShadowBiometricPrompt.failCurrentSessionOnce(); // not recognised; the prompt stays
                else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
                break;
            case "notification": tapNotification(arg); break;
            case "grant": case "deny": if (prompt == null) say("no permission prompt is up"); else answer(w[0].equals("grant")); break;
            case "result":
                if (others.isEmpty()) { say("no other app's screen is up"); break; }
                if (arg.equals("cancel")) { result(Activity.RESULT_CANCELED, null); break; }
                Intent data = new Intent().setData(Uri.parse(a[0]));
                // The tone picker answers with its own extra.
                if (RingtoneManager.ACTION_RINGTONE_PICKER.equals(others.get(others.size() - 1).getAction()))
                    data.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(a[0]));
                if (arg.split("\\s+").length > 1) {
                    ClipData clip = null;
                    for (String u : arg.split("\\s+")) {
                        if (clip == null) clip = ClipData.newRawUri("", Uri.parse(u));
                        else clip.addItem(new ClipData.Item(Uri.parse(u)));
                    }
                    data.setClipData(clip);
                }
                result(Activity.RESULT_OK, data);
                break;
            case "choose": choose(arg); break;
            case "media": media(arg.equals("camera") ? PermissionRequest.RESOURCE_VIDEO_CAPTURE : PermissionRequest.RESOURCE_AUDIO_CAPTURE); break;
            case "type": // into the top window's first empty field, else its first field
                List<EditText> fields = new ArrayList<>();
                for (View f : tree(top(), new ArrayList<>())) if (f.isShown() && f instanceof EditText) fields.add((EditText) f);
                EditText into = fields.stream().filter(f -> f.length() == 0).findFirst().orElse(fields.isEmpty() ? null : fields.get(0));
                if (into == null) say("no field to type in"); else into.setText(arg);
                break;
            case "shot": shot(arg); break;
            case "print": print(); break;
            default: say("unknown command");
        }
    }

    private Intent intent(String[] a) {
        Intent i = new Intent(a[0]).setClass(app, MainActivity.class);
        ArrayList<Uri> streams = new ArrayList<>();
        for (String kv : Arrays.copyOfRange(a, 1, a.length)) {
            String k = kv.substring(0, kv.indexOf('=')), v = Uri.decode(kv.substring(kv.indexOf('=') + 1));
            if (k.equals("type")) i.setType(v);
            else if (k.equals("stream")) streams.add(Uri.parse(v));
            else if (v.equals("true") || v.equals("false")) i.putExtra(k, Boolean.parseBoolean(v));
            else i.putExtra(k, v);
        }
        if (streams.size() == 1 && !Intent.ACTION_SEND_MULTIPLE.equals(a[0])) i.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        else if (!streams.isEmpty()) i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        return i;
    }

    /** Does what the system would after a command: runs our started activities and services,
     *  ends finished screens, sends a task moved back to the background. */
    private void follow() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            say("started " + i.toUri(0));
            Class<?> type = ours(i.getComponent());
            if (type == MainActivity.class && screens.size() > 1) {
                // MainActivity is singleTask: the screens above it close and it gets the intent.
                leave(true);
                while (screens.size() > 1) screens.remove(screens.size() - 1).destroy();
                away = true;
            }
            if (type == MainActivity.class) deliver(i);
            else if (type != null) {
                ActivityController<? extends Activity> below = screen();
                leave(false);
                screens.add(Robolectric.buildActivity(type.asSubclass(Activity.class), i).setup());
                below.stop();
            }
            else if (PROMPT.equals(i.getAction())) { // the permission prompt, a dialog over our screen
                say("asks for " + Arrays.toString(i.getStringArrayExtra(PROMPT_NAMES)));
                leave(false);
                prompt = i;
            }
            else { leave(true); others.add(i); } // another app's screen covers ours
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            say("service " + i.toUri(0));
            Class<?> type = ours(i.getComponent());
            Intent start = i;
            if (type != null) services.computeIfAbsent(type, t -> Robolectric.buildService(
                    type.asSubclass(Service.class), start).create()).startCommand(0, 1);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            say("service stopped " + i.toUri(0));
            ServiceController<? extends Service> stopped = services.remove(ours(i.getComponent()));
            if (stopped != null) stopped.destroy();
        }
        while (!screens.isEmpty() && screen().get().isFinishing()) {
            leave(true);
            screens.remove(screens.size() - 1).destroy();
            if (!screens.isEmpty() && !away) comeBack();
        }
        if (!screens.isEmpty() && shadowOf(screen().get()).isTaskMovedToBack()) {
            say("the app went to the background");
            ReflectionHelpers.setField(shadowOf(screen().get()), "isTaskMovedToBack", false);
            leave(true);
            away = true;
        }
    }

    private boolean resumed() { return ReflectionHelpers.getField(screen().get(), "mResumed"); }
    private boolean stopped() { return ReflectionHelpers.getField(screen().get(), "mStopped"); }

    /** The screen on top goes out of view: paused, and stopped unless it is only partly covered. */
    private void leave(boolean stop) {
        if (resumed()) screen().pause();
        if (stop && !stopped()) screen().stop();
    }

    private void comeBack() {
        if (stopped()) screen().restart();
        if (!resumed()) screen().resume();
    }

    /** Hands MainActivity an intent, bringing the app back first as the system does. */
    private void deliver(Intent i) {
        if (away) { others.clear(); prompt = null; if (stopped()) screen().restart(); }
        screens.get(0).newIntent(i);
        if (away) comeBack();
        away = false;
    }

    /** The permission prompt closes with the user's answer, which reaches the screen that asked before it resumes. */
    private void answer(boolean grant) {
        String[] asked = prompt.getStringArrayExtra(PROMPT_NAMES);
        int[] results = new int[asked.length];
        if (grant) shadowOf(app).grantPermissions(asked);
        else { shadowOf(app).denyPermissions(asked); Arrays.fill(results, PackageManager.PERMISSION_DENIED); }
        shadowOf(screen().get()).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(PROMPT_NAMES, asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        prompt = null;
        if (!away) comeBack();
    }

    /** The other app's screen on top closes; the screen that started it for a result gets this one. */
    private void result(int code, Intent data) {
        Intent request = others.remove(others.size() - 1);
        if (!others.isEmpty() || away) return;
        if (stopped()) screen().restart();
        try { shadowOf(screen().get()).receiveResult(request, code, data); }
        catch (RuntimeException notForResult) { /* started with startActivity: nothing comes back */ }
        comeBack();
    }

    /** Moves the clock by ms while the looper runs, firing each alarm as its time passes. */
    private void pass(long ms) throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long end = ShadowSystem.currentTimeMillis() + ms;
        for (ShadowAlarmManager.ScheduledAlarm next; (next = alarms.peekNextScheduledAlarm()) != null && next.getTriggerAtMs() <= end; ) {
            idle(Math.max(0, next.getTriggerAtMs() - ShadowSystem.currentTimeMillis()));
            say("alarm " + (next.operation == null ? next.getTag() : shadowOf(next.operation).getSavedIntent().getAction()));
            alarms.fireAlarm(next);
            idle(0);
        }
        idle(end - ShadowSystem.currentTimeMillis());
    }

    /** Taps the notification whose title or text holds text, or the action titled text, as the user would. */
    private void tapNotification(String text) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
            Notification n = s.getNotification();
            if (n.actions != null) for (Notification.Action act : n.actions) {
                if (String.valueOf(act.title).equals(text)) { act.actionIntent.send(); return; }
            }
            if (n.contentIntent == null || !(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text)
                    || String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))) continue;
            n.contentIntent.send();
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(s.getTag(), s.getId());
            return;
        }
        say("no notification shows " + text);
    }

    /** The page's file input opens the chooser: accept types comma-separated, multiple for several. */
    private void choose(String arg) {
        List<String> words = new ArrayList<>(Arrays.asList(arg.split("\\s+")));
        boolean many = words.remove("multiple");
        String[] accept = words.isEmpty() ? new String[]{""} : words.get(0).split(",");
        WebView web = PageStandIn.web();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                uris -> say("the page gets " + (uris == null ? "nothing" : Arrays.toString(uris))),
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return many ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return accept; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    }
                });
    }

    /** The page asks for the camera or the microphone. */
    private void media(String resource) {
        shadowOf(PageStandIn.web()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(WebHost.ORIGIN + "/"); }
            @Override public String[] getResources() { return new String[]{resource}; }
            @Override public void grant(String[] granted) { say("the page is granted " + Arrays.toString(granted)); }
            @Override public void deny() { say("the page is denied " + resource); }
        });
    }

    /** A finger on the slider in the row with that label, where the value sits; its number label gives the slider's offset. */
    private void slide(String label, int value) {
        for (View v : tree(top(), new ArrayList<>())) {
            if (!v.isShown() || !(v instanceof TextView) || !((TextView) v).getText().toString().equals(label)) continue;
            for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
                List<View> in = tree(row, new ArrayList<>());
                SeekBar bar = (SeekBar) in.stream().filter(x -> x instanceof SeekBar).findFirst().orElse(null);
                if (bar == null) continue;
                int min = 0; // the value shown minus the progress; none shown: the progress itself
                for (View t : in) {
                    String shown = t instanceof TextView && t != v ? ((TextView) t).getText().toString() : "";
                    if (shown.matches("-?\\d+.*")) min = Integer.parseInt(shown.replaceAll("^(-?\\d+).*", "$1")) - bar.getProgress();
                }
                float at = (value - min - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
                if (bar.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) at = 1 - at;
                float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), y = bar.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        say("no slider in a row showing " + label);
    }

    private static Class<?> ours(ComponentName c) throws ClassNotFoundException {
        return c != null && c.getClassName().startsWith("app.veil.android.") ? Class.forName(c.getClassName()) : null;
    }

    /** Prints what changed since the last call. */
    private void changes() throws Exception {
        if (screens.isEmpty()) return;
        follow();
        if (screens.isEmpty()) return;
        if (!cover().equals(cover)) say("cover: " + (cover = cover()));
        if (top() != window) say("window: " + texts(window = top(), 3));
        if (ShadowToast.shownToastCount() > toasts) say("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        Map<String, Notification> now = new HashMap<>();
        for (StatusBarNotification s : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            now.put(s.getTag() + "/" + s.getId(), s.getNotification());
            if (notes.get(s.getTag() + "/" + s.getId()) != s.getNotification()) say("notification " + note(s.getNotification()));
        }
        for (String key : notes.keySet()) if (!now.containsKey(key)) say("notification gone: " + key);
        notes = now;
        List<String> urls = PageStandIn.loads();
        for (; loads < urls.size(); loads++) say("load: " + urls.get(loads));
        // Whole, but long base64 runs (files streamed into the page) are shortened, and a script
        // run again straight after itself (the watchdog's probe) is counted, not repeated.
        List<String> js = PageStandIn.scripts();
        while (scripts < js.size()) {
            int same = 1;
            while (scripts + same < js.size() && js.get(scripts + same).equals(js.get(scripts))) same++;
            say("js: " + js.get(scripts).replaceAll("\\s+", " ").replaceAll("([A-Za-z0-9+/]{40})[A-Za-z0-9+/]{40,}", "$1...")
                    + (same > 1 ? " (" + same + " times)" : ""));
            scripts += same;
        }
        if (ShadowBiometricPrompt.getCurrentPrompt() != auth && (auth = ShadowBiometricPrompt.getCurrentPrompt()) != null)
            say("authentication: " + auth.getTitle());
    }

    private void print() throws Exception {
        say("cover: " + cover());
        say(screen().get().getClass().getSimpleName() + ": " + texts(top(), Integer.MAX_VALUE));
        say("our views: " + tree(top(), new ArrayList<>()).stream().filter(v -> v.isShown() && v.getClass().getName().startsWith("app.veil.android."))
                .map(v -> v.getClass().getName().substring(17)).distinct().toList());
        say("toast: " + ShadowToast.getTextOfLatestToast());
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        say("notification: " + (all.isEmpty() ? "none" : note(all.get(all.size() - 1))));
        say("keyboard: " + (shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible() ? "shown" : "hidden"));
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        say("clipboard: " + (clip == null ? "empty" : clip.getDescription().getMimeType(0) + " " + (clip.getItemAt(0).getUri() != null ? clip.getItemAt(0).getUri() : clip.getItemAt(0).getText())));
        for (File f : MediaStandIn.rows.values()) if (f.exists()) say("download: " + f + " (" + f.length() + " bytes)");
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        for (long i = 0; i < shadowOf(dm).getRequestCount(); i++) // Robolectric numbers them from 0
            say("system download: " + shadowOf(shadowOf(dm).getRequest(i)).getUri() + " -> " + shadowOf(shadowOf(dm).getRequest(i)).getDestination());
    }

    private static String note(Notification n) {
        return n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private MainActivity main() { return (MainActivity) screens.get(0).get(); }
    private ActivityController<? extends Activity> screen() { return screens.get(screens.size() - 1); }

    private String cover() { return ((String) ReflectionHelpers.getField(main(), "coverShown")).replaceFirst("^$", "none"); }

    /** The shown windows of the activity on screen: its own, then its dialogs and popups. */
    private List<View> windows() {
        Activity a = screen().get();
        List<View> out = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context c = v.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (v.isShown() && (c == a || v == a.getWindow().getDecorView())) out.add(v);
        }
        return out;
    }

    private View top() { List<View> w = windows(); return w.isEmpty() ? screen().get().getWindow().getDecorView() : w.get(w.size() - 1); }

    private static List<View> tree(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tree(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String texts(View root, int max) {
        List<String> out = new ArrayList<>();
        for (View v : tree(root, new ArrayList<>())) {
            if (out.size() >= max || !v.isShown() || !(v instanceof TextView)) continue;
            String t = ((TextView) v).getText().toString().replaceAll("\\s+", " ").trim();
            if (v instanceof CompoundButton) t += ((CompoundButton) v).isChecked() ? " [on]" : " [off]";
            if (!t.isEmpty()) out.add(t.trim());
        }
        return out.isEmpty() ? "(no text)" : String.join(" | ", out);
    }

    /** The shown view in the top window whose text is text, or whose description starts with it;
     *  a label that is not clickable itself gives its nearest clickable parent. */
    private View find(String text) {
        for (View v : tree(top(), new ArrayList<>())) {
            if (!v.isShown()) continue;
            if (v.getContentDescription() != null && v.getContentDescription().toString().startsWith(text)) return v;
            if (!(v instanceof TextView) || !((TextView) v).getText().toString().equals(text)) continue;
            View hit = v;
            while (!hit.isClickable() && hit.getParent() instanceof View && !(hit.getParent() instanceof AdapterView)) hit = (View) hit.getParent();
            return hit.isClickable() || hit.getParent() instanceof AdapterView ? hit : v; // a list's row, for its list
        }
        return null;
    }

    /** Two fingers around x, y (window pixels) moving apart, as a zoom-in pinch, sent to the top window. */
    private void pinch(float x, float y) {
        View root = top();
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, x, y, 40, 1));
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | second, x, y, 40, 2));
        for (int i = 1; i <= 5; i++) {
            idle(16);
            root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, x, y, 40 + 30 * i, 2));
        }
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | second, x, y, 190, 2));
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, x, y, 190, 1));
    }

    /** count fingers (1 or 2), gap pixels left and right of x, y. */
    private static MotionEvent fingers(long down, int action, float x, float y, float gap, int count) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = x + (i == 0 ? -gap : gap);
            c[i].y = y;
            c[i].pressure = 1;
            c[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A finger on the view's centre, held for holdMs, then moved by dx, dy and lifted. */
    private static void touch(View v, float dx, float dy, long holdMs) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        for (int i = 1; i <= 6; i++) {
            idle(16);
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx * Math.min(i, 5) / 5, y + dy * Math.min(i, 5) / 5, 0));
        }
    }

    /** The screen with its dialogs and popups placed over it, as target/NAME.png. */
    private void shot(String name) {
        // The pom asks for native graphics only where their library exists (x86_64).
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            say("no PNG written: Robolectric's native graphics have no library for " + System.getProperty("os.arch"));
            return;
        }
        try {
            View base = screen().get().getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            for (View w : windows()) {
                // Placed as the window manager places it: by gravity and offset, dimming below.
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
                Rect at = new Rect();
                Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, b.getWidth(), b.getHeight()), lp.x, lp.y, at);
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb(lp.dimAmount, 0, 0, 0));
                canvas.translate(at.left, at.top);
                w.draw(canvas);
                canvas.translate(-at.left, -at.top);
            }
            File f = new File("target", name + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            say("wrote " + f);
        } catch (Throwable e) {
            // Robolectric's native graphics are missing on some machines (linux/aarch64).
            say("no PNG written: native graphics failed here (" + e + ")");
        }
    }

    private static void say(String s) { System.out.println("  " + s); }
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
