/*
 * Runs the app's single screen, a root FrameLayout whose children are stacked in this order: the
 * page box, Veil's floating button, the cover and the fullscreen-video box, with the zoom overlay
 * and document viewer slotted in next to the button later. The activity attaches the active
 * WebHost, keeps the shared state `clear`, `locked`, `internal`, `authenticating` and `coverShown`
 * consistent across pause and resume, and derives the cover and button visibility from that state.
 * Two-finger touches are routed to an edit pinch or a zoom overlay before the WebView sees them.
 * The remaining methods answer the host's callbacks for documents, shares, files, permissions and
 * hidden chats. `onCreate` must set `prefs` and `web` first, because nearly every other method
 * uses them without a null check.
 */
package app.veil.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The screen: owns Veil's button, the lock cover and the screen-level services. The WhatsApp
 *  Web engine itself lives in {@link WebHost} so several numbers can run side by side. */
public final class MainActivity extends Activity implements WebHost.Host, Dnd.Listener {

    /**
     * Request codes: REQ_FILES is matched in onActivityResult and REQ_MEDIA in
     * onRequestPermissionsResult; REQ_NOTIFICATIONS is only passed to requestPermissions, and no
     * branch here reacts to its result.
     */
    private static final int REQ_FILES = 10;
    private static final int REQ_MEDIA = 11;
    private static final int REQ_NOTIFICATIONS = 12;

    /**
     * Posts the periodic tick, delayed prompts, retries and PixelCopy callbacks on the main
     * thread; removeCallbacks only works because the same Runnable instances are posted and
     * removed.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The host currently attached to webBox; switchAccount swaps it, and most methods use it
     * without a null check, so it must be set in onCreate before anything else runs.
     */
    private WebHost web;
    /**
     * Read in onCreate before any other use, including applySecure.
     */
    private Prefs prefs;

    private FrameLayout root;
    private FrameLayout webBox;
    private VeilButton fab;
    /**
     * True while everything is shown; setClear only lets it become true while privacy is enabled.
     */
    private boolean clear;
    /**
     * Kept in elapsedRealtime, so changing the wall clock neither shortens nor extends the idle
     * timer.
     */
    private long lastTouch;                        // for the reblur-after timer
    /** The page's own idea of what's on screen (reported through onView). */
    private boolean chatOpen;
    /** Whether the page's own eye button is on screen; Veil's button hides while it is. */
    private boolean eyeOnScreen = true;
    /**
     * Clickable so taps on a cover are swallowed instead of reaching the page beneath it.
     */
    private FrameLayout coverBox;
    /**
     * Empty means no cover; otherwise the kind last drawn ("lock", "dnd", "offline", "loading",
     * "broken"). "\0" and "-" are written only to make the next showCover see a change and redraw.
     */
    private String coverShown = "";
    /**
     * Set just before our own prompts or screens start and cleared in onResume; while it is true,
     * onPause skips the blur, shield and lock, and onResume does not count the time away toward
     * the lock delay.
     */
    private boolean internal;                      // a dialog/system screen of our own is up
    /**
     * True while a Lock.authenticate prompt is pending; it stops a second prompt from stacking and
     * makes onPause and onResume ignore the pause the prompt itself causes.
     */
    private boolean authenticating;
    /**
     * Set by onLoadError and cleared when the page is ready, on retry and when Do Not Disturb
     * ends; it selects the "offline" cover.
     */
    private boolean loadError;
    /**
     * While true the page is shielded, the lock cover is up and intents, shares and tools are
     * deferred or refused.
     */
    private boolean locked;
    /**
     * At most one file chooser is pending; a newer request answers the older callback with null
     * first.
     */
    private ValueCallback<Uri[]> fileCallback;
    private FrameLayout fullscreenBox;
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    /**
     * Compared by identity in the retry loops, so a newer share or a finished one makes older
     * callbacks stop.
     */
    private Share sharing;                   // content coming in from another app
    /**
     * A single slot: a later assignment replaces an action still waiting, and onReady runs it once
     * and clears it.
     */
    private Runnable whenReady;              // something to do when the page next loads
    /**
     * A single slot as well, so when several actions arrive while locked, only the last one runs
     * after the unlock.
     */
    private Runnable afterUnlock;            // run after the next unlock
    /**
     * A page media request waiting on the system permission prompt; a newer one denies it.
     */
    private PermissionRequest pendingMedia;
    /**
     * Runs every 15 s while resumed: fires due scheduled messages, ends a timed Do Not Disturb
     * that has lapsed, and reblurs after the idle limit.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Scheduled.fireDue(MainActivity.this);
            // A timed Do Not Disturb runs out on its own.
            if (prefs.dndUntil() != 0 && !prefs.dndActive()) Dnd.set(MainActivity.this, 0);
            // Example: reblurAfter 5 gives 5 × 60,000 = 300,000 ms, so with everything shown and
            // no touch for over five minutes the next tick calls setClear(false); 0 turns the
            // timer off.
            int reblurAfter = prefs.reblurAfter();
            if (clear && reblurAfter > 0
                    && SystemClock.elapsedRealtime() - lastTouch > reblurAfter * 60_000L) {
                setClear(false);
            }
            // Reschedules itself; onPause removes it and onResume removes and reposts it, so only
            // one loop runs at a time.
            main.postDelayed(this, 15_000);
        }
    };
    /**
     * Kept in a field so onResume can cancel the exact instance it posted earlier.
     */
    private final Runnable askBackground = this::askForBackground;

    // ---- Press & hold to enlarge ----

    /** The open zoom overlay, or null. */
    private PhotoZoomView zoom;
    /** True when the zoom was taken from a veiled picture and may be sharpened later. */
    private boolean zoomViewer;
    /** Bumped on every close or swap, so callbacks still in flight know they are stale. */
    private int zoomSwapSeq;
    /** While the zoom overlay owns the gesture, the page must hear nothing of it. */
    private boolean zoomTakeover;
    /** Where on screen the zoomed picture was captured from, in window coordinates. */
    private android.graphics.Rect zoomSrc;

    /** Whether the page reports its edit view as shown. */
    private volatile boolean edShown = true;

    /**
     * The language in use when the activity was created; onResume compares it to notice a change
     * made in settings.
     */
    private boolean langShown = L.ar();

    // ---- Fullscreen documents ----

    /** Bar colours from before a document was shown, so they can be given back. */
    private int[] barsBeforePdf;
    /** Chrome colour the page itself asked for, so it can come back. */
    private Integer pageChrome;
    /**
     * Non-null while a document viewer exists; it blocks the zoom and the edit pinch and takes the
     * first back press.
     */
    private PdfViewer pdf;
    /** Closes the viewer if the document never arrives. */
    private final Runnable pdfGiveUp = () -> { if (pdf != null && !pdf.isOpen()) pdf.close(); };

    /**
     * Builds the view stack, attaches the active host, restores the show-everything state and
     * lock, then handles the launch intent and first-run prompts.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = Prefs.get(this);
        applySecure();

        // Children draw in the order they are added, so the cover sits above the button and the
        // fullscreen box above everything.
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.bg(this));

        webBox = new FrameLayout(this);
        root.addView(webBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        fab = new VeilButton(this);
        root.addView(fab);

        coverBox = new FrameLayout(this);
        coverBox.setClickable(true);
        coverBox.setVisibility(View.GONE);
        root.addView(coverBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        fullscreenBox = new FrameLayout(this);
        fullscreenBox.setBackgroundColor(0xFF000000);
        fullscreenBox.setVisibility(View.GONE);
        root.addView(fullscreenBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Keep the button on screen if the phone is turned or folds.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Re-places the button only when the root's width or height actually changed, so
            // ordinary relayouts keep its position.
            if (r - l != orr - ol || b - t != ob - ot) fab.place(prefs.fabX(), prefs.fabY());
        });

        fab.setListener(new VeilButton.Listener() {
            @Override public void onTap() {
                // With a zoom open, the tap goes through the still-image handover instead of
                // reaching the page directly.
                if (zoom != null) tapFabOverZoom(); else tapFab();
            }
            @Override public void onHold() { ControlSheet.show(MainActivity.this, chatOpen); }
        });

        Accounts.deletePending(this);
        web = WebHost.active(this);
        // A broken host never gets attached; onResume and onPause check healthy() and return
        // early, so the "broken" cover stays for the activity's whole life.
        if (!web.healthy()) { showCover("broken"); return; }
        web.attach(this, webBox);
        fromPage();
        // The host keeps its own peek state across recreation; otherwise the stored choice is
        // restored unless leaving resets it.
        if (web.peek() || clearKept()) setClear(true);
        // A static slot; onDestroy clears it only if it still points here, so a newer instance is
        // not unhooked.
        Dnd.listener = this;

        // Locks at every start when the lock is on; onResume then shows the prompt.
        if (prefs.lockEnabled()) locked = true;
        // Under Do Not Disturb the hosts are not started, so the page stays disconnected.
        if (!prefs.dndActive()) WebHost.startAll(this);

        refreshFab();
        updateCover();
        KeepAliveService.start(this);
        handleIntent(getIntent());
        // The welcome is delayed 900 ms and asks for notifications when it is dismissed; users
        // already welcomed are asked at once.
        if (!prefs.welcomed()) main.postDelayed(this::welcome, 900);
        else askForNotifications();
    }

    /**
     * setIntent makes getIntent return this intent, so its extras are stripped by handleIntent
     * like the launch intent's.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** A tap on an Android notification of ours (either account), or an incoming share. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // The share intent is swapped for a plain one so recreating the activity does not read the
        // share a second time.
        if (Share.is(intent)) { receiveShare(intent); setIntent(new Intent(this, MainActivity.class)); return; }
        String chatId = intent.getStringExtra("notification");
        String scheduledId = intent.getStringExtra("scheduled");
        String chatPhone = intent.getStringExtra("chatPhone");
        String chatText = intent.getStringExtra("chatText");
        String account = intent.getStringExtra("account");
        boolean wantsLinkHelp = intent.getBooleanExtra("linkHelp", false);
        boolean wantsLicence = intent.getBooleanExtra("licence", false);
        // Only one action is chosen, in this priority: notification, scheduled message, phone
        // number, link help, licence.
        Runnable act = null;
        // A null account makes switchAccount fall back to the active one.
        if (chatId != null) act = () -> { switchAccount(account, false); web.clickNotification(chatId); };
        else if (scheduledId != null) act = () -> openScheduled(scheduledId);
        else if (chatPhone != null) act = () -> openChat(chatPhone, chatText);
        else if (wantsLinkHelp) act = () -> showLinkHelp(Accounts.active(this).name);
        else if (wantsLicence) act = () -> { if (web.isReady()) web.showLicence(); else whenReady = () -> web.showLicence(); };
        // The intent otherwise survives on screen rotation and would replay the action.
        intent.removeExtra("notification"); intent.removeExtra("scheduled");
        intent.removeExtra("chatPhone"); intent.removeExtra("chatText");
        intent.removeExtra("account"); intent.removeExtra("linkHelp"); intent.removeExtra("licence");
        if (act == null) return;
        // While locked the action is parked and runs only after a successful unlock.
        if (locked) afterUnlock = act; else act.run();
    }

    /**
     * Opens a scheduled message's chat on the account it was scheduled from, then deletes the
     * item; an item already gone only shows a toast.
     */
    private void openScheduled(String id) {
        Scheduled.Item item = Scheduled.find(this, id);
        if (item == null) {
            L.toast(this, "That scheduled message was removed", Toast.LENGTH_SHORT).show();
            return;
        }
        // Send from the account the message was scheduled on.
        switchAccount(item.account, true);
        // An empty chat id means the message was aimed at a phone number rather than an existing
        // chat.
        if (!item.chatId.isEmpty()) openTarget(item.chatId, item.text, item.phone);
        else openChat(item.phone, item.text);
        Scheduled.remove(this, id);
    }

    // ---- Lifecycle ----
    @Override protected void onResume() {
        super.onResume();
        if (!web.healthy()) return; // the "broken" cover stays
        applySecure();
        // Realigns if another screen changed the active account or if this host is no longer among
        // the registered ones.
        if (!Accounts.active(this).id.equals(web.accountId) || !WebHost.all().contains(web)) switchAccount(Accounts.active(this).id, false);
        web.attach(this, webBox);
        web.visible(true);
        // The viewer was made invisible in onPause to keep it out of recents.
        if (pdf != null) pdf.setVisibility(View.VISIBLE);
        if (langShown != L.ar()) {
            langShown = L.ar();
            String was = coverShown;
            // If no cover was up, coverShown is put back to "" without drawing anything.
            coverShown = "\0";                 // force the cover to be re-drawn in the new language
            if (!was.isEmpty()) showCover(was); else coverShown = was;
            // Notification channels and the keep-alive notification carry translated text.
            Notifier.createChannels(this); KeepAliveService.refresh(this);
            // Each host is synced so the page side picks up the new language too.
            for (WebHost host : WebHost.all()) host.sync();
        }
        // appearance may have changed in Settings while we were out
        fab.setSizePercent(prefs.fabSize());
        fab.place(prefs.fabX(), prefs.fabY());
        refreshFab();
        // The biometric prompt itself pauses the activity; its callback decides the lock, not this
        // resume. The tick that pause stopped starts again here, as only an unlock's callback
        // restarts it.
        if (authenticating) { main.removeCallbacks(tick); main.post(tick); return; }
        // pausedAt 0 means no real leave since the last unlock. Example: lockDelay 30 s and 40 s
        // away gives 40,000 ≥ 30,000, so the app locks; 20 s away does not.
        boolean timedOut = pausedAt > 0 && !internal
                && SystemClock.elapsedRealtime() - pausedAt >= prefs.lockDelay() * 1000L;
        // Cleared only after it has been read, so a return from our own screen neither locks nor
        // starts the timer.
        internal = false;
        if (prefs.lockEnabled() && (locked || timedOut)) lockNow(true);
        else { locked = false; web.setShield(false); updateCover(); }
        main.removeCallbacks(tick);
        // With reblurOnLeave off, the time away does not count toward reblur-after; with it on,
        // onPause has already reblurred.
        if (!prefs.reblurOnLeave()) lastTouch = SystemClock.elapsedRealtime();
        main.post(tick);
        // Ask for the battery exemption, but never over the lock screen.
        main.removeCallbacks(askBackground);
        // Removed first so repeated resumes leave one prompt pending, posted 1.5 s later, and
        // never while locked.
        if (!locked) main.postDelayed(askBackground, 1500);
    }

    /** Keep-connected only works if Android exempts Veil's battery use, so when it's on, ask for
     *  that exemption: say why, then hand over to the system's own prompt. */
    private void askForBackground() {
        if (isFinishing() || locked || !prefs.welcomed() || !prefs.keepConnected()) return;
        PowerManager pm = getSystemService(PowerManager.class);
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        // At most once every three days.
        long now = System.currentTimeMillis();
        // 3 × 24 × 3,600,000 = 259,200,000 ms, so an ask two days after the last one is skipped.
        if (now - prefs.batteryAskedAt() < 3 * 24 * 3600_000L) return;
        // Stored before the dialog shows, so dismissing it still counts as asked.
        prefs.batteryAskedAt(now);

        Ui.dialog(this, "Don't miss messages")
                .setMessage("Android limits Veil's battery use, so it can pause Veil in the background. Messages then arrive later, without a notification.\n\nAllow Veil to run in the background?"
                        + " On Samsung, Xiaomi and similar phones, also allow Veil in the phone's own battery settings (e.g. \"Never sleeping apps\").")
                .setPositiveButton("Allow", (d, w) -> {
                    internal = true; // taking us out of the app must not re-lock it
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // If the direct request screen is missing, the general exemption list is
                        // opened; if that is missing too, internal is reset because nothing was
                        // left to return from.
                        try { startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                        catch (ActivityNotFoundException e2) { internal = false; }
                    }
                })
                .setNegativeButton("Not now", null).show();
    }

    /**
     * elapsedRealtime of the last real leave; unlock resets it to 0.
     */
    private long pausedAt;

    /**
     * Closes the zoom, stops the tick and, unless one of our own prompts caused the pause, reblurs
     * or saves the show state, shields the page, hides revealed chats and may lock at once.
     */
    @Override protected void onPause() {
        super.onPause();
        // Done before the health check, so an overlay never outlives a pause.
        closeZoom();
        if (!web.healthy()) return;
        main.removeCallbacks(tick);
        fab.cancelHold();
        if (!internal && !authenticating) { // system screens/prompts aren't Veil leaving
            if (prefs.reblurOnLeave()) {
                setClear(false);
                if (pdf != null) pdf.blurAgain();
            } else {
                // Stored so clearKept can restore the choice if the activity is recreated.
                saveClear();
            }
            pausedAt = SystemClock.elapsedRealtime();
            // The shield is raised when the user asked for it in the background, and always when
            // the lock is on, so the page never shows behind the lock.
            if (prefs.shieldInBackground() || prefs.lockEnabled()) {
                web.setShield(true);
                if (pdf != null) pdf.setVisibility(View.INVISIBLE); // keep it out of recents
            }
            web.setHiddenRevealed(false); // hidden chats are gone again the moment we leave
            // A delay of 0 locks on leaving; other delays are judged in onResume from pausedAt.
            if (prefs.lockEnabled() && prefs.lockDelay() == 0) { locked = true; updateCover(); }
        }
        web.visible(false);
    }

    /**
     * Closes the viewer, releases the host from the box (kept across a configuration change),
     * unhooks the listener and answers a pending chooser with null so the page is not left
     * waiting.
     */
    @Override protected void onDestroy() {
        if (pdf != null) pdf.close();
        WebHost.release(webBox, isChangingConfigurations());
        if (Dnd.listener == this) Dnd.listener = null;
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        super.onDestroy();
    }

    // ---- Touch routing: capture, zoom and edit pinches before the page sees them ----
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        lastTouch = SystemClock.elapsedRealtime();
        // A capture is in flight: keep only the latest event for the overlay.
        if (edCapturing) { edCaptureEvent(e); return true; }
        // The zoom owns this gesture: keep driving it without telling the page.
        if (zoomTakeover && zoom != null) {
            // The zoom works in root coordinates; the copy is recycled straight after use.
            MotionEvent lp = local(e); zoom.handle(lp); lp.recycle();
            int mm = e.getActionMasked();
            // The takeover ends with the gesture; the zoom stays open, but the next gesture is
            // routed afresh.
            if (mm == MotionEvent.ACTION_UP || mm == MotionEvent.ACTION_CANCEL) zoomTakeover = false;
            return true;
        }
        if (edPinching) { edPinchEvent(e); return true; }

        int m = e.getActionMasked();
        // An edit pinch is tried on any two-finger down or move, so a pinch that began as a single
        // touch can still be taken over.
        if (zoom == null && e.getPointerCount() >= 2 && (m == MotionEvent.ACTION_POINTER_DOWN || m == MotionEvent.ACTION_MOVE) && edPinchStart(e)) return true;

        // A second finger going down over a picture opens the zoom.
        if (zoom == null && e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 2 && openZoom(e)) return true;
        return super.dispatchTouchEvent(e);
    }

    // ---- Pinch inside the page's edit view ----

    /** Page-space rectangles of the open edit session, or null. */
    private volatile float[] edArea, edSel;
    private volatile float[] edPhoto;
    private boolean edPinching, edPinchLive;

    /** The page reports its edit session; keep Android's edge back gesture off the sides beside it. */
    @Override public void onEdArea(boolean open, float[] edit, float[] sel, float[] photo, boolean shown) {
        edArea = open ? edit : null; edSel = open ? sel : null; edPhoto = open ? photo : null;
        edShown = shown;
        WebView v = (web != null) ? web.view() : null;
        if (v == null) return;
        // Posted to the view, which works out its width there; an empty list removes any earlier
        // exclusion.
        v.post(() -> {
            java.util.List<android.graphics.Rect> r = new java.util.ArrayList<>();
            if (open && edit != null) {
                float y0 = edit[1], y1 = edit[3], c = (y0 + y1) / 2f;
                int hx = (int) Math.min((y1 - y0) / 2f, Ui.dp(this, 100)), pad = Ui.dp(this, 40);
                r.add(new android.graphics.Rect(0, (int) c - hx, pad, (int) c + hx));
                r.add(new android.graphics.Rect(v.getWidth() - pad, (int) c - hx, v.getWidth(), (int) c + hx));
            }
            v.setSystemGestureExclusionRects(r);
        });
    }

    /** Rectangle to capture for the zoom: a veiled picture's, or null for the edit photo. */
    private float[] capRect;

    /** A pointer from window coordinates into the WebView's own coordinates. */
    private float[] webXY(MotionEvent e, int pointer) {
        WebView v = (web != null) ? web.view() : null;
        int[] xy = new int[2];
        if (v != null) v.getLocationInWindow(xy);
        return new float[]{e.getX(pointer) - xy[0], e.getY(pointer) - xy[1]};
    }

    /** Whether a point lies in a rectangle grown by the slop on every side. */
    private static boolean in(float[] r, float[] p, float slop) {
        return r != null && p[0] >= r[0] - slop && p[0] <= r[2] + slop
                && p[1] >= r[1] - slop && p[1] <= r[3] + slop;
    }

    /** Two fingers on the edit area: pinch the page's own selection, or zoom the photo. */
    private boolean edPinchStart(MotionEvent e) {
        // Never under a cover, over fullscreen video or with a document open.
        if (edArea == null || web == null || !coverShown.isEmpty() || customView != null || pdf != null) return false;
        float[] v0 = webXY(e, 0), v1 = webXY(e, 1);
        float s = Ui.dp(this, 16);
        // The gesture counts when either finger or their midpoint is within 16 dp of the edit
        // area.
        boolean near = in(edArea, v0, s) || in(edArea, v1, s)
                || in(edArea, new float[]{(v0[0] + v1[0]) / 2, (v0[1] + v1[1]) / 2}, s);
        if (!near) return false;

        // The page must not keep handling these fingers.
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();

        // Both fingers on the selection, or no photo reported, means the page's own pinch;
        // otherwise the photo is captured for the zoom.
        boolean onSelection = edSel != null && in(edSel, v0, s) && in(edSel, v1, s);
        if (onSelection || edPhoto == null) {
            edPinching = true;
            edPinchLive = true;
            web.edPinch("begin", v0[0], v0[1], v1[0], v1[1]);
            return true;
        }
        edZoomOpen(e);
        return true;
    }

    /**
     * A small state machine: a move with a live pinch sends "move"; a new finger, or two fingers
     * back after a lift, ends any live pinch and begins a new one; a finger lifting ends it; the
     * last finger up or a cancel ends everything. Example: down, move, one finger up, down again
     * gives begin, move, end, begin.
     */
    private void edPinchEvent(MotionEvent e) {
        int m = e.getActionMasked();
        boolean two = e.getPointerCount() >= 2 && (m == MotionEvent.ACTION_MOVE || m == MotionEvent.ACTION_POINTER_DOWN);
        if (two) {
            float[] v0 = webXY(e, 0), v1 = webXY(e, 1);
            if (edPinchLive && m != MotionEvent.ACTION_POINTER_DOWN) web.edPinch("move", v0[0], v0[1], v1[0], v1[1]);
            else {
                if (edPinchLive) web.edPinch("end", 0, 0, 0, 0);   // a fresh contact is a new pinch
                web.edPinch("begin", v0[0], v0[1], v1[0], v1[1]);
                edPinchLive = true;
            }
        } else if (m == MotionEvent.ACTION_POINTER_UP) {
            if (edPinchLive) { web.edPinch("end", 0, 0, 0, 0); edPinchLive = false; }
        } else if (m == MotionEvent.ACTION_UP || m == MotionEvent.ACTION_CANCEL) {
            if (edPinchLive) { web.edPinch("end", 0, 0, 0, 0); }
            edPinchLive = false; edPinching = false;
        }
    }

    /** Set when the fingers lift before the capture arrives. */
    private boolean edCaptureLifted;

    /** The latest event seen while capturing, handed to the overlay once it opens. */
    private MotionEvent edLast;

    /** Capture the edit photo and open the zoom over it. */
    private void edZoomOpen(MotionEvent e) {
        capRect = null;
        edCapturing = true;
        edCaptureLifted = false;
        if (edLast != null) edLast.recycle();
        edLast = MotionEvent.obtain(e);
        // placeFabVisibility, called from edCaptureDone, brings the button back.
        fab.setVisibility(View.INVISIBLE);
        // Wait two frames so the hidden button is gone from the captured pixels.
        WebView v = web.view(); v.postOnAnimation(() -> v.postOnAnimation(this::edCapture));
    }

    /** A capture for the zoom is in flight. */
    private boolean edCapturing;

    /**
     * Up and cancel only mark the lift; every other event replaces the stored one so the zoom
     * starts from the fingers' latest positions.
     */
    private void edCaptureEvent(MotionEvent e) {
        int mm = e.getActionMasked();
        if (mm == MotionEvent.ACTION_UP || mm == MotionEvent.ACTION_CANCEL) { edCaptureLifted = true; return; }
        if (edLast != null) edLast.recycle();
        edLast = MotionEvent.obtain(e);
    }

    private void edCaptureDone() {
        edCapturing = false; placeFabVisibility();
        if (edLast != null) { edLast.recycle(); edLast = null; }
    }

    /** Two fingers near a veiled or loading picture: capture it from the screen and zoom that. */
    private boolean veiledZoomOpen(MotionEvent e, RectF pic) {
        MotionEvent lp = local(e);
        float cx = (lp.getX(0) + lp.getX(1)) / 2f, cy = (lp.getY(0) + lp.getY(1)) / 2f;
        lp.recycle();
        // The picture is in WebView coordinates; compare in root coordinates.
        int[] wv = new int[2], rt = new int[2];
        WebView v = web.view();
        if (v == null) return false;
        v.getLocationInWindow(wv);
        root.getLocationInWindow(rt);
        RectF hitArea = new RectF(pic);
        // Example: a WebView at window y 100 with the root at y 0 moves the rectangle down by 100.
        hitArea.offset(wv[0] - rt[0], wv[1] - rt[1]);
        hitArea.inset(-Ui.dp(this, 40), -Ui.dp(this, 40));
        if (!hitArea.contains(cx, cy)) return false;

        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        // Stored unshifted, in WebView coordinates, because edCapture adds the WebView's window
        // position itself.
        capRect = new float[]{pic.left, pic.top, pic.right, pic.bottom};
        edCapturing = true; edCaptureLifted = false;
        if (edLast != null) edLast.recycle();
        edLast = MotionEvent.obtain(e);
        fab.setVisibility(View.INVISIBLE);
        v.postOnAnimation(() -> v.postOnAnimation(this::edCapture));
        return true;
    }

    /**
     * Intersects the picture with the edit area (edit photos only) and the WebView bounds, shifts
     * the result into window coordinates, copies those pixels and opens the zoom if the fingers
     * are still down.
     */
    private void edCapture() {
        float[] pic = capRect != null ? capRect : edPhoto;
        // The edit photo is clipped to the edit area; a veiled picture only to the WebView.
        float[] clip = capRect != null ? null : edArea;
        boolean viewer = capRect != null;
        WebView v = web.view();
        // Stops when the capture was given up, there is no rectangle or the view is gone.
        if (!edCapturing || pic == null || v == null) { edCaptureDone(); return; }

        int[] vl = new int[2]; v.getLocationInWindow(vl);
        // Example: pic [-20, 50, 300, 400] in a 1080 × 2000 view with no clip gives [0, 50, 300,
        // 400] before the window offset is added.
        float left = Math.max(0f, Math.max(pic[0], clip != null ? clip[0] : 0));
        float top = Math.max(0f, Math.max(pic[1], clip != null ? clip[1] : 0));
        float right = Math.min(v.getWidth(), Math.min(pic[2], clip != null ? clip[2] : v.getWidth()));
        float bottom = Math.min(v.getHeight(), Math.min(pic[3], clip != null ? clip[3] : v.getHeight()));
        Rect src = new Rect(Math.round(left) + vl[0], Math.round(top) + vl[1],
                Math.round(right) + vl[0], Math.round(bottom) + vl[1]);
        // Areas under 16 px on a side are not worth zooming.
        if (src.width() < 16 || src.height() < 16) { edCaptureDone(); return; }

        Bitmap bitmap;
        // Allocation can fail for a large area; any error just ends the capture.
        try { bitmap = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888); }
        catch (Throwable t) { edCaptureDone(); return; }
        try {
        // The copy completes asynchronously, and its callback runs on the main handler.
        PixelCopy.request(getWindow(), src, bitmap, r -> {
            // Both are read before edCaptureDone, which recycles edLast and clears the capture
            // state.
            boolean lifted = edCaptureLifted;
            MotionEvent last = edLast != null ? MotionEvent.obtain(edLast) : null;
            edCaptureDone();
            // Open only if the copy worked and the fingers are still down.
            if (r != PixelCopy.SUCCESS || lifted || zoom != null || last == null) {
                if (last != null) last.recycle();
                return;
            }
            int[] rt = new int[2]; root.getLocationInWindow(rt);
            RectF vr = new RectF(src.left - rt[0], src.top - rt[1], src.right - rt[0], src.bottom - rt[1]);
            // Its rectangle is the captured area in root coordinates, so it opens over the
            // picture's own place.
            zoom = new PhotoZoomView(this, bitmap, vr, this::closeZoom);
            // Kept in window coordinates so a later button tap can copy the same area again.
            zoomSrc = new Rect(src);
            zoomViewer = viewer;
            // A veiled capture is a placeholder; polling swaps in the decoded photo once the page
            // has one.
            if (viewer) sharpLater(zoomSwapSeq, zoom, 0);
            // Inserted just above the button, so it covers the button but stays under the cover
            // and fullscreen boxes.
            root.addView(zoom, root.indexOfChild(fab) + 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Laid out at once so the overlay has its size before handling the first event,
            // without waiting for the next layout pass.
            zoom.layout(0, 0, root.getWidth(), root.getHeight());
            zoomTakeover = true;     // everything yet to come in this gesture belongs to Veil now
            MotionEvent lp = local(last); last.recycle();
            // Start the overlay's gesture with all current fingers down.
            lp.setAction((lp.getPointerCount() - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_POINTER_DOWN);
            zoom.handle(lp); lp.recycle();
        }, main);
        } catch (Throwable t) { edCaptureDone(); }
    }

    /** A copy of the event in root coordinates; the caller recycles it. */
    private MotionEvent local(MotionEvent e) {
        MotionEvent lp = MotionEvent.obtain(e);
        int[] rt = new int[2]; root.getLocationInWindow(rt);
        lp.offsetLocation(-rt[0], -rt[1]);
        return lp;
    }

    /** Open the zoom on the page's photo when the two fingers are on (or near) it. */
    private boolean openZoom(MotionEvent e) {
        if (!coverShown.isEmpty() || customView != null || pdf != null) return false;
        Bitmap src = web.photo();
        if (src == null) {
            // No decoded photo: fall back to capturing a veiled or loading picture from the screen.
            RectF area = web.veiledPhoto();
            if (area == null) area = web.loadingPhoto();
            return area != null && veiledZoomOpen(e, area);
        }

        RectF photoRect = web.photoRect();
        MotionEvent lp = local(e);
        float cx = (lp.getX(0) + lp.getX(1)) / 2f, cy = (lp.getY(0) + lp.getY(1)) / 2f;
        RectF accepted = new RectF(photoRect); accepted.inset(-Ui.dp(this, 40), -Ui.dp(this, 40));
        // A zero-width rectangle means the photo's position is unknown; the zoom then opens
        // wherever the fingers are.
        if (photoRect.width() > 0 && !accepted.contains(cx, cy)) { lp.recycle(); return false; }

        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();

        // With an unknown position the overlay gets no source rectangle.
        zoom = new PhotoZoomView(this, src, photoRect.width() > 0 ? photoRect : null, this::closeZoom);
        zoomSrc = null; zoomViewer = true;
        // Remember the on-screen source only when the photo lies wholly inside the WebView.
        WebView wv = web.view();
        // The 0.5 px tolerance allows for rounding of fractional page coordinates at the edges;
        // without zoomSrc, a button tap falls back to closing the zoom.
        if (wv != null && photoRect.width() >= 16 && photoRect.height() >= 16 && photoRect.left >= 0 && photoRect.top >= 0
                && photoRect.right <= wv.getWidth() + 0.5f && photoRect.bottom <= wv.getHeight() + 0.5f) {
            int[] vl = new int[2]; wv.getLocationInWindow(vl);
            zoomSrc = new Rect(Math.round(photoRect.left) + vl[0], Math.round(photoRect.top) + vl[1],
                    Math.round(photoRect.right) + vl[0], Math.round(photoRect.bottom) + vl[1]);
        }
        root.addView(zoom, root.indexOfChild(fab) + 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        zoom.layout(0, 0, root.getWidth(), root.getHeight());
        zoomTakeover = true;
        zoom.handle(lp);
        lp.recycle();
        return true;
    }

    /**
     * The sequence is bumped even with no zoom open, so a pending handover or recapture stops
     * either way.
     */
    private void closeZoom() {
        zoomSwapSeq++;                 // an in-flight capture for this zoom is now pointless
        dropHold();
        if (zoom == null) return;
        root.removeView(zoom);
        zoom = null;
        zoomTakeover = false;
        zoomSrc = null;
        placeFabVisibility();
    }

    /**
     * Tapping Veil's button over the zoom: a still of the zoom with the button painted in is held
     * in a popup while the tap takes effect underneath, then the zoom is re-captured and the
     * still fades away.
     */
    private android.widget.PopupWindow zoomHold;
    /**
     * Steps: paint the button into a still of the zoom, show it in a popup over the root, hide the
     * zoom and button, tap, wait 450 ms for the page, recapture the same area, swap it into the
     * zoom and fade the still.
     */
    private void tapFabOverZoom() {
        if (zoomHold != null || locked) return;
        PhotoZoomView z = zoom;
        Bitmap still = (z != null && zoomSrc != null) ? z.still() : null;
        // Without a still or a recorded source area, the zoom closes and the tap goes to the page
        // as usual.
        if (still == null) { closeZoom(); tapFab(); return; }  // nothing to hold: ordinary tap
        if (fab.getVisibility() == View.VISIBLE) {
            try {
                Canvas c = new Canvas(still);
                // Translated by the button's offset from the zoom, so it lands where it was on
                // screen.
                c.translate(fab.getX() - z.getX(), fab.getY() - z.getY());
                fab.draw(c);
            } catch (RuntimeException ignored) { }
        }
        // This handover's ticket: closing the zoom or another tap bumps the counter, and each
        // later step stops when it no longer matches.
        int seq = ++zoomSwapSeq;
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(still);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        // Not focusable and the size of the root; the interceptor swallows every touch so nothing
        // reaches what is behind the still.
        android.widget.PopupWindow pw = new android.widget.PopupWindow(iv, root.getWidth(), root.getHeight(), false);
        pw.setAnimationStyle(0);
        pw.setClippingEnabled(false);
        pw.setTouchable(true);
        pw.setTouchInterceptor((v, ev) -> true); // touches must not reach the page behind
        zoomHold = pw;
        int[] at = new int[2]; root.getLocationOnScreen(at);
        try { pw.showAtLocation(root, Gravity.TOP | Gravity.START, at[0], at[1]); }
        catch (RuntimeException t) { zoomHold = null; closeZoom(); tapFab(); return; }
        // The popup is a separate window, so the activity's secure flag does not cover it; the
        // flag is copied onto the popup's own window.
        if (prefs.secureWindow()) try {
            View pv = iv.getRootView();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pv.getLayoutParams();
            lp.flags |= WindowManager.LayoutParams.FLAG_SECURE;
            getWindowManager().updateViewLayout(pv, lp);
        } catch (RuntimeException ignored) { }
        iv.post(() -> {
            if (seq != zoomSwapSeq) return;
            // Correct any offset so the still sits exactly over the root.
            int[] at2 = new int[2]; iv.getLocationOnScreen(at2);
            // If the popup landed off target, it is moved by the opposite error. Example: wanted
            // (0, 0) but landed at (0, 63), so it is moved to (0, -63).
            if (at2[0] != at[0] || at2[1] != at[1])
                pw.update(at[0] * 2 - at2[0], at[1] * 2 - at2[1], -1, -1);
            // Two frames let the popup be drawn before the zoom underneath is hidden.
            iv.postOnAnimation(() -> iv.postOnAnimation(() -> {
                if (seq != zoomSwapSeq || zoom != z) return;
                z.setVisibility(View.INVISIBLE);
                fab.setVisibility(View.INVISIBLE);
                tapFab();
                main.postDelayed(() -> {
                    WebView v2 = (web != null) ? web.view() : null;
                    // A stale or vanished step cleans up only if it is still the current one; a
                    // newer handover owns the zoom otherwise.
                    if (seq != zoomSwapSeq || zoom != z || v2 == null) {
                        if (seq == zoomSwapSeq) closeZoom();
                        return;
                    }
                    v2.postOnAnimation(() -> v2.postOnAnimation(() -> recapture(seq, z)));
                }, 450L);
            }));
        });
    }
    /** Capture the zoom's source area again after the tap and swap it into the zoom. */
    private void recapture(int seq, PhotoZoomView z) {
        if (seq != zoomSwapSeq || zoom != z || zoomSrc == null) return;
        Rect sr = new Rect(zoomSrc);
        Bitmap bitmap; try { bitmap = Bitmap.createBitmap(sr.width(), sr.height(), Bitmap.Config.ARGB_8888); }
        catch (Throwable t) { closeZoom(); return; }
        try {
        PixelCopy.request(getWindow(), sr, bitmap, code -> {
            if (seq != zoomSwapSeq || zoom != z) return;
            if (code != PixelCopy.SUCCESS) { closeZoom(); return; }
            z.swap(bitmap);
            z.setVisibility(View.VISIBLE);
            placeFabVisibility();
            fadeHold(seq);
            if (zoomViewer) sharpLater(seq, z, 0);
        }, main);
        } catch (Throwable t) { closeZoom(); }
    }
    /**
     * Fades the still out over 160 ms and dismisses it only if it is still the current popup.
     */
    private void fadeHold(int seq) {
        android.widget.PopupWindow pw = zoomHold;
        if (pw == null) return;
        pw.getContentView().animate().alpha(0f).setDuration(160).withEndAction(() -> {
            if (zoomHold == pw) dropHold();
        }).start();
    }
    /**
     * The field is cleared before dismissing, so a fade ending later cannot dismiss it a second
     * time.
     */
    private void dropHold() {
        android.widget.PopupWindow pw = zoomHold; zoomHold = null;
        if (pw != null) try { pw.dismiss(); } catch (RuntimeException ignored) { }
    }
    /** Poll for the page's decoded photo and swap it in once the picture is no longer veiled. */
    private void sharpLater(int seq, PhotoZoomView z, int n) {
        if (seq != zoomSwapSeq || zoom != z || n > 25) return;  // ~4 s, then the capture stays
        if (web == null) return;
        Bitmap sharp = web.photo();
        if (sharp == null || web.veiledPhoto() != null) { main.postDelayed(() -> sharpLater(seq, z, n + 1), 150); return; }
        if (!z.showing(sharp)) z.swap(sharp);
    }

    @Override public void onPhotoClosed() { closeZoom(); }

    // ---- Fullscreen documents ----

    /** Documents count as media: blurred unless everything is shown. */
    private boolean pdfBlur() { return prefs.isBlurring("media") && !clear; }

    /** The document viewer, created on first use just below Veil's button. */
    private PdfViewer pdfViewer(String name) {
        if (pdf == null) {
            pdf = new PdfViewer(this, name, new PdfViewer.Listener() {
                @Override public void onPdfClosed(boolean byUser) { removePdf(); }
                // Once the document is open the give-up timer is dropped and the page's own viewer
                // is closed.
                @Override public void onPdfOpened() { main.removeCallbacks(pdfGiveUp); web.closeDocViewer(); }
            });
            root.addView(pdf, root.indexOfChild(fab), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pdf.setBlur(pdfBlur());
            pdfBars(true);
        }
        return pdf;
    }

    /**
     * Detaches the viewer, asks the page to stop a download still waiting, and hands the bars
     * back.
     */
    private void removePdf() {
        if (pdf == null) return;
        main.removeCallbacks(pdfGiveUp);
        // Still waiting for the document: tell the page to stop.
        if (!pdf.isOpen()) web.cancelPdf();
        root.removeView(pdf);
        pdf = null;
        pdfBars(false);
    }

    /**
     * Opens an empty viewer while the page fetches the document and closes it if nothing arrives
     * within 75 s; ignored under any cover.
     */
    @Override public void onPdfWait(boolean empty) {
        if (!coverShown.isEmpty()) return;   // a cover is up
        pdfViewer(null);
        // Give up if the document never arrives.
        main.removeCallbacks(pdfGiveUp);
        main.postDelayed(pdfGiveUp, 75_000);
    }

    @Override public void onPdf(File file, String title) {
        // A file nobody is waiting for, a second file or one arriving under a cover is deleted
        // immediately.
        if (pdf == null || pdf.hasFile() || !coverShown.isEmpty()) { file.delete(); return; }
        // Only the newest document is kept in its folder.
        File[] files = (file.getParentFile() != null) ? file.getParentFile().listFiles() : null;
        // Every other file in the same folder is deleted, so only the newest document stays on
        // disk.
        if (files != null) for (File stale : files) if (!stale.equals(file)) stale.delete();
        pdf.setTitle(title);
        pdf.open(file);
    }

    @Override public void onPdfFail() {
        if (pdf != null && !pdf.isOpen()) pdf.close();
    }

    // ============================================================ Veil's button

    /** Show or hide the open chat; with no chat to toggle, toggle the blur instead. */
    void tapFab() {
        if (locked) return;
        web.e2Toggle("chat", state -> {
            if (isFinishing()) return;
            if (state == null) toggleClear(); else refreshFab();
        });
    }

    @Override public void onE2Hide(boolean listHidden, boolean chatHidden) { refreshFab(); }

    /** Show or hide the chat list. */
    void toggleList() {
        if (locked) return;
        web.e2Toggle("list", state -> { if (!isFinishing()) refreshFab(); });
    }

    /**
     * With blur off, turns it on (the strict preset when no category is chosen); when blurred,
     * shows everything unless items were shown individually; when showing everything, reblurs it
     * all.
     */
    void toggleClear() {
        if (!prefs.privacyEnabled()) {
            // Blur is off: turn it on, with the strict preset if nothing is chosen.
            if (prefs.categories().isEmpty()) prefs.applyPreset(Prefs.PRESET_STRICT);
            else prefs.privacyEnabled(true);
            setClear(false);
            L.toast(this, "Blur is on", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!clear) {
            // A first tap reblurs any individually shown items; only when there were none does
            // everything get shown.
            web.reblurShown(any -> {
                if (!any) showAllNow();
            });
            return;
        }
        // Showing everything clears individually shown items too, so no callback is needed.
        web.reblurShown(null);
        setClear(false);
    }

    private void showAllNow() {
        if (isFinishing()) return;
        setClear(true);
        // Checks clear again because setClear leaves it false when privacy is off.
        if (clear && !prefs.toggleTipShown()) {
            prefs.toggleTipShown(true);
            L.toast(this, "Showing everything. Tap again to blur, hold for controls.", Toast.LENGTH_LONG).show();
        }
    }

    boolean showingAll() { return clear; }

    /**
     * Also resets the idle timer, tells the host and persists the choice, so every caller stays
     * consistent.
     */
    void setClear(boolean on) {
        clear = on && prefs.privacyEnabled();
        lastTouch = SystemClock.elapsedRealtime();
        web.setPeek(clear);
        refreshFab(); saveClear();
    }

    /**
     * A separate preferences file from Prefs.
     */
    private SharedPreferences state() { return getSharedPreferences("veil-state", MODE_PRIVATE); }

    /**
     * clearAt is written with the flag; nothing here reads it.
     */
    private void saveClear() {
        state().edit().putBoolean("clear", clear).putLong("clearAt", System.currentTimeMillis()).apply();
    }

    /** Restore a show-everything choice unless leaving resets it. */
    private boolean clearKept() {
        return state().getBoolean("clear", false) && !prefs.reblurOnLeave();
    }

    /** Bring the button in line with the current state. */
    void refreshFab() {
        fab.setClear(clear || !prefs.privacyEnabled());
        fab.setChatHidden(web != null && web.e2ChatHidden());
        fab.setChatShown(web != null && web.e2ChatShown());
        if (pdf != null) pdf.setBlur(pdfBlur());
        List<Accounts.Account> all = Accounts.all(this);
        // The account's colour ring only when there are several numbers.
        fab.setRing(all.size() > 1 ? Accounts.active(this).color : 0);
    }

    // ---- Accounts ----
    void switchAccount(String id, boolean announce) {
        Accounts.Account account = (id == null) ? null : Accounts.find(this, id);
        if (account == null) account = Accounts.active(this);
        WebHost next = WebHost.get(this, account);
        Accounts.setActive(this, account.id);
        if (next != web) {
            if (pdf != null) pdf.close();        // a document belongs to the account that sent it
            // The old host loses peek and revealed hidden chats before it is stashed, so neither
            // leaks when it comes back.
            if (web != null) { web.setPeek(false); web.setHiddenRevealed(false); web.visible(false); web.stash(this); }
            web = next; web.attach(this, webBox);
            if (!prefs.dndActive()) web.ensureStarted();
            // The new host takes over the current lock shield and show-everything state.
            web.visible(true); web.setShield(locked); web.setPeek(clear);
            loadError = web.isLoadError();
            // "-" forces updateCover to redraw even if the new host needs the same cover kind.
            coverShown = "-"; fromPage(); // forces the cover to be redrawn
            if (announce && Accounts.all(this).size() > 1) {
                L.toast(this, account.name, Toast.LENGTH_SHORT).show();
            }
        }
        refreshFab();
        updateCover();
    }

    void addAccount() {
        if (!Accounts.multiSupported()) {
            Ui.dialog(this, "Update Android System WebView")
                    .setMessage("Several WhatsApp numbers need a newer Android System WebView. Update it (and Chrome) from the Play Store, then try again.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // Adding is refused at four numbers.
        if (Accounts.all(this).size() >= Accounts.MAX) {
            L.toast(this, "Veil supports up to 4 numbers", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText name = Ui.field(this, "Name, e.g. Work", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        LinearLayout box = Ui.dialogBody(this);
        box.addView(name, Ui.fill());
        box.addView(Ui.dialogNote(this, "Each number gets its own separate login inside Veil. You'll link it next, the same way as the first one.", name));
        Ui.dialog(this, "Add a WhatsApp number")
                .setView(box)
                .setPositiveButton("Add", (d, w) -> {
                    // The new number becomes active at once and the link steps are shown for it.
                    Accounts.Account account = Accounts.add(this, name.getText().toString());
                    switchAccount(account.id, false);
                    showLinkHelp(account.name);
                })
                .setNegativeButton("Cancel", null).show();
    }

    void showLinkHelp(String name) {
        Ui.dialog(this, L.f("Link {}", name))
                .setMessage("1. On the WhatsApp page below, tap \"Log in with phone number\" and enter this number.\n"
                        + "2. On the phone that has this number's WhatsApp, open Settings › Linked devices › Link a device.\n"
                        + "3. Tap \"Link with phone number instead\" and type the code Veil shows.\n\n"
                        + "Or scan the QR code with that phone.")
                .setPositiveButton("OK", null).show();
    }

    /**
     * Runs on create and on every resume, so a change made in settings applies on return.
     */
    private void applySecure() {
        if (prefs.secureWindow()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    // ---- Lock ----
    void lockNow(boolean askNow) {
        if (!prefs.lockEnabled()) { openSettings("lock"); return; }
        locked = true;
        web.setShield(true);
        updateCover();
        if (askNow) unlock();
    }

    /**
     * A failed or cancelled prompt leaves everything locked; success clears pausedAt so the next
     * resume does not lock from a stale pause, restarts the tick and runs the parked action once.
     */
    private void unlock() {
        if (authenticating) return;
        authenticating = true;
        Lock.authenticate(this, "Unlock Veil", null, ok -> {
            authenticating = false;
            if (!ok) return;
            locked = false; pausedAt = 0;
            web.setShield(false);
            updateCover();
            main.removeCallbacks(tick);
            main.post(tick);
            if (afterUnlock != null) { Runnable r = afterUnlock; afterUnlock = null; r.run(); }
        });
    }

    // ---- Language ----
    void switchLanguage() {
        L.set(this, !L.ar());
        WebHost.languageChangedAll();
        // The new activity starts in the new language, so its onResume won't rename the channels.
        Notifier.createChannels(this);
        recreate();
    }

    // ---- The page behind us ----
    private void updateCover() {
        String want;
        if (locked) want = "lock";
        else if (prefs.dndActive()) want = "dnd";
        else if (loadError) want = "offline";
        else if (!web.isReady()) want = "loading";
        else want = "";
        showCover(want);
    }

    /**
     * Button visibility and bar colours are refreshed on every call; the views are rebuilt only
     * when the kind changes, or always for "dnd" so its time text stays current.
     */
    private void showCover(String kind) {
        boolean unchanged = kind.equals(coverShown);
        coverShown = kind;
        placeFabVisibility();
        // Document bar colours only while the document is actually visible.
        pdfBars(pdf != null && kind.isEmpty());
        // The Do Not Disturb cover is redrawn to update its time.
        if (unchanged && !kind.equals("dnd")) return;
        coverBox.removeAllViews();
        if (kind.isEmpty()) {
            // Hidden only if no cover was requested while fading; the check runs when the fade
            // ends.
            coverBox.animate().alpha(0f).setDuration(160)
                    .withEndAction(() -> {
                        if (coverShown.isEmpty()) coverBox.setVisibility(View.GONE);
                    }).start();
            return;
        }
        // Undo a fade-out that may still be running or have left the alpha at 0.
        coverBox.animate().cancel();
        coverBox.setAlpha(1f);
        coverBox.setVisibility(View.VISIBLE);
        coverBox.setBackgroundColor(Ui.bg(this));
        switch (kind) {
            case "offline": cover(R.drawable.ic_eye_off, "Can't reach WhatsApp",
                    "Check your internet connection. Veil reconnects by itself when you're back online.",
                    "Try again", v -> { loadError = false; web.reload(); updateCover(); }); break;
            case "broken": cover(R.drawable.ic_eye_off, "Veil is damaged",
                    "Its privacy layer is missing, so chats stay hidden. Please reinstall Veil.", null, null); break;
            case "lock": cover(R.drawable.ic_lock, "Veil is locked",
                    "Unlock with your fingerprint, face or screen lock.", "Unlock", v -> unlock()); break;
            case "dnd": cover(R.drawable.ic_moon, "Do Not Disturb",
                    "WhatsApp on this phone is disconnected " + Dnd.untilText(this)
                            + ". No messages, notifications or online status arrive here meanwhile.",
                    "Reconnect now", v -> Dnd.set(this, 0)); break;
            // Covers "loading" and any other kind.
            default: cover(R.drawable.ic_eye_off, "Connecting to WhatsApp…", null, null, null); break;
        }
    }

    /**
     * Builds a centred column with the icon in a round badge, the title, an optional body and an
     * optional button.
     */
    private void cover(int iconRes, String title, String body, String action, View.OnClickListener onAction) {
        LinearLayout col = Ui.vbox(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), 0);

        FrameLayout pad = new FrameLayout(this);
        pad.setBackground(Ui.rounded(Ui.brand(this), Ui.dp(this, 36)));
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34),
                Gravity.CENTER);
        pad.addView(Ui.icon(this, iconRes, 0xFFFFFFFF, 34), ip);
        col.addView(pad, Ui.lp(Ui.dp(this, 72), Ui.dp(this, 72)));

        TextView head = Ui.text(this, title, 22, Ui.fg(this), true);
        head.setGravity(Gravity.CENTER);
        col.addView(head, Ui.margins(Ui.wrap(), 0, Ui.dp(this, 18), 0, 0));

        if (body != null) {
            TextView note = Ui.text(this, body, 14.5f, Ui.fg2(this), false);
            note.setGravity(Gravity.CENTER);
            note.setLineSpacing(0, 1.2f);
            col.addView(note, Ui.margins(Ui.wrap(), 0, Ui.dp(this, 8), 0, 0));
        }
        if (action != null) col.addView(Ui.button(this, action, true, onAction),
                Ui.margins(Ui.wrap(), 0, Ui.dp(this, 22), 0, 0));
        coverBox.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Pushed to the UI thread because the change can be reported off it; ending Do Not Disturb
     * clears an earlier load error.
     */
    @Override public void dndChanged(boolean active) {
        runOnUiThread(() -> {
            if (!active) loadError = false; // reconnecting: start fresh
            updateCover();
        });
    }

    // ---- Host ----
    @Override public void onView(String view) { chatOpen = "chat".equals(view); }

    /**
     * Pulls the page's last reported view and eye state, for use after attaching a host.
     */
    private void fromPage() {
        chatOpen = "chat".equals(web.lastView());
        eyeOnScreen = web.eyeShown();
        placeFabVisibility();
    }

    @Override public void onEyeShown(boolean shown) {
        if (eyeOnScreen == shown) return;
        eyeOnScreen = shown;
        placeFabVisibility();
    }

    // Veil's button hides under the lock and broken covers, and while the page's own eye is on screen.
    private void placeFabVisibility() {
        boolean covered = coverShown.equals("lock") || coverShown.equals("broken");
        fab.setVisibility(covered || eyeOnScreen ? View.GONE : View.VISIBLE);
    }

    // ---- Theme: the system bars follow the page's colour ----

    @Override public void onChrome(int argb) {
        pageChrome = argb;   // remembered always, so it can come back after a document
        if (barsBeforePdf == null) bars(argb, argb);
    }

    /** While a document is shown the bars wear the viewer's colours; afterwards the page's. */
    private void pdfBars(boolean on) {
        if (on) {
            if (barsBeforePdf == null) barsBeforePdf = new int[]{ getWindow().getStatusBarColor(), getWindow().getNavigationBarColor() };
            bars(PdfViewer.BAR, PdfViewer.BACKGROUND);
        }
        else if (barsBeforePdf != null) {
            if (pageChrome != null) bars(pageChrome, pageChrome);
            else bars(barsBeforePdf[0], barsBeforePdf[1]);
            barsBeforePdf = null;
        }
    }

    /**
     * Colours above 0.45 luminance count as light and get dark bar icons; from Android 11 the
     * insets controller sets both flags under one mask, earlier versions edit the system UI flags.
     */
    @SuppressWarnings("deprecation")
    private void bars(int status, int nav) {
        getWindow().setStatusBarColor(status);
        getWindow().setNavigationBarColor(nav);
        boolean lightStatus = Themes.luminance(status) > 0.45;
        boolean lightNav = Themes.luminance(nav) > 0.45;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) c.setSystemBarsAppearance(
                    (lightStatus ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                            | (lightNav ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0),
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags = lightStatus ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags = lightNav ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                             : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Any deferred action runs exactly once, after the cover is updated.
     */
    @Override public void onReady() {
        loadError = false;
        updateCover();
        if (whenReady != null) { Runnable r = whenReady; whenReady = null; r.run(); }
    }

    /**
     * Page toolbar commands; all are ignored while locked or finishing.
     */
    @Override public void onTool(String name) {
        if (locked || isFinishing()) return;
        switch (name) {
            case "lang": switchLanguage(); break;
            case "veil": toggleClear(); break;
            case "lock": lockNow(true); break;
            case "veil-hold": ControlSheet.show(this, chatOpen); break;
            case "settings": openSettings(null); break;
            case "schedule": Dialogs.schedule(this, null, null); break;
            case "chat": Dialogs.newChat(this, null, this::openChat); break;
            case "dnd": Dialogs.dnd(this); break;
            case "hidden":
                // Explain rather than do nothing.
                if (prefs.hiddenChats().isEmpty()) {
                    L.toast(this, "No hidden chats yet: open a chat, hold the Veil button › Hide or unhide this chat", Toast.LENGTH_LONG).show();
                    break;
                }
                toggleHiddenReveal(); break;
        }
    }

    /**
     * A fingerprint is never added twice; unhiding persists only when it was actually in the list.
     */
    @Override public void onHideChat(String fingerprint, boolean unhide) {
        if (fingerprint == null || fingerprint.isEmpty() || locked) return;
        List<String> list = prefs.hiddenChats();
        if (!unhide) {
            if (!list.contains(fingerprint)) { list.add(fingerprint); prefs.hiddenChats(list); }
            web.setHiddenRevealed(false); // hiding it yourself means you wanted it out of sight
        } else if (list.remove(fingerprint)) {
            prefs.hiddenChats(list);
        }
    }

    /**
     * Opening or unhiding a hidden chat needs its own authentication; nothing starts while locked
     * or while another prompt is up.
     */
    @Override public void onHiddenRow(String action, String fingerprint) {
        if (locked || authenticating || fingerprint == null || fingerprint.isEmpty()) return;
        if ("open".equals(action)) {
            authenticating = true;
            Lock.authenticate(this, "Open hidden chat", null, ok -> {
                authenticating = false;
                if (ok) web.openHidden(fingerprint);
            });
        } else if ("unhide".equals(action)) {
            authenticating = true;
            Lock.authenticate(this, "Unhide this chat", null, ok -> {
                authenticating = false;
                if (!ok) return;
                List<String> list = prefs.hiddenChats();
                if (list.remove(fingerprint)) prefs.hiddenChats(list);
            });
        }
    }

    // ---- Sharing in from other apps ----

    /** Read the shared content off the main thread, then let the user pick a chat. */
    private void receiveShare(Intent intent) {
        Intent copy = new Intent(intent);
        Context app = getApplicationContext();
        new Thread(() -> {
            Share share = Share.read(app, copy);
            main.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (share.tooMany) {
                    L.toast(this, "WhatsApp sends up to 30 files at a time", Toast.LENGTH_LONG).show();
                    return;
                }
                if (share.tooBig) {
                    L.toast(this, "That's too big to send through Veil (over 100 MB)", Toast.LENGTH_LONG).show();
                    return;
                }
                if (share.empty()) {
                    L.toast(this, "Nothing to send", Toast.LENGTH_SHORT).show();
                    return;
                }
                sharing = share;
                Runnable pick = () -> pickForShare(share, 0);
                // While locked the chat picker waits for the unlock.
                if (locked) afterUnlock = pick; else pick.run();
            });
        }, "veil-share-in").start();
    }

    /** Wait (up to about 30 s) for the page's chat list, then offer it as share targets. */
    private void pickForShare(Share share, int attempt) {
        if (sharing != share || isFinishing() || isDestroyed()) return;
        if (attempt == 0 && prefs.dndActive()) {
            Dnd.set(this, 0);
            updateCover();
        }
        web.targets(targets -> {
            if (sharing != share || isFinishing() || isDestroyed()) return;
            if (targets.length() == 0 && attempt < 60) {
                if (attempt == 0) L.toast(this, "Loading your chats…", Toast.LENGTH_SHORT).show();
                main.postDelayed(() -> pickForShare(share, attempt + 1), 500);
                return;
            }
            Dialogs.pickTarget(this, Accounts.active(this).id, "Send to", target -> {
                // No target chosen in the picker leads to the new-chat dialog, with the shared
                // text prefilled.
                if (target != null) sendShared(share, target.id, target.phone, share.text);
                else Dialogs.newChat(this, null, share.text, (phone, text) -> sendShared(share, "", phone, text));
            }, () -> {
                // Closing the picker drops the share only if it is still the current one.
                if (sharing == share) {
                    sharing = null;
                    share.clear();
                }
            });
        });
    }

    /**
     * Text alone opens the chat with the text; files need a started host, a toast past 5 MiB (5 ×
     * 1024 × 1024 bytes) and the host captured here, so a later account switch cannot redirect
     * them.
     */
    private void sendShared(Share share, String chatId, String phone, String text) {
        if (sharing != share) return;
        sharing = null;
        if (share.files.isEmpty()) {
            if (!chatId.isEmpty()) openTarget(chatId, text, phone);
            else openChat(phone, text);
            return;
        }
        if (prefs.dndActive()) Dnd.set(this, 0);
        updateCover();
        long total = 0;
        for (Share.Item item : share.files) total += item.file.length();
        if (total > 5L * 1024 * 1024) L.toast(this, "Adding your files…", Toast.LENGTH_SHORT).show();
        WebHost host = web;
        Runnable go = () -> host.shareTo(share, chatId, phone == null ? "" : phone, text == null ? "" : text,
                () -> onShareFailed(text, false, false));
        if (host.isReady()) go.run(); else whenReady = go;
    }

    /** Biometric gate before showing hidden chats; hiding them again needs none. */
    void toggleHiddenReveal() {
        if (web.hiddenRevealed()) { web.setHiddenRevealed(false); return; }
        authenticating = true;
        Lock.authenticate(this, "Show hidden chats", null, ok -> {
            authenticating = false;
            if (ok) web.setHiddenRevealed(true);
        });
    }

    /**
     * Copies the text to the clipboard when there is any; a failed caption gets its own message,
     * otherwise the dialog says whether the chat opened.
     */
    @Override public void onShareFailed(String text, boolean opened, boolean captionFailed) {
        boolean copied = false;
        if (text != null && !text.isEmpty()) {
            ClipboardManager cb = getSystemService(ClipboardManager.class);
            if (cb != null) { cb.setPrimaryClip(ClipData.newPlainText("Veil message", text)); copied = true; }
        }
        if (captionFailed) {
            // The files are in the preview; only the caption could not be typed.
            Ui.dialog(this, "Paste your caption")
                    .setMessage("Your files are in WhatsApp's preview, but Veil couldn't type the caption. It's copied: press and hold the caption box and choose Paste.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        Ui.dialog(this, opened ? "Add the files yourself" : "Couldn't open that chat")
                .setMessage(opened
                        ? "The chat is open, but Veil couldn't add the files. Tap the attach button, "
                          + "choose Photos & videos or Document, and pick them."
                        : "Veil couldn't open that chat by itself. Open it from the list, then tap the "
                          + "attach button and pick the files.")
                .setPositiveButton("OK", null).show();
        if (copied) L.toast(this, "Your text is copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * The message is always copied when present, so the dialog can tell the user to paste it.
     */
    @Override public void onOpenFailed(String text, boolean opened) {
        if (text != null && !text.isEmpty()) {
            ClipboardManager cb = getSystemService(ClipboardManager.class);
            if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("Veil message", text));
        }
        Ui.dialog(this, opened ? "Paste your message" : "Couldn't open that chat")
                .setMessage(opened
                        ? "The chat is open, but Veil couldn't type your message in. "
                          + "It's copied: press and hold the message box and choose Paste."
                        : "Veil couldn't open that chat by itself. Your message is copied: open the "
                          + "chat from the list, then press and hold the message box and choose Paste.")
                .setPositiveButton("OK", null).show();
    }

    @Override public void onLoadError() { loadError = true; updateCover(); }

    // ---- Files & media ----
    @Override public void chooseFiles(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams p) {
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;

        boolean many = p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        Intent intent = null;

        // Photos and videos only go to the system Photo Picker; anything else to OPEN_DOCUMENT.
        java.util.List<String> types = new java.util.ArrayList<>();
        for (String t : p.getAcceptTypes())
            for (String s : t.split(",")) {
                s = s.trim().toLowerCase();
                if (s.isEmpty() || s.equals("*")) continue;
                if (s.startsWith(".")) s = android.webkit.MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(s.substring(1));
                if (s != null && s.contains("/") && !types.contains(s)) types.add(s);
            }
        boolean mediaOnly = !types.isEmpty(), hasImage = false, hasVideo = false;
        for (String t : types) {
            if (t.startsWith("image/")) hasImage = true;
            else if (t.startsWith("video/")) hasVideo = true;
            else mediaOnly = false;
        }
        if (mediaOnly) {
            Intent pp = new Intent(MediaStore.ACTION_PICK_IMAGES);
            // With both images and videos the picker gets no type and offers both.
            if (hasImage && !hasVideo) pp.setType("image/*");
            else if (hasVideo && !hasImage) pp.setType("video/*");
            // Capped at 30 and at the device's own limit.
            if (many) pp.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                    Math.min(30, pickLimit()));
            // If nothing handles the photo picker, the document picker is used.
            if (pp.resolveActivity(getPackageManager()) != null) intent = pp;
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE);
            if (types.size() == 1) intent.setType(types.get(0));
            else {
                intent.setType("*/*");
                if (types.size() > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            }
            if (many) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // internal is set before starting so the chooser does not lock or blur the app; if no
        // chooser exists, it is reset and the page gets null.
        try { internal = true; startActivityForResult(intent, REQ_FILES); }
        catch (ActivityNotFoundException e) {
            internal = false;
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    /** The Photo Picker's selection limit on this device. */
    private static int pickLimit() {
        try { return MediaStore.getPickImagesMaxLimit(); }
        catch (Throwable t) { return 30; }
    }

    /**
     * Several picks come back as ClipData, a single pick as getData; a cancel or empty result
     * sends null, and the callback is always cleared.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQ_FILES || fileCallback == null) return;
        Uri[] uris = null;
        if (result == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) uris = new Uri[]{ data.getData() };
        }
        fileCallback.onReceiveValue(uris);
        fileCallback = null;
    }

    /**
     * Maps the page's audio and video capture requests to Android permissions; asks only for those
     * missing, and denies requests for anything else outright.
     */
    @Override public void requestMedia(PermissionRequest request) {
        List<String> permissions = new ArrayList<>();
        for (String res : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) permissions.add(Manifest.permission.RECORD_AUDIO);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) permissions.add(Manifest.permission.CAMERA);
        }
        if (permissions.isEmpty()) { request.deny(); return; }

        List<String> missing = new ArrayList<>();
        for (String p : permissions) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        if (missing.isEmpty()) { grantMedia(request); return; }

        // Only one request waits for the prompt; an older one is denied.
        if (pendingMedia != null) pendingMedia.deny();
        pendingMedia = request;
        internal = true; // the system prompt is not Veil leaving
        requestPermissions(missing.toArray(new String[0]), REQ_MEDIA);
    }

    /**
     * Grants only the resources whose permission is now held, so a granted microphone with a
     * refused camera grants audio alone; none held denies the request.
     */
    private void grantMedia(PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String res : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) granted.add(res);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) granted.add(res);
        }
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == REQ_MEDIA && pendingMedia != null) {
            grantMedia(pendingMedia);
            pendingMedia = null;
        }
    }

    // ---- Fullscreen media ----
    @Override public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) { callback.onCustomViewHidden(); return; }
        customView = view;
        customCallback = callback;
        fullscreenBox.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenBox.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
            getWindow().getInsetsController().setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override public void hideCustomView() {
        if (customView == null) return;
        fullscreenBox.removeView(customView);
        fullscreenBox.setVisibility(View.GONE);
        customView = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        }
        if (customCallback != null) { customCallback.onCustomViewHidden(); customCallback = null; }
    }

    /**
     * Back closes, in order, the zoom, a visible document, fullscreen video; under a cover it
     * sends the app to the background; otherwise the page decides.
     */
    @Override public void onBackPressed() {
        if (zoom != null) { zoom.close(); return; }
        if (pdf != null && coverShown.isEmpty()) { pdf.close(); return; }
        if (customView != null) { hideCustomView(); return; }
        if (!coverShown.isEmpty() || !web.healthy()) { moveTaskToBack(true); return; }
        // "esc" means the page wants an Escape key, "handled" means it closed something itself,
        // anything else leaves the app in the background.
        web.back(action -> {
            switch (action) {
                case "esc": web.sendEscape(); break;
                case "handled": break;                           // the page closed something itself
                default: moveTaskToBack(true);                    // nothing left to close
            }
        });
    }

    WebHost web() { return web; }

    // ---- Navigation ----
    void openChat(String phone, String text) {
        if (prefs.dndActive()) Dnd.set(this, 0); // opening a chat means you want to talk
        web.openChat(phone, text);
        updateCover();
    }

    /** Open a specific chat by id, once the page is ready. */
    void openTarget(String id, String text, String phone) {
        if (prefs.dndActive()) Dnd.set(this, 0);
        updateCover();
        WebHost host = web;
        Runnable go = () -> host.openTarget(id, text, phone);
        if (host.isReady()) go.run(); else whenReady = go;
    }

    /** Paste a quick reply into the open chat — a human sends it, Veil never does. */
    void insertReply(String text) {
        web.insertText(text, ok -> {
            if (!ok) L.toast(this, "Open a chat first", Toast.LENGTH_SHORT).show();
        });
    }

    /** Hide or unhide the chat that's open right now, keyed on the fingerprint the page reports. */
    void toggleHideCurrentChat() {
        web.currentChat(info -> {
            if (info == null) { L.toast(this, "Open the chat you want to hide first", Toast.LENGTH_SHORT).show(); return; }
            String fingerprint = info.optString("fingerprint");
            if (fingerprint.isEmpty()) return;
            List<String> hidden = prefs.hiddenChats();
            if (hidden.remove(fingerprint)) {
                prefs.hiddenChats(hidden);
                L.toast(this, "Chat is no longer hidden", Toast.LENGTH_SHORT).show();
            } else {
                hidden.add(fingerprint);
                prefs.hiddenChats(hidden);
                web.setHiddenRevealed(false);
                web.sendEscape(); // leave the chat that is now hidden
                L.toast(this, "Chat hidden — hold the Veil button › Show hidden chats to see it", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * internal keeps opening settings from locking or blurring the app.
     */
    void openSettings(String section) {
        internal = true;
        startActivity(new Intent(this, SettingsActivity.class).putExtra("section", section));
    }

    // ---- First run ----
    private void askForNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (prefs.askedNotifications()) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        prefs.askedNotifications(true);
        internal = true;
        requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFICATIONS);
    }

    /**
     * Shown once; the flag is set before the dialog, so a recreation cannot show it twice.
     */
    private void welcome() {
        if (isFinishing() || prefs.welcomed()) return;
        prefs.welcomed(true);
        LinearLayout box = Ui.dialogBody(this);
        box.addView(Ui.text(this,
                "Veil runs WhatsApp Web as a linked device of your phone's WhatsApp — "
                        + "your account and chats stay the same.\n\n"
                        + "To link it on this same phone:\n"
                        + "1. On the WhatsApp page below, tap \"Log in with phone number\" and enter your number.\n"
                        + "2. Open WhatsApp › Settings › Linked devices › Link a device.\n"
                        + "3. Tap \"Link with phone number instead\" and type the code Veil shows.\n\n"
                        + "Or scan the QR code with another phone.\n\n"
                        + "Tap anything blurred to see it (tap a chat again to open it). "
                        + "The Veil button: tap it to hide or show the open chat; the eye in WhatsApp's "
                        + "left bar hides the chat list. Press and hold the button for Veil's controls "
                        + "(show everything, hidden chats, quick replies, scheduling, Do Not Disturb, "
                        + "more WhatsApp numbers). Drag it to move it.",
                14.5f, Ui.fg(this), false));
        Ui.dialog(this, "Welcome to Veil E2")
                .setView(box)
                .setPositiveButton("Got it", null)
                // Ask for notifications once the welcome is read.
                .setOnDismissListener(d -> askForNotifications()).show();
    }

    @Override public Activity activity() { return this; }
}
