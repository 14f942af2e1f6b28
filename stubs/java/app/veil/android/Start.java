/*
 * The start: opens Veil under Robolectric as a user would (VeilApp from the manifest, then
 * MainActivity through Robolectric's activity controller), with WhatsApp Web's page played by
 * PageStandIn, MediaStore by MediaStandIn, the licence server by LicenceServer. It prints the cover once the page is ready ("none"
 * when none is up) and what else showed, writes target/start.png, then runs the user input in
 * -Dveil.script=FILE, one command a line ('#' starts a comment), printing what changed after each:
 *   post <json> | answer <text> <json> (the newest pending script containing text) | tap|hold
 *   <text> (the top window's view showing text, or described starting with it) | drag <dx> <dy>
 *   <text> | pinch <x> <y> (two fingers there, in window pixels, moving apart) | back | home |
 *   open (come back) | wait <ms> | intent <action> [k=v...] (URL-decoded; type=MIME, stream=URI,
 *   true/false) | download <url> [mime] (the page's download link) | settings [section] | offline
 *   on|off (leading lines: the app opened offline) | type <text> (into the top window's first empty
 *   field, else its first) | shot <name> | print (cover, texts, our views,
 *   toast, notification, keyboard, clipboard, downloads)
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
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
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
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public final class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Our activities, the one on screen last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    // What was printed before, so each step prints only what changed.
    private String cover;
    private View window;
    private int toasts, scripts;
    private boolean away; // the app is in the background
    private final Set<Object> asked = Collections.newSetFromMap(new IdentityHashMap<>());
    private Map<String, Notification> notes = new HashMap<>();

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // The licence server is played by LicenceServer on this machine; it always refuses.
        System.setProperty("veil.licence.base", LicenceServer.start().base());
        String file = System.getProperty("veil.script", "");
        List<String> lines = new ArrayList<>(file.isEmpty() ? List.of() : Files.readAllLines(Paths.get(file)).stream()
                .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList());
        // Leading "offline" lines come before the launch: the app opened without a network.
        while (!lines.isEmpty() && lines.get(0).startsWith("offline")) run(lines.remove(0));
        screens.add(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup());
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
            if (screens.isEmpty()) { say("the app closed"); return; }
        }
    }

    private void run(String line) throws Exception {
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
            case "back": for (int act : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) top().dispatchKeyEvent(new KeyEvent(act, KeyEvent.KEYCODE_BACK)); break;
            case "home": screen().userLeaving().pause().stop(); away = true; break;
            case "open": screen().restart().resume(); away = false; break;
            case "wait": idle(Long.parseLong(arg)); break;
            case "intent": // brings the app back first, as the system does
                if (away) screen().restart();
                screens.get(0).newIntent(intent(arg.split("\\s+")));
                if (away) screen().resume();
                away = false; break;
            case "download": shadowOf(PageStandIn.web()).getDownloadListener().onDownloadStart(a[0], "Mozilla/5.0", "", a.length > 1 ? a[1] : "", 0); break;
            case "settings": main().openSettings(arg.isEmpty() ? null : arg); break;
            case "offline": PageStandIn.offline(!arg.equals("off")); break;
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
                screen().pause();
                while (screens.size() > 1) screens.remove(screens.size() - 1).stop().destroy();
                screens.get(0).restart().newIntent(i).resume();
            }
            else if (type == MainActivity.class) screens.get(0).newIntent(i);
            else if (type != null) {
                ActivityController<? extends Activity> below = screen().pause();
                screens.add(Robolectric.buildActivity(type.asSubclass(Activity.class), i).setup());
                below.stop();
            }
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
            screens.remove(screens.size() - 1).pause().stop().destroy();
            if (!screens.isEmpty()) screen().restart().resume();
        }
        if (!screens.isEmpty() && shadowOf(screen().get()).isTaskMovedToBack()) {
            say("the app went to the background");
            ReflectionHelpers.setField(shadowOf(screen().get()), "isTaskMovedToBack", false);
            screen().pause().stop();
            away = true;
        }
    }

    private static Class<?> ours(ComponentName c) throws ClassNotFoundException {
        return c != null && c.getClassName().startsWith("app.veil.android.") ? Class.forName(c.getClassName()) : null;
    }

    /** Prints what changed since the last call. */
    private void changes() throws Exception {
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
        List<String> js = PageStandIn.scripts();
        for (; scripts < js.size(); scripts++) say("js: " + String.format("%.80s", js.get(scripts).replaceAll("\\s+", " ")));
        ShadowActivity.PermissionsRequest ask = shadowOf(screen().get()).getLastRequestedPermission();
        if (ask != null && asked.add(ask)) say("asks for " + Arrays.toString(ask.requestedPermissions));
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
