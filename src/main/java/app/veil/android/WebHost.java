/*
 * Keeps one WebView per account in a static map, loads the web client into it with a desktop user
 * agent and a language cookie, and injects the app's page scripts at document start where
 * supported, with a polling watchdog that evaluates any missing script into the live page.
 * Preference changes are debounced into sync, which re-registers the scripts when the config baked
 * into them changes and pushes live state through window globals. Messages the page posts reach
 * onMessage through a web message listener or a JavaScript interface and drive unread counts,
 * notifications, chunked photo, clipboard, PDF and download streams, and calls on the attached
 * Host. A Host attaches to show the WebView; released WebViews are destroyed and rebuilt after a
 * delay. PDF temp-file fields are used on a single-thread executor, photo decoding, clipboard
 * copies and sharing run on their own threads, and results come back through the main Handler.
 */
package app.veil.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.ScriptHandler;
import androidx.webkit.UserAgentMetadata;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Owns the WebView for one account and the whole web layer the rest of the app
 * drives: messages from the page, script injection, notifications, downloads
 * and file handling.
 */
final class WebHost implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "Veil";
    static final String ORIGIN = "https://web.whatsapp.com";
    /**
     * The only origin allowed to run the document-start scripts and to post to the message
     * listener.
     */
    private static final Set<String> ORIGINS = Collections.singleton(ORIGIN);
    /**
     * The start page, loaded with the language header on first load, on a language change and on
     * reload fallback.
     */
    static final String HOME = ORIGIN + "/";

    /** Shared by every account's host. */
    private static Downloads sharedDownloads;

    /** One WebHost per account, kept for the life of the process. */
    private static final Map<String, WebHost> hosts = new LinkedHashMap<>();

    /** Writes of the PDF viewer's temp file, off the main thread. */
    private static final ExecutorService pdfIo = Executors.newSingleThreadExecutor();

    /**
     * Lazily builds the host for an account id with the application context, so a host never pins
     * an Activity through its own context field; the entry stays until discard removes it.
     */
    static WebHost get(Context ctx, Accounts.Account account) {
        WebHost host = hosts.get(account.id);
        if (host == null) {
            host = new WebHost(ctx.getApplicationContext(), account);
            hosts.put(account.id, host);
        }
        return host;
    }

    /**
     * The host of whichever account Accounts reports as active, created on first use.
     */
    static WebHost active(Context ctx) {
        return get(ctx, Accounts.active(ctx));
    }

    /**
     * A copy of the current hosts, so a caller can iterate while hosts are added or discarded.
     */
    static List<WebHost> all() {
        return new ArrayList<>(hosts.values());
    }

    /**
     * True when the phone is quiet: the app's notification sound is silent, the
     * ringer is not normal or the notification volume is zero, or Do Not Disturb
     * filters interruptions.
     */
    static boolean phoneQuiet(Context ctx) {
        Prefs p = Prefs.get(ctx);
        // A "silent" app sound answers quiet before any system service is read.
        if ("silent".equals(p.notificationSound())) return true;
        AudioManager am = ctx.getSystemService(AudioManager.class);
        if (am != null) {
            if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    || am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
                return true;
            }
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return false;
        // UNKNOWN is treated like ALL, so a filter the system cannot report does not count as
        // quiet.
        int filter = nm.getCurrentInterruptionFilter();
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL
                && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    /** Push the current phone-quiet state into every account's page. */
    static void pushQuietAll() {
        for (WebHost host : hosts.values()) host.pushQuiet();
    }

    /**
     * The guards make this a no-op on a page without window.__veil.quiet; the boolean is
     * concatenated as the JavaScript literal true or false.
     */
    void pushQuiet() {
        eval("window.__veil && window.__veil.quiet && window.__veil.quiet("
                + phoneQuiet(app) + ")");
    }

    /** Start the page of every account that has not loaded yet. */
    static void startAll(Context ctx) {
        // get creates any missing host; ensureStarted then skips hosts already loaded or blocked
        // by the do-not-disturb pref.
        for (Accounts.Account a : Accounts.all(ctx)) get(ctx, a).ensureStarted();
    }

    /** The app language changed: reload every account's page in the new language. */
    static void languageChangedAll() {
        for (WebHost host : hosts.values()) host.languageChanged();
    }

    /**
     * No-op before the WebView exists or after destroy has cleared it.
     */
    void languageChanged() {
        if (web == null) return;
        // Rebuild the scripts first, then move the cookie, then load.
        sync();
        // The WebView gets a copy of its configuration with the new default locales so its own
        // resources follow the app language.
        Configuration configuration = new Configuration(web.getResources().getConfiguration());
        configuration.setLocales(LocaleList.getDefault());
        web.dispatchConfigurationChanged(configuration);
        // A page never loaded only needs the rebuilt scripts and configuration; load writes the
        // new cookie when it runs.
        if (!loaded) return;
        // Clearing ready lets the watchdog's next successful check call host.onReady again for the
        // reloaded page.
        ready = false;
        loadError = false;
        langCookie(() -> {
            if (web != null) web.loadUrl(HOME, language());
        });
    }

    /** Total unread across every account. */
    static int totalUnread() {
        // Adds each host's count as the page last reported it.
        int sum = 0;
        for (WebHost h : hosts.values()) sum += h.unread;
        return sum;
    }

    /** Forget an account: clear its profile data and tear its WebView down. */
    static void discard(String accountId) {
        // Removed from the map first so no later get returns the dying host; wipe runs before
        // destroy because it works through the profile, not the WebView.
        WebHost host = hosts.remove(accountId);
        if (host != null) {
            host.wipe();
            host.destroy();
        }
    }

    /** Clear this account's profile storage and cookies; the default profile is left alone. */
    private void wipe() {
        // The default profile is shared WebView storage, so it is never cleared from here.
        if (isDefaultProfile()) return;
        try {
            Profile profile = ProfileStore.getInstance().getProfile(this.profile);
            if (profile == null) return;
            // Clears web storage, then removes cookies without a callback and flushes so the
            // removal reaches disk; any failure is only logged.
            profile.getWebStorage().deleteAllData();
            profile.getCookieManager().removeAllCookies(null);
            profile.getCookieManager().flush();
        } catch (Exception e) {
            Log.w(TAG, "wipe failed", e);
        }
    }

    private final Context app;
    private final Prefs prefs;
    final Downloads downloads;
    /**
     * The four required scripts are read once here; each is empty when its asset is missing, which
     * healthy reports.
     */
    private final String bridgeJS;
    private final String privacyJS;
    private final String privacyCSS;
    private final String mobileJS;
    /** Native side of the E2EE page features. */
    private final E2 e2;
    /** E2EE page scripts, ready to inject, in load order. */
    private final List<String> e2Scripts = new ArrayList<>();
    /** Remove handles from WebViewCompat.addDocumentStartJavaScript. */
    private final List<ScriptHandler> scripts = new ArrayList<>();
    /**
     * The signature of the config baked into the registered document-start scripts; an empty value
     * makes the next sync re-register them.
     */
    private String installedSignature = "";
    /**
     * Null for the default wallpaper; sync compares the current key with it so wallpaper CSS is
     * rebuilt only when the key changes.
     */
    private String lastWallKey;
    private String wallCss;

    /**
     * Lets the WebView's base context switch between an Activity and the application without
     * recreating the view.
     */
    private MutableContextWrapper context;
    private WebView web;
    /**
     * Registered in the constructor and unregistered in destroy; null when there is no
     * ConnectivityManager.
     */
    private ConnectivityManager.NetworkCallback network;

    /**
     * The screen currently showing the WebView, or null; events for the screen are dropped while
     * it is null.
     */
    private Host host;
    /**
     * connected means the page should be live, loaded that a load was issued, ready that the
     * injector confirmed the scripts after that load, and loadError that the main frame failed.
     */
    private boolean connected;
    private boolean loaded;
    private boolean ready;
    private boolean loadError;
    /**
     * Whether page messages arrive through the web message listener instead of the JavaScript
     * interface.
     */
    private boolean listener;
    /**
     * Whether document-start scripts can be registered; without them the watchdog injects into
     * each page after it starts.
     */
    private boolean docStart;
    /** The unread count the page last reported. */
    private int unread;
    /** When the page last asked for a notification (elapsed realtime). */
    private long lastNotify;
    /**
     * Live session state sent through liveConfig, outside the signature, so toggling it never
     * re-registers scripts.
     */
    private boolean shield;
    private boolean peek;
    private boolean hiddenRevealed;
    private boolean shown;
    /**
     * The pending catch-up notification check, or null when none is scheduled.
     */
    private Runnable catchUp;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so onSharedPreferenceChanged can cancel and repost it as a debounce.
     */
    private final Runnable syncSoon = this::sync;
    /**
     * Re-hides revealed hidden chats; one instance so setHiddenRevealed can cancel it.
     */
    private final Runnable rehide = () -> setHiddenRevealed(false);
    /** Re-run the injector against the live page. */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            ensureInjected();
            // Every 4 s while shown, every 20 s otherwise.
            main.postDelayed(this, (host != null && shown) ? 4000L : 20000L);
        }
    };
    /**
     * The last eye-shown state from the page; true until the page reports.
     */
    private boolean eyeShown = true;
    /** The account this host renders. */
    final String accountId;
    /** The WebView storage profile name for this account. */
    private final String profile;

    private WebHost(Context ctx, Accounts.Account account) {
        this.app = ctx;
        this.accountId = account.id;
        this.profile = account.profile();
        this.prefs = Prefs.get(ctx);
        // The first host created builds the Downloads shared by all hosts.
        if (sharedDownloads == null) {
            sharedDownloads = new Downloads(ctx);
        }
        this.downloads = sharedDownloads;

        this.bridgeJS = asset("bridge.js");
        this.privacyJS = asset("privacy.js");
        this.privacyCSS = asset("privacy.css");
        this.mobileJS = asset("mobile.js");
        this.e2 = E2.get(ctx);
        // Optional E2EE assets in load order; missing ones are skipped, .css files
        // become style scripts and the licence scripts wait for the DOM.
        final String[] e2Order = {
                "e2.js", "e2.css",
                "e2-extras.js", "e2-extras.css",
                "khbros-licence.js",
                "licence-glue.js"
        };
        // Example: with only e2.js and e2.css present, e2Scripts holds the raw e2.js then the
        // style-tag script made from e2.css.
        for (String name : e2Order) {
            String code = optionalAsset(name);
            if (code.isEmpty()) continue;
            if (name.endsWith(".css")) {
                code = styleScript(name, code);
            } else if (name.equals("khbros-licence.js") || name.equals("licence-glue.js")) {
                code = afterDom(code);
            }
            e2Scripts.add(code);
        }

        // The prefs keep a reference to this listener, so destroy must unregister it.
        prefs.sp.registerOnSharedPreferenceChangeListener(this);
        // Uses the same rule as sync, so the first sync does not push the wallpaper again.
        lastWallKey = prefs.wallpaperKind().equals("default") ? null : Themes.wallKey(prefs);
        wallCss = Themes.wallpaperCss(app, prefs);
        // Needs the scripts and wallpaper CSS above, since it registers the document-start
        // scripts.
        createWebView();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            // Retry a failed load when a network comes back.
            network = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network n) {
                    main.post(() -> {
                        if (loadError && connected) reload();
                    });
                }
            };
            connectivity.registerDefaultNetworkCallback(network);
        }
        // The first watchdog pass waits 4 s, then the watchdog reschedules itself.
        main.postDelayed(watchdog, 4000);
    }

    /** Whether every required page script was read from the APK. */
    boolean healthy() {
        // The optional E2EE assets are not required for health.
        return !bridgeJS.isEmpty() && !privacyJS.isEmpty()
                && !privacyCSS.isEmpty() && !mobileJS.isEmpty();
    }

    /** An asset that may not exist, read without logging an error. */
    private String optionalAsset(String name) {
        // Opening and closing probes for the asset, so a missing optional file does not produce
        // asset's error log; the file is then read a second time.
        try {
            app.getAssets().open(name).close();
        } catch (IOException e) {
            return "";
        }
        return asset(name);
    }

    /** A .css asset becomes a script that adds it as a style tag and re-adds it when removed. */
    private static String styleScript(String name, String css) {
        // Example: "e2-extras.css" gives the id "veil-e2-css-e2-extras-css"; the id check keeps
        // add idempotent and the 4 s interval re-adds the tag if the page removes it.
        String id = "veil-e2-css-" + name.replaceAll("[^a-z0-9]", "-");
        return "(function(){var id=" + JSONObject.quote(id) + ",css="
                + JSONObject.quote(css) + ";function add(){"
                + "if(document.getElementById(id))return;"
                + "var s=document.createElement('style');s.id=id;"
                + "s.textContent=css;"
                + "(document.head||document.documentElement).appendChild(s);"
                + "}add();document.addEventListener('DOMContentLoaded',add);"
                + "setInterval(add,4000);})();";
    }

    /** Run a script once the DOM has loaded. */
    private static String afterDom(String body) {
        // The newlines around body keep a trailing line comment in it from swallowing the closing
        // "};"; a document already past loading runs it at once.
        return "(function(){var run=function(){\n" + body + "\n};"
                + "if(document.readyState==='loading')document.addEventListener("
                + "'DOMContentLoaded',run,{once:true});else run();})();";
    }

    /**
     * Reads the whole asset in 16 KB pieces as UTF-8; on failure logs and returns an empty string,
     * which healthy treats as missing.
     */
    private String asset(String name) {
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "missing asset " + name);
            return "";
        }
    }

    private void createWebView() {
        // Remote debugging of web contents is enabled only in debuggable builds.
        if ((app.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The WebView's context follows the Activity showing it, else the application.
        Context base = host != null ? host.activity() : app;
        context = new MutableContextWrapper(base);
        web = new AlwaysVisibleWebView(context);
        // The profile is set right after construction, before any setting, script or load touches
        // the view.
        if (!isDefaultProfile()) {
            ProfileStore.getInstance().getOrCreateProfile(profile);
            WebViewCompat.setProfile(web, profile);
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Media may autoplay without a tap; file and content URLs are disabled for the page.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setTextZoom(prefs.textZoom());
        // Present a desktop browser so the desktop web client is served.
        String desktopUa = desktopUserAgent();
        s.setUserAgentString(desktopUa);
        // Client hints are set only when the feature is available; a failure leaves the plain UA
        // string in place.
        if (WebViewFeature.isFeatureSupported("USER_AGENT_METADATA")) {
            try {
                WebSettingsCompat.setUserAgentMetadata(s, desktopMetadata(desktopUa));
            } catch (Exception e) {
                Log.w(TAG, "UA metadata", e);
            }
        }

        CookieManager cookies = cookies();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused; cookies come from this account's profile store.
        cookies.setAcceptThirdPartyCookies(web, false);
        // The renderer keeps important priority even while the view is not visible.
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        web.setBackgroundColor(app.getColor(R.color.veil_bg));
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // blob: and data: URLs cannot go to the system downloader, so they are handed to the
        // page's download routine with a name from the disposition or a guess.
        web.setDownloadListener((url, userAgent, disposition, mime, size) -> {
            // blob:/data: downloads are fetched by mobile.js in the page.
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                String fname = Downloads.nameFromDisposition(disposition);
                if (fname == null) fname = URLUtil.guessFileName(url, disposition, mime);
                eval("window.__veilMobile && window.__veilMobile.download("
                        + JSONObject.quote(url) + "," + JSONObject.quote(fname) + ")");
                return;
            }
            // Any other non-https URL is dropped; https ones go to the system downloader with this
            // profile's cookies for the URL.
            if (!url.startsWith("https:")) return;
            String name = Downloads.nameFromDisposition(disposition);
            if (name == null) name = URLUtil.guessFileName(url, disposition, mime);
            downloads.viaSystem(url, userAgent, mime, name, cookies().getCookie(url));
        });

        // Only use WebView APIs the system build implements.
        docStart = WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT);
        listener = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        // The listener only accepts main-frame messages from ORIGINS; both paths expose the object
        // as veilNative to the page.
        if (listener) {
            WebViewCompat.addWebMessageListener(web, "veilNative", ORIGINS,
                    (view, message, sourceOrigin, isMain, reply) -> {
                        if (isMain && message.getData() != null) onMessage(message.getData());
                    });
        } else {
            web.addJavascriptInterface(new JsBridge(), "veilNative");
        }

        // Handlers from the previous WebView no longer apply, and the emptied signature lets
        // installScripts record a fresh one.
        scripts.clear();
        installedSignature = "";
        installScripts();
    }

    /** The account using WebView's shared default profile. */
    private boolean isDefaultProfile() {
        // Compares the profile name with "Default", the name of WebView's shared profile.
        return "Default".equals(profile);
    }

    /** The cookie store of this account's profile. */
    private CookieManager cookies() {
        // Uses the shared cookie store for the default profile, else the named profile's store,
        // creating the profile if needed.
        return isDefaultProfile()
                ? CookieManager.getInstance()
                : ProfileStore.getInstance().getOrCreateProfile(profile).getCookieManager();
    }

    /** Tear this account's web layer down completely. */
    private void destroy() {
        // Cancels every queued runnable that could touch the WebView after it is destroyed.
        main.removeCallbacks(watchdog);
        main.removeCallbacks(syncSoon);
        main.removeCallbacks(rehide);
        main.removeCallbacks(renewSoon);
        if (catchUp != null) main.removeCallbacks(catchUp);
        // Removes the keyboard listener from the Activity window it was added to.
        if (imeAct != null) imeWatch(imeAct, false);
        prefs.sp.unregisterOnSharedPreferenceChangeListener(this);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (connectivity != null && network != null) {
            try {
                connectivity.unregisterNetworkCallback(network);
            } catch (Exception ignored) {
            }
        }
        for (ScriptHandler handler : scripts) {
            try {
                handler.remove();
            } catch (Exception ignored) {
            }
        }
        scripts.clear();
        host = null;
        connected = false;
        Notifier.cancelMessages(app, accountId);
        // The view is detached from its parent before destroy so no layout still holds it.
        if (web != null) {
            ViewGroup parent = (ViewGroup) web.getParent();
            if (parent != null) parent.removeView(web);
            web.stopLoading();
            web.destroy();
            web = null;
        }
    }

    /** A desktop Chrome-on-Linux UA keeping the WebView's Chrome major version. */
    private String desktopUserAgent() {
        String base = WebSettings.getDefaultUserAgent(app);
        Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(base);
        String major = m.find() ? m.group(1) : "130";
        return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) "
                + "Chrome/" + major + ".0.0.0 Safari/537.36";
    }

    /** Client-hint metadata matching the desktop UA. */
    private UserAgentMetadata desktopMetadata(String ua) {
        // Re-reads the major from the UA just built so the hints and the UA string agree.
        Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(ua);
        String major = m.find() ? m.group(1) : "130";
        String full = major + ".0.0.0";
        List<UserAgentMetadata.BrandVersion> brands = Arrays.asList(
                new UserAgentMetadata.BrandVersion.Builder()
                        .setBrand("Chromium").setMajorVersion(major).setFullVersion(full).build(),
                new UserAgentMetadata.BrandVersion.Builder()
                        .setBrand("Google Chrome").setMajorVersion(major).setFullVersion(full).build(),
                new UserAgentMetadata.BrandVersion.Builder()
                        .setBrand("Not?A_Brand").setMajorVersion("99").setFullVersion("99.0.0.0").build());
        // Reports a 64-bit x86 Linux desktop, not mobile, matching the X11 Linux UA string.
        return new UserAgentMetadata.Builder()
                .setBrandVersionList(brands)
                .setFullVersion(full)
                .setPlatform("Linux")
                .setPlatformVersion("6.1.0")
                .setArchitecture("x86")
                .setBitness(64)
                .setModel("")
                .setMobile(false)
                .setWow64(false)
                .build();
    }

    WebView view() {
        return web;
    }

    /** The page came on or went off screen. */
    void visible(boolean shown) {
        // Showing records the current unread as the last seen count, which the badge catch-up
        // compares against; a negative count is not stored.
        this.shown = shown;
        if (shown && unread >= 0) prefs.lastUnread(accountId, unread);
        if (web == null) return;
        // onResume runs whether shown or hidden, so the WebView is not left paused.
        web.onResume();
        eval("window.__veilMobile && window.__veilMobile.shown(" + shown + ")");
        // Hiding flushes this profile's cookies to disk.
        if (!shown) cookies().flush();
    }

    /** How long a released WebView is kept before it is recreated. */
    private static final long RENEW_DELAY = 50_000L;
    private final Runnable renewSoon = this::renew;

    /** Show this account's WebView in mount, owned by host. */
    void attach(Host host, ViewGroup mount) {
        // No-op after destroy; otherwise cancels a pending renew so the view being shown is not
        // rebuilt.
        if (web == null) return;
        main.removeCallbacks(renewSoon);
        this.host = host;
        // The WebView's context now resolves to the showing Activity.
        context.setBaseContext(host.activity());
        ViewGroup current = (ViewGroup) web.getParent();
        if (current != mount) {
            if (current != null) current.removeView(web);
            // Index 0 keeps the WebView beneath the mount's other children.
            mount.addView(web, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        web.setVisibility(View.VISIBLE);
        // Restarting the watchdog runs a check at once; with a host set it then repeats every 4 s
        // while shown.
        main.removeCallbacks(watchdog);
        main.post(watchdog);
    }

    /** Hide the WebView from host without detaching it. */
    void stash(Host host) {
        // Only the host that owns the view may stash it, so a stale screen cannot hide another's
        // WebView; the view stays attached, so renew leaves it alone.
        if (this.host != host || web == null) return;
        this.host = null;
        web.setVisibility(View.GONE);
    }

    /** Detach every WebView mounted in from. Each is recreated after
     *  {@link #RENEW_DELAY}, unless keepShown is set and it was visible. */
    static void release(ViewGroup from, boolean keepShown) {
        // Scans every account's host, acting only on those whose WebView sits in from.
        for (WebHost host : hosts.values()) {
            WebView view = host.web;
            if (view == null || view.getParent() != from) continue;
            boolean wasShown = view.getVisibility() == View.VISIBLE;
            host.host = null;
            // The keyboard listener holds the Activity, so it goes with it.
            if (host.imeAct != null) host.imeWatch(host.imeAct, false);
            from.removeView(host.web);
            // Dropping the Activity as base context keeps the detached WebView from holding it.
            host.context.setBaseContext(host.app);
            // A visible view kept under keepShown is not scheduled for renew; any other detached
            // view is rebuilt after RENEW_DELAY unless attached first.
            if (!keepShown || !wasShown) {
                host.main.removeCallbacks(host.renewSoon);
                host.main.postDelayed(host.renewSoon, RENEW_DELAY);
            }
        }
    }

    /** Recreate a WebView that nothing shows, reloading it if it was connected. */
    private void renew() {
        main.removeCallbacks(renewSoon);
        // A view reattached in the meantime has a parent, so it is left as it is.
        if (web == null || web.getParent() != null) return;
        // Only a page that was loaded and still connected is loaded again in the new WebView.
        boolean wasLoaded = loaded && connected;
        main.removeCallbacks(watchdog);
        web.destroy();
        ready = false;
        loaded = false;
        createWebView();
        if (wasLoaded) load();
        main.postDelayed(watchdog, 4000);
    }

    void ensureStarted() {
        // Skips a destroyed host, a page already loaded, and start-up while the do-not-disturb
        // pref is active.
        if (web == null || loaded || prefs.dndActive()) return;
        load();
    }

    /** Load the page after writing its language cookie. */
    void load() {
        // The flags are set before the cookie write so reload, the watchdog and the network retry
        // see the intended state while it completes.
        connected = true;
        loaded = true;
        ready = false;
        loadError = false;
        langCookie(() -> {
            if (web != null) web.loadUrl(HOME, language());
        });
    }

    /**
     * Write and flush the page's language cookie, then run {@code then} on the main
     * thread; runs it at once when the cookie store fails.
     */
    private void langCookie(Runnable then) {
        try {
            CookieManager cm = cookies();
            // The first cookie expires any host-only copy; the second sets the domain cookie for
            // 31 536 000 s, which is 365 days.
            cm.setCookie(ORIGIN, "wa_web_lang_pref=; Path=/; Secure; Max-Age=0");
            cm.setCookie(ORIGIN, "wa_web_lang_pref=" + (L.ar() ? "ar_AR" : "en_US")
                    + "; Domain=.web.whatsapp.com; Path=/; Secure; Max-Age=31536000", b -> {
                // The store is flushed before the load is posted to main, so the page request
                // carries the cookie.
                cm.flush();
                main.post(then);
            });
        } catch (Exception ex) {
            // On a cookie store failure the load runs at once on the calling thread, without the
            // cookie.
            then.run();
        }
    }

    /** Accept-Language header matching the app language. */
    private static Map<String, String> language() {
        Map<String, String> h = new HashMap<>();
        // Header sent on loads of HOME, matching the cookie's language.
        h.put("Accept-Language", L.ar() ? "ar-AE,ar;q=0.9,en;q=0.8" : "en-US,en;q=0.9");
        return h;
    }

    void reload() {
        // Does nothing after disconnect or destroy; loadError is cleared so the network retry does
        // not repeat the reload.
        if (!connected || web == null) return;
        ready = false;
        loadError = false;
        String url = web.getUrl();
        // An on-origin page is reloaded in place; about:blank or no URL gets HOME with the
        // language header.
        if (url != null && url.startsWith(ORIGIN)) web.reload();
        else web.loadUrl(HOME, language());
    }

    /**
     * Stop the page without touching the session.
     */
    void disconnect() {
        // Loading about:blank stops the page but leaves cookies and storage, so the session
        // survives; the injector skips off-origin URLs.
        connected = false;
        loaded = false;
        ready = false;
        if (web != null) web.loadUrl("about:blank");
        Notifier.cancelMessages(app, accountId);
    }

    boolean isConnected() {
        return connected;
    }

    boolean isLoadError() {
        return loadError;
    }

    boolean isReady() {
        return ready;
    }

    int unread() {
        return unread;
    }

    /** Full config for the current prefs snapshot. */
    private JSONObject settingsConfig() {
        // Categories are sorted so the same set always produces the same text for the signature; a
        // JSONException leaves the object partly filled.
        JSONObject c = new JSONObject();
        try {
            c.put("on", prefs.privacyEnabled());
            c.put("cats", new JSONArray(Prefs.sorted(prefs.categories())));
            c.put("hover", false);
            c.put("blur", prefs.blurStrength());
            c.put("delay", 120);
            c.put("dur", 200);
            c.put("css", "");
            c.put("theme", Themes.config(prefs));
            c.put("hidden", new JSONArray(prefs.hiddenChats()));
            c.put("hiddenSalt", prefs.hiddenSalt());
            c.put("lang", L.ar() ? "ar" : "en");
        } catch (JSONException ignored) {
        }
        return c;
    }

    /** The settings config plus the session's live state. */
    private JSONObject liveConfig() {
        JSONObject c = settingsConfig();
        try {
            c.put("shield", shield);
            // Peek only reaches the page while privacy is on; hiddenOn is the inverse of the
            // reveal flag.
            c.put("peek", peek && prefs.privacyEnabled());
            c.put("hiddenOn", !hiddenRevealed);
        } catch (JSONException ignored) {
        }
        return c;
    }

    /** mobile.js with the current behaviour toggles filled in. */
    private String mobileSource() {
        // Fills the placeholder in mobile.js; if the marker is absent the script is used
        // unchanged.
        return mobileJS.replace("/*VEIL_MOBILE*/null", mobileConfig());
    }

    /** privacy.js with the config, stylesheet and wallpaper filled in. */
    private String privacySource(JSONObject config) {
        // Replaces three markers: the config as JSON, the stylesheet as a quoted string literal
        // and the wallpaper CSS or null.
        String wall = wallCss;
        return privacyJS
                .replace("/*VEIL_CONFIG*/null", config.toString())
                .replace("/*VEIL_CSS*/''", JSONObject.quote(privacyCSS))
                .replace("/*VEIL_WALL*/null", wall == null ? "null" : JSONObject.quote(wall));
    }

    private String mobileConfig() {
        // Pref values are concatenated as written, so each must print as a JSON literal for the
        // page to parse the object.
        return "{\"layout\":" + prefs.phoneLayout()
                + ",\"tapReveal\":" + prefs.tapToReveal()
                + ",\"leaveBlur\":" + prefs.reblurOnLeave()
                + ",\"lock\":" + prefs.lockEnabled()
                + ",\"fab\":" + prefs.fabShown()
                + ",\"lang\":\"" + (L.ar() ? "ar" : "en") + "\"}";
    }

    private String signature() {
        // Covers everything baked into the document-start scripts; live state from liveConfig is
        // excluded, so it never causes re-registration.
        return settingsConfig().toString() + "|" + mobileConfig();
    }

    /** Register the page scripts to run at document start, where supported. */
    private void installScripts() {
        // The signature is recorded even without document-start support, so sync stops re-running
        // this for an unchanged config.
        installedSignature = signature();
        if (!docStart) return;
        // Old handlers are removed first so each script is registered once.
        for (ScriptHandler handler : scripts) handler.remove();
        scripts.clear();
        // Registered in order: mobile, bridge, privacy, then the language prelude just before the
        // E2EE scripts.
        scripts.add(WebViewCompat.addDocumentStartJavaScript(web, mobileSource(), ORIGINS));
        scripts.add(WebViewCompat.addDocumentStartJavaScript(web, bridgeJS, ORIGINS));
        scripts.add(WebViewCompat.addDocumentStartJavaScript(web, privacySource(settingsConfig()), ORIGINS));
        if (!e2Scripts.isEmpty()) {
            scripts.add(WebViewCompat.addDocumentStartJavaScript(web, e2Prelude(), ORIGINS));
        }
        for (String source : e2Scripts) {
            scripts.add(WebViewCompat.addDocumentStartJavaScript(web, source, ORIGINS));
        }
    }

    /** Tells the E2EE scripts the app language. */
    private static String e2Prelude() {
        // Sets window.__veilE2Lang to 'ar' or 'en' for the E2EE scripts.
        return "window.__veilE2Lang=" + (L.ar() ? "'ar'" : "'en'") + ";";
    }

    private void push() {
        // Sends the live config, quiet state, mobile toggles and visibility, each guarded so a
        // page without the target object ignores it.
        eval("window.__veil && window.__veil.set(" + liveConfig() + ")");
        pushQuiet();
        eval("window.__veilMobile && window.__veilMobile.set(" + mobileConfig() + ")");
        eval("window.__veilMobile && window.__veilMobile.shown(" + shown + ")");
    }

    /** Apply current prefs to the WebView and the injected scripts. */
    void sync() {
        // No-op without a WebView; text zoom applies immediately.
        if (web == null) return;
        web.getSettings().setTextZoom(prefs.textZoom());

        // When the wallpaper key changes, the new CSS is pushed live through setWall and kept for
        // later script builds.
        String wall = prefs.wallpaperKind().equals("default") ? null : Themes.wallKey(prefs);
        if (!Objects.equals(wall, lastWallKey)) {
            lastWallKey = wall;
            wallCss = Themes.wallpaperCss(app, prefs);
            eval("window.__veil && window.__veil.setWall("
                    + (wallCss == null ? "null" : JSONObject.quote(wallCss)) + ")");
        }

        // Config baked into the document-start scripts needs them re-installed.
        if (!signature().equals(installedSignature)) {
            installScripts();
        }
        push();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Cancelling and reposting with 40 ms makes a burst of preference writes run one sync.
        main.removeCallbacks(syncSoon);
        main.postDelayed(syncSoon, 40);
    }

    /**
     * Check the live page for each injected script, inject any that is missing,
     * and mark the host ready.
     */
    void ensureInjected() {
        // Skipped without a WebView, while disconnected, or when the URL is not on ORIGIN such as
        // about:blank.
        if (web == null || !connected) return;
        String url = web.getUrl();
        if (url == null || !url.startsWith(ORIGIN)) return;

        // Origin, then the type of each injected global; the E2EE one reads as
        // present while the document is still loading.
        web.evaluateJavascript(
                "[location.origin, typeof window.__veil, "
                        + "typeof window.__veilBridge, typeof window.__veilMobile, "
                        + "(document.readyState === 'loading' ? 'object' : "
                        + "typeof (window.__veilE2 || window.KHBLicence))].join(',')", result -> {
                    // The callback runs later, so the WebView may have been destroyed meanwhile.
                    String actual = unquote(result);
                    if (actual == null || web == null) return;
                    // ORIGIN is 24 characters, so substring(25) drops it and the comma; example
                    // remainder "object,object,undefined,object" means only the mobile global is
                    // missing, so mobile.js is evaluated.
                    if (!actual.startsWith(ORIGIN + ",")) return;
                    String[] part = actual.substring(25).split(",");
                    // Anything but exactly four types is ignored until the next watchdog pass.
                    if (part.length != 4) return;
                    boolean allPresent = true;
                    if (!"object".equals(part[2])) {
                        web.evaluateJavascript(mobileSource(), null);
                        allPresent = false;
                    }
                    if (!"object".equals(part[1])) {
                        web.evaluateJavascript(bridgeJS, null);
                        allPresent = false;
                    }
                    if (!"object".equals(part[0])) {
                        web.evaluateJavascript(privacySource(liveConfig()), null);
                        allPresent = false;
                    }
                    // Only an undefined E2EE global triggers injection, and the 'object' answer
                    // while loading avoids injecting before the document-start copies run.
                    if (!e2Scripts.isEmpty() && "undefined".equals(part[3])) {
                        web.evaluateJavascript(e2Prelude(), null);
                        for (String source : e2Scripts) {
                            web.evaluateJavascript(source, null);
                        }
                        allPresent = false;
                    }
                    if (!allPresent) {
                        Log.w(TAG, "scripts were missing from the page (privacy,bridge,mobile,e2 = "
                                + actual.substring(25) + ") — injected");
                        // After any injection the scripts are re-registered and the live config
                        // pushed, so the page matches current state.
                        installedSignature = "";
                        installScripts();
                        push();
                    }
                    // ready becomes true once per load, and only that transition calls
                    // host.onReady.
                    if (!ready) {
                        ready = true;
                        push();
                        if (host != null) host.onReady();
                    }
                });
    }

    private void eval(String js) {
        // Fire-and-forget; no result is read and a destroyed WebView makes it a no-op.
        if (web != null) web.evaluateJavascript(js, null);
    }

    /**
     * evaluateJavascript returns JSON: decode a string result, stringify any
     * other value, and return null for JSON null or bad input.
     */
    static String unquote(String json) {
        // Examples: "\"abc\"" gives abc, "true" gives "true", "42" gives "42", and "null" or
        // unparsable text gives null.
        if (json == null) return null;
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof String) return (String) value;
            return value == JSONObject.NULL ? null : String.valueOf(value);
        } catch (JSONException e) {
            return null;
        }
    }

    void setShield(boolean on) {
        // An unchanged value returns early so no extra push is sent.
        if (shield == on) return;
        shield = on;
        push();
    }

    void setPeek(boolean on) {
        if (peek == on) return;
        peek = on;
        push();
    }

    boolean peek() {
        return peek;
    }

    boolean hiddenRevealed() {
        return hiddenRevealed;
    }

    /** Reveal hidden chats; they are hidden again after five minutes. */
    void setHiddenRevealed(boolean on) {
        // The timer restarts even when the value is unchanged, so revealing again extends the
        // window to five minutes, 300 000 ms.
        main.removeCallbacks(rehide);
        if (on) main.postDelayed(rehide, 5 * 60_000L);
        if (hiddenRevealed == on) return;
        hiddenRevealed = on;
        push();
    }

    // The open photo, streamed from the page and decoded natively.
    private ByteArrayOutputStream photoBytes;
    /**
     * The id of the photo currently streaming or decoding; a decode result is kept only while it
     * still matches.
     */
    private String photoLoading;
    private Bitmap photo;
    private boolean photoOpen;

    // The open photo's rect in the page, as reported by the page.
    private final RectF photoRect = new RectF();

    // The rect of a veiled open photo, as reported by the page.
    private final RectF veiledRect = new RectF();
    private boolean veiledOpen;

    /** The open photo's bitmap, or null when none / not decoded yet. */
    Bitmap photo() {
        // A bitmap left from a closed photo is not returned.
        return photoOpen ? photo : null;
    }

    RectF photoRect() {
        // A copy, so callers cannot change the stored rect.
        return new RectF(photoRect);
    }

    /** The veiled photo's rect, or null when none is open. */
    RectF veiledPhoto() {
        // A width of 8 px or less counts as no rect; missing page values become NaN, whose
        // comparison is false, so null is returned.
        return (veiledOpen && veiledRect.width() > 8) ? new RectF(veiledRect) : null;
    }

    /** The open photo's rect while its bitmap is still missing, else null. */
    RectF loadingPhoto() {
        // Lets the host show a placeholder over the photo's rect until the decode arrives.
        return (photoOpen && photo == null && photoRect.width() > 8 && photoRect.height() > 8)
                ? new RectF(photoRect) : null;
    }

    /** Decode off the main thread, downsampled to at most 4096 px on the long side. */
    private void decodePhoto(String id, byte[] data) {
        new Thread(() -> {
            Bitmap b = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The bounds pass reads only the size, so the sample size is chosen before any
                // pixels are allocated.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                int sample = 1;
                int maxDim = 4096;
                while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxDim) sample *= 2;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
                b = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                // Apply the EXIF orientation so the bitmap is upright.
                if (b != null) {
                    int rot = 0;
                    try {
                        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
                        int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        // Only the three rotation orientations are applied; every other EXIF value
                        // leaves the bitmap as decoded.
                        if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
                        else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
                        else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
                    } catch (IOException | RuntimeException ignored) {
                    }
                    if (rot != 0) {
                        Matrix m = new Matrix();
                        m.postRotate(rot);
                        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                    }
                }
            } catch (OutOfMemoryError | RuntimeException e) {
                Log.w(TAG, "photo", e);
            }
            final Bitmap decoded = b;
            main.post(() -> {
                // A result for a photo no longer loading or already closed is dropped.
                if (id.equals(photoLoading) && photoOpen) photo = decoded;
            });
        }, "veil-photo").start();
    }

    // PDF viewer: bytes streamed from the page are written to a temp file on
    // pdfIo, then the file is handed to the host.
    private File pdfFile;
    /**
     * pdfLoading is the id of the stream being written; it and pdfOut are used only on pdfIo,
     * apart from the file handed to main at the end.
     */
    private String pdfLoading;
    private String pdfName;
    private FileOutputStream pdfOut;

    /**
     * The file is deleted only while a load is in progress, so a finished file already handed to
     * the host is kept.
     */
    private void pdfDrop() {
        try {
            if (pdfOut != null) pdfOut.close();
        } catch (IOException ignored) {
        }
        if (pdfFile != null && pdfLoading != null) pdfFile.delete();
        pdfOut = null;
        pdfLoading = null;
    }

    private void pdfFailed() {
        // Called on pdfIo, so the host is told on main.
        main.post(() -> {
            if (host != null) host.onPdfFail();
        });
    }

    /** Close the page's document viewer. */
    void closeDocViewer() {
        eval("window.__veilMobile && window.__veilMobile.closeDocViewer && window.__veilMobile.closeDocViewer()");
    }

    /** Ask the page whether its reblur is showing; false without a page. */
    void reblurShown(Consumer<Boolean> result) {
        // Without a WebView the answer is false at once; a null result callback is allowed.
        if (web == null) {
            if (result != null) result.accept(false);
            return;
        }
        web.evaluateJavascript("window.__veilMobile && window.__veilMobile.reblurShown ? String(window.__veilMobile.reblurShown()) : 'false'",
                raw -> {
                    // The page returns a string, which evaluateJavascript encodes as "\"true\"",
                    // so both that and a bare true count.
                    if (result != null) result.accept("\"true\"".equals(raw) || "true".equals(raw));
                });
    }

    /** Ask the page to stop fetching the PDF, then drop the temp file. */
    void cancelPdf() {
        // The drop is queued on pdfIo after any pending chunk writes, so it removes the partly
        // written file last.
        eval("window.__veilMobile && window.__veilMobile.cancelPdf && window.__veilMobile.cancelPdf()");
        pdfIo.execute(this::pdfDrop);
    }

    // ---- Messages from the page --------------------------------------------

    private void onMessage(String raw) {
        // Malformed JSON is ignored; a missing id reads as an empty string.
        JSONObject msg;
        try {
            msg = new JSONObject(raw);
        } catch (JSONException e) {
            return;
        }
        String id = msg.optString("id");
        switch (msg.optString("type")) {
            // The count defaults to 0 when missing; any change refreshes the keep-alive service.
            case "badge":
                {
                    int count = msg.optInt("count", 0);
                    int previous = unread;
                    if (count != previous) {
                        unread = count;
                        KeepAliveService.refresh(app);
                    }
                    // A negative count changes nothing else.
                    if (count < 0) break;
                    // Falling to zero from a positive count clears this account's message
                    // notifications.
                    if (count == 0 && previous > 0) Notifier.cancelMessages(app, accountId);
                    // Example: last seen 3, page hidden, count 5: after 6 s, if still hidden, no
                    // notify came from 5 s before the badge onwards and unread is still above 3, a
                    // catch-up notification is posted; the last seen count is then updated either
                    // way.
                    if (count > prefs.lastUnread(accountId) && !shown) {
                        // Unread rose while hidden: a little later, post a catch-up
                        // notification unless the page notified shortly before.
                        long at = SystemClock.elapsedRealtime();
                        if (catchUp != null) main.removeCallbacks(catchUp);
                        catchUp = () -> {
                            catchUp = null;
                            if (!shown && lastNotify < at - 5000L
                                    && unread > prefs.lastUnread(accountId)) {
                                Notifier.catchUp(app, accountId);
                            }
                            prefs.lastUnread(accountId, Math.max(0, unread));
                        };
                        main.postDelayed(catchUp, 6000);
                        break;
                    }
                    // While a catch-up is pending the stored count is left for it to write.
                    if (catchUp == null) prefs.lastUnread(accountId, count);
                    break;
                }
            case "notify":
                // Recorded before the connection check so a pending catch-up still sees the page
                // notified.
                lastNotify = SystemClock.elapsedRealtime();
                if (!connected) break;
                Notifier.message(app, accountId, id, msg.optString("title"),
                        msg.optString("body"), msg.optString("tag"),
                        msg.optBoolean("hidden") && !hiddenRevealed,
                        msg.optString("sound"));
                break;
            case "view":
                lastView = msg.optString("view");
                if (host != null) host.onView(lastView);
                break;
            case "eye-shown":
                eyeShown = msg.optBoolean("shown");
                if (host != null) host.onEyeShown(eyeShown);
                break;
            case "chrome":
                // Example: "rgb(17, 27, 33)" gives Color.rgb(17, 27, 33); alpha is ignored and
                // text without rgb() sends nothing.
                Integer color = cssColor(msg.optString("bg"));
                if (color != null && host != null) host.onChrome(color);
                break;
            case "read":
                // Drop the notifications of chats the user read in the page.
                JSONArray titles = msg.optJSONArray("titles");
                if (titles != null && titles.length() != 0) {
                    Set<String> read = new HashSet<>();
                    for (int i = 0; i < titles.length(); i++) {
                        read.add(titles.optString(i));
                    }
                    Notifier.cancelChats(app, accountId, read);
                }
                break;
            case "toast":
                L.toast(app, L.t(msg.optString("text")), 0).show();
                break;
            // Example: data "{\"a\":1}" is parsed and a copied in; a plain value such as 5 becomes
            // value; top-level value, payload, sig, url, path and body fill keys still unset.
            case "licence":
                // `data` may be a JSON string or object; its fields are flattened
                // into the request and the answer goes back via __veilE2Licence.
                JSONObject job = new JSONObject();
                try {
                    job.put("op", msg.optString("op"));
                    Object d = msg.opt("data");
                    if (d instanceof String) { try { d = new JSONTokener((String) d).nextValue(); } catch (JSONException ignored) {} }
                    if (d instanceof JSONObject) {
                        JSONObject dj = (JSONObject) d;
                        for (Iterator<String> it = dj.keys(); it.hasNext();) {
                            String k = it.next(); job.put(k, dj.get(k));
                        }
                    } else if (d != null && d != JSONObject.NULL) {
                        job.put("value", d);
                    }
                    for (String k : new String[]{"value", "payload", "sig", "url", "path", "body"}) {
                        if (!job.has(k) && msg.has(k)) job.put(k, msg.get(k));
                    }
                } catch (JSONException ignored) {}
                // The answer is posted to main and passed to window.__veilE2Licence with the
                // request id.
                Licence.handle(app, job, reply -> main.post(() ->
                        eval("window.__veilE2Licence && window.__veilE2Licence("
                                + JSONObject.quote(id) + "," + jsonValue(reply) + ")")));
                break;
            case "clip-begin":
                // A picture streamed from the page, to be put on the clipboard.
                clipId = id;
                clipMime = msg.optString("mime", "image/png");
                // The size only sets the starting capacity: 0 gives 1024 bytes and anything above
                // 32 MiB (33 554 432 bytes) is capped, while the buffer still grows as chunks
                // arrive.
                clipBytes = new ByteArrayOutputStream(
                        Math.max(1024, Math.min(msg.optInt("size"), 32 << 20)));
                break;
            case "clip-chunk":
                if (id.equals(clipId) && clipBytes != null) {
                    try {
                        byte[] piece = Base64.decode(msg.optString("data"), Base64.DEFAULT);
                        clipBytes.write(piece, 0, piece.length);
                    } catch (IllegalArgumentException e) {
                        clipId = null;
                        clipBytes = null;
                    }
                }
                break;
            case "clip-end":
                if (id.equals(clipId) && clipBytes != null) {
                    copyPicture(clipBytes.toByteArray(), clipMime);
                }
                clipId = null;
                clipBytes = null;
                break;
            case "photo-begin":
                // Clearing the bitmap makes loadingPhoto report the rect until the new decode
                // lands.
                photo = null;
                photoLoading = id;
                photoBytes = new ByteArrayOutputStream(
                        Math.max(1024, Math.min(msg.optInt("size"), 32 << 20)));
                break;
            case "photo-chunk":
                if (id.equals(photoLoading) && photoBytes != null) {
                    try {
                        byte[] piece = Base64.decode(msg.optString("data"), Base64.DEFAULT);
                        photoBytes.write(piece, 0, piece.length);
                    } catch (IllegalArgumentException e) {
                        photoLoading = null;
                        photoBytes = null;
                    }
                }
                break;
            case "photo-end":
                // photoLoading stays set so the decode result still matches when it arrives.
                if (id.equals(photoLoading)) {
                    ByteArrayOutputStream done = photoBytes;
                    if (done != null) decodePhoto(id, done.toByteArray());
                }
                photoBytes = null;
                break;
            case "photo-rect":
                // Missing fields read as NaN, which the rect getters treat as no rect.
                photoRect.set((float) msg.optDouble("l"), (float) msg.optDouble("t"),
                        (float) msg.optDouble("r"), (float) msg.optDouble("b"));
                break;
            case "photo-veil":
                // Turning the veil off keeps the old rect, but veiledPhoto then returns null.
                veiledOpen = msg.optBoolean("on");
                if (veiledOpen) {
                    veiledRect.set((float) msg.optDouble("l"), (float) msg.optDouble("t"),
                            (float) msg.optDouble("r"), (float) msg.optDouble("b"));
                }
                break;
            case "layout":
                // Whether the page runs the phone layout.
                phoneLayout = msg.optBoolean("on", true);
                break;
            case "keyboard-away":
                // Keyboard requests are acted on only while this page is on screen.
                if (web != null && shown) {
                    InputMethodManager imm = app.getSystemService(InputMethodManager.class);
                    if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
                }
                break;
            case "escape":
                sendEscape();
                break;
            case "keyboard-show":
                // A field focused from JavaScript alone gets no keyboard, so give
                // the WebView native focus and ask for one.
                if (web != null && shown) {
                    web.requestFocus();
                    InputMethodManager imm = app.getSystemService(InputMethodManager.class);
                    if (imm != null) imm.showSoftInput(web, 0);
                }
                break;
            case "kb-overlay":
                // While on, the keyboard overlays the page instead of resizing it,
                // and its height is reported to the page.
                if (host != null) {
                    Activity act = host.activity();
                    boolean on = msg.optBoolean("on");
                    // Window changes run on the Activity's UI thread; STATE_UNCHANGED keeps the
                    // keyboard's current visibility.
                    if (act != null) act.runOnUiThread(() -> {
                        act.getWindow().setSoftInputMode((on
                                        ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                                        : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
                        imeWatch(act, on);
                    });
                }
                break;
            case "dl-begin":
                // Each stream is passed to the shared Downloads by id.
                downloads.begin(id, msg.optString("name"), msg.optString("mime"));
                break;
            case "dl-chunk":
                downloads.chunk(id, msg.optString("data"));
                break;
            case "dl-end":
                downloads.end(id);
                break;
            case "dl-error":
                downloads.fail(id);
                break;
            // E2EE operations answer through e2Reply, which posts to main.
            case "e2-play-sound":
                e2.playSound(msg.optString("name"));
                break;
            case "e2-open-folder":
                e2.openFolder(host != null ? host.activity() : null, msg.optString("path"));
                break;
            case "e2-pdf":
                e2.pdf(id, msg.optString("fileName"), msg.optString("html"),
                        () -> host != null ? host.activity() : null, this::e2Reply);
                break;
            case "e2-media-begin":
                e2.mediaBegin(id, msg.optString("chat"),
                        msg.optInt("count"), this::e2Reply);
                break;
            case "e2-media-chunk":
                e2.mediaChunk(id, msg.optString("name"),
                        msg.optString("mime"), msg.optInt("seq"),
                        msg.optBoolean("last"), msg.optString("data"), this::e2Reply);
                break;
            case "e2-media-end":
                e2.mediaEnd(id, this::e2Reply);
                break;
            case "e2-translate":
                e2.translate(id, msg.optJSONArray("texts"),
                        msg.optString("to"), this::e2Reply);
                break;
            case "e2-hide-state":
                // Which sides the E2EE scripts hide, and whether the screen is open.
                e2List = msg.optBoolean("list");
                e2Chat = msg.optBoolean("chat");
                // The screen flag defaults to true, and the first report marks the state as known.
                e2Screen = msg.optBoolean("screen", true);
                e2Known = true;
                if (host != null) host.onE2Hide(e2List, e2Chat);
                break;
            case "hidden-row":
                if (host != null) host.onHiddenRow(msg.optString("action"), msg.optString("fp"));
                break;
            case "hide-chat":
                if (host != null) host.onHideChat(msg.optString("fp"), msg.optBoolean("unhide"));
                break;
            case "veil-tool":
                if (host != null) host.onTool(msg.optString("tool"));
                break;
            case "photo":
                photoOpen = msg.optBoolean("on");
                // Closing clears all photo state, so a decode still running is discarded.
                if (!photoOpen) {
                    photo = null;
                    photoLoading = null;
                    photoBytes = null;
                    // A veiled close is not reported to the host.
                    if (host != null && !msg.optBoolean("veiled")) host.onPhotoClosed();
                }
                break;
            case "pdf-wait":
                if (host != null) host.onPdfWait(msg.optBoolean("shown"));
                break;
            case "pdf-begin":
                // The name is read on main before the work moves to pdfIo.
                final String pdfWantName = msg.optString("name");
                // Off main: drop the previous temp file and open a fresh one.
                pdfIo.execute(() -> {
                    pdfDrop();
                    try {
                        File dir = new File(app.getCacheDir(), "veil-pdf");
                        if (!dir.isDirectory()) dir.mkdirs();
                        pdfFile = new File(dir, "doc-" + System.currentTimeMillis() + ".pdf");
                        pdfOut = new FileOutputStream(pdfFile);
                        // pdfLoading is set only once the file is open, so chunks after a failed
                        // open are ignored.
                        pdfLoading = id;
                        pdfName = pdfWantName;
                    } catch (IOException ex) {
                        pdfDrop();
                        pdfFailed();
                    }
                });
                break;
            case "pdf-chunk":
                // The base64 text is captured here and decoded on pdfIo.
                final String b64 = msg.optString("data");
                pdfIo.execute(() -> {
                    if (!id.equals(pdfLoading) || pdfOut == null) return;
                    try {
                        // A write or decode failure drops the partial file and tells the host.
                        byte[] piece = Base64.decode(b64, Base64.DEFAULT);
                        pdfOut.write(piece);
                    } catch (IOException | IllegalArgumentException ex) {
                        pdfDrop();
                        pdfFailed();
                    }
                });
                break;
            case "pdf-end":
                pdfIo.execute(() -> {
                    if (!id.equals(pdfLoading) || pdfOut == null) return;
                    try {
                        pdfOut.close();
                    } catch (IOException ignored) {
                    }
                    pdfOut = null;
                    pdfLoading = null;
                    final File done = pdfFile;
                    final String name = pdfName;
                    // The host takes the finished file; with no host attached it is deleted.
                    main.post(() -> {
                        if (host != null) host.onPdf(done, name);
                        else done.delete();
                    });
                });
                break;
            case "pdf-fail":
                // The drop runs on pdfIo while the host is told at once on main.
                pdfIo.execute(this::pdfDrop);
                if (host != null) host.onPdfFail();
                break;
            case "open-failed":
                if (host != null) host.onOpenFailed(msg.optString("text"), msg.optBoolean("opened"));
                break;
            case "share-failed":
                if (host != null) host.onShareFailed(
                        msg.optString("text"), msg.optBoolean("opened"), msg.optBoolean("caption"));
                break;
            case "ed-area":
                if (host != null) {
                    boolean on = msg.optBoolean("on");
                    // Rects are sent as left, top, right, bottom; canvas is null when off, and sel
                    // and p are used only when they hold exactly four numbers.
                    float[] canvas = on
                            ? new float[]{(float) msg.optDouble("l"), (float) msg.optDouble("t"),
                            (float) msg.optDouble("r"), (float) msg.optDouble("b")} : null;
                    float[] selection = null;
                    JSONArray sel = msg.optJSONArray("sel");
                    if (sel != null && sel.length() == 4) {
                        selection = new float[]{(float) sel.optDouble(0), (float) sel.optDouble(1),
                                (float) sel.optDouble(2), (float) sel.optDouble(3)};
                    }
                    float[] photo = null;
                    JSONArray picture = msg.optJSONArray("p");
                    if (picture != null && picture.length() == 4) {
                        photo = new float[]{(float) picture.optDouble(0), (float) picture.optDouble(1),
                                (float) picture.optDouble(2), (float) picture.optDouble(3)};
                    }
                    host.onEdArea(on, canvas, selection, photo, msg.optBoolean("shown", true));
                }
                break;
            // Unknown message types are ignored.
            default:
                break;
        }
    }

    /** The view the page last reported. */
    private String lastView = "";

    String lastView() {
        return lastView;
    }

    boolean eyeShown() {
        return eyeShown;
    }

    /** Whether the page runs the phone layout; assumed until it reports. */
    private boolean phoneLayout = true;
    /** Last hide state reported by the E2EE scripts. */
    private boolean e2List, e2Chat, e2Known;
    /**
     * Assumed open until the E2EE scripts report.
     */
    private boolean e2Screen = true;

    boolean e2ListHidden() {
        return e2List;
    }

    boolean e2ChatHidden() {
        // A hidden chat counts only while the chat screen is open.
        return e2Chat && e2Screen;
    }

    /** A chat is known to be open and not hidden. */
    boolean e2ChatShown() {
        return e2Known && !e2Chat && e2Screen;
    }

    boolean e2NoBarEye() {
        // True only after an E2EE report, and only when the page is not in the phone layout.
        return e2Known && !phoneLayout;
    }

    /** Push an async native result back into the page's E2EE scripts, on the main thread. */
    private void e2Reply(JSONObject reply) {
        // The reply's JSON text is inlined as a JavaScript object literal; posting lets callers
        // answer from any thread.
        main.post(() -> eval("window.__veilE2 && window.__veilE2.reply && "
                + "window.__veilE2.reply(" + reply + ")"));
    }

    /** A reply value as JavaScript: strings quoted, null as null, anything else as is. */
    private static String jsonValue(Object value) {
        // Examples: "ok" becomes "\"ok\"", 3 becomes "3", and a JSONObject becomes its JSON text.
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    /** Toggle an E2EE-hidden side; answers its new state, or null when the page can't. */
    void e2Toggle(String side, Callback<JSONObject> done) {
        // Without a WebView the answer is null at once.
        if (web == null) {
            done.done(null);
            return;
        }
        // The chat side prefers tap() when the page defines it, else toggle('chat').
        String call = "chat".equals(side) ? "typeof h.tap==='function'?h.tap():h.toggle('chat')"
                : "h.toggle(" + JSONObject.quote(side) + ")";
        web.evaluateJavascript("(function(){var h=window.__veilE2Hide;if(!h||typeof h.toggle!=='function')return 'none';var s="
                + call + ";if(!s||typeof s!=='object')return 'none';return JSON.stringify(s);})()", raw -> {
            String v = unquote(raw);
            // 'none' means the page has no hider or got no state object back.
            if (v == null || "none".equals(v)) {
                done.done(null);
                return;
            }
            try {
                JSONObject state = new JSONObject(v);
                // Only keys in the answer update the cached flags; malformed JSON answers an empty
                // object, not null, so the caller knows the page did respond.
                if (state.has("list")) e2List = state.optBoolean("list");
                if (state.has("chat")) e2Chat = state.optBoolean("chat");
                done.done(state);
            } catch (JSONException e) {
                done.done(new JSONObject());
            }
        });
    }

    /** Show the licence screen once its script has loaded, retrying for up to 10 s. */
    void showLicence() {
        // Retries up to 40 times at 250 ms apart, 10 s in all.
        eval("(function t(n){if(window.KHBLicence&&window.KHBLicence.show)window.KHBLicence.show();else if(n<40)setTimeout(function(){t(n+1)},250);})(0)");
    }

    /** The colour of a CSS rgb()/rgba() value, or null. */
    private static Integer cssColor(String css) {
        Matcher m = Pattern.compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)")
                .matcher(css == null ? "" : css);
        if (!m.find()) return null;
        return Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)));
    }

    /** A notification was tapped: open its chat in the page. */
    void clickNotification(String tag) {
        // Sends the tag to the bridge, then asks the mobile script to show the chat.
        eval("window.__veilBridge && window.__veilBridge.click(" + JSONObject.quote(tag) + ")");
        eval("window.__veilMobile && window.__veilMobile.showChat()");
    }

    /** Load a chat with a phone number, optionally with text filled in. */
    void openChat(String phone, String text) {
        if (web == null) return;
        // Only the text is URI-encoded; the phone goes in as given, and the load skips the
        // language cookie.
        String url = "https://web.whatsapp.com/send?phone=" + phone
                + (text != null && !text.isEmpty() ? "&text=" + Uri.encode(text) : "");
        // Sets the same flags as load, so the watchdog treats this page as the live one.
        connected = true;
        loaded = true;
        ready = false;
        web.loadUrl(url);
    }

    /** The page's currently open chat, or null. */
    void currentChat(Callback<JSONObject> done) {
        if (web == null) { done.done(null); return; }
        web.evaluateJavascript("JSON.stringify(window.__veil ? window.__veil.currentChat() : null)", raw -> {
            String v = unquote(raw);
            // A JSON null or missing answer gives null; malformed JSON also gives null.
            try { done.done(v == null || v.equals("null") ? null : new JSONObject(v)); }
            catch (JSONException e) { done.done(null); }
        });
    }

    /** The targets reported by mobile.js; empty when there are none. */
    void targets(Callback<JSONArray> done) {
        if (web == null) { done.done(new JSONArray()); return; }
        web.evaluateJavascript("window.__veilMobile && window.__veilMobile.targets ? window.__veilMobile.targets() : '[]'", raw -> {
            String v = unquote(raw);
            // Whether the page returns an array or its JSON text, unquote yields JSON array text;
            // anything unparsable gives an empty array.
            try { done.done(new JSONArray(v == null || v.equals("null") ? "[]" : v)); }
            catch (JSONException e) { done.done(new JSONArray()); }
        });
    }

    /** The active target reported by mobile.js, or null. */
    void activeTarget(Callback<JSONObject> done) {
        if (web == null) { done.done(null); return; }
        // A 'null' string or a missing answer gives null.
        web.evaluateJavascript("window.__veilMobile && window.__veilMobile.activeTarget ? window.__veilMobile.activeTarget() : 'null'", raw -> {
            String v = unquote(raw);
            try { done.done(v == null || v.equals("null") ? null : new JSONObject(v)); }
            catch (JSONException e) { done.done(null); }
        });
    }

    /** Open a hidden chat by its fingerprint. */
    void openHidden(String fingerprint) {
        // The fingerprint is quoted as a JavaScript string literal.
        eval("window.__veilMobile && window.__veilMobile.openHidden && window.__veilMobile.openHidden("
                + JSONObject.quote(fingerprint) + ")");
    }

    /** Open a chat in the page by its id or phone number, with text for its composer. */
    void openTarget(String chatId, String text, String phone) {
        // Missing text or phone are sent as empty strings.
        eval("window.__veilMobile && window.__veilMobile.openTarget("
                + JSONObject.quote(chatId) + "," + JSONObject.quote(text == null ? "" : text)
                + "," + JSONObject.quote(phone == null ? "" : phone) + ")");
    }

    /** Stream the shared files into the page in base64 chunks off the main thread,
     *  then let the page share them; {@code done} runs when that can't happen. */
    void shareTo(Share packet, String chatId, String phone, String text,
                 Runnable done) {
        // Without a WebView done runs at once on the caller's thread.
        if (web == null) { done.run(); return; }
        new Thread(() -> {
            // Each step waits for the page to answer true; a false answer or a 20 s timeout stops
            // the stream.
            boolean ok = evalWait("window.__veilMobile && window.__veilMobile.shareBegin ? window.__veilMobile.shareBegin() : false");
            // 393 216 bytes is a multiple of 3, so each full chunk encodes to base64 without
            // padding and decodes on its own.
            final int CHUNK = 384 * 1024;   // divisible by 3 -> base64 chunks decode alone
            byte[] buf = new byte[CHUNK];
            for (Share.Item item : packet.files) {
                if (!ok) break;
                ok = evalWait("window.__veilMobile.shareFile(" + JSONObject.quote(item.name)
                        + "," + JSONObject.quote(item.mime) + ")");
                try (InputStream in = new FileInputStream(item.file)) {
                    while (ok) {
                        // Fill the buffer as far as the file allows.
                        int n = 0;
                        // Reads until the buffer is full or the file ends, so only a file's last
                        // chunk is short.
                        while (n < buf.length) {
                            int read = in.read(buf, n, buf.length - n);
                            if (read <= 0) break;
                            n += read;
                        }
                        if (n <= 0) break;
                        ok = evalWait("window.__veilMobile.shareChunk('"
                                + Base64.encodeToString(buf, 0, n, Base64.NO_WRAP) + "')");
                    }
                } catch (IOException e) {
                    ok = false;
                }
            }
            // Clears the packet whether or not staging succeeded.
            packet.clear();
            final boolean staged = ok;
            // On success the page is asked to share; on any failure, or a destroyed WebView, done
            // runs on main.
            main.post(() -> {
                if (staged && web != null) {
                    eval("window.__veilMobile.shareTo(" + JSONObject.quote(chatId) + "," + JSONObject.quote(phone) + "," + JSONObject.quote(text) + ")");
                    return;
                }
                done.run();
            });
        }, "veil-share").start();
    }

    /** Run JS on the main thread and wait up to 20 s for it to return true.
     *  Call off the main thread. */
    private boolean evalWait(String js) {
        // The one-element array carries the result out of the lambda; a destroyed WebView counts
        // down with false.
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] ok = {false};
        main.post(() -> {
            if (web == null) { latch.countDown(); return; }
            web.evaluateJavascript(js, raw -> { ok[0] = "true".equals(raw); latch.countDown(); });
        });
        // Called on the main thread, the posted evaluation could not run until the wait ended, so
        // it would return false after 20 s.
        try { return latch.await(20, TimeUnit.SECONDS) && ok[0]; }
        catch (InterruptedException e) { return false; }
    }

    /** Insert text into the page's message composer. */
    void insertText(String text, Callback<Boolean> done) {
        // Without a WebView the answer is false; otherwise true only when the page returns the
        // boolean true.
        if (web == null) { done.done(false); return; }
        web.evaluateJavascript("window.__veilFocusUntil = Date.now() + 3000; window.__veil ? window.__veil.insertText(" + JSONObject.quote(text) + ") : false",
                raw -> done.done("true".equals(raw)));
    }

    /** Send an Escape key press to the page. */
    void sendEscape() {
        if (web == null) return;
        // Focus first so the key events reach the page; the up event is stamped 20 ms after the
        // down.
        web.requestFocus();
        long now = SystemClock.uptimeMillis();
        web.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE, 0));
        web.dispatchKeyEvent(new KeyEvent(now, now + 20, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE, 0));
    }

    /** Open a link in another app. */
    private void openExternal(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // BROWSABLE limits targets to apps that accept browsable links; NEW_TASK is needed
            // when starting from the application context.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            (host != null ? host.activity() : app).startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // A missing handler or a refused start only shows a toast.
            L.toast(app, "No app can open this link", 0).show();
        }
    }

    /**
     * Ask the page what back should do; "exit" when there is no page.
     */
    void back(Callback<String> done) {
        // Without a page, or while disconnected, back answers "exit" at once.
        if (web == null || !connected) {
            done.done("exit");
            return;
        }
        web.evaluateJavascript("window.__veilMobile ? window.__veilMobile.back() : 'exit'", raw -> {
            String action = unquote(raw);
            done.done(action == null ? "exit" : action);
        });
    }

    /**
     * The layout report of mobile.js.
     */
    void layoutReport(Callback<String> done) {
        if (web == null) {
            done.done(null);
            return;
        }
        // The fallback is a JSON-quoted string, so unquote turns it into plain text.
        web.evaluateJavascript(
                "window.__veilMobile ? window.__veilMobile.report() : '\"no layout script\"'",
                raw -> done.done(unquote(raw)));
    }

    /**
     * Events the web layer reports to the screen showing it.
     */
    interface Host {
        /**
         * The Activity showing the WebView; it becomes the WebView's base context on attach and
         * starts external links.
         */
        Activity activity();

        /**
         * Called when the injector first confirms the scripts after a load, and after a renderer
         * crash is handled.
         */
        void onReady();

        /**
         * Called for a main-frame load failure while connected.
         */
        void onLoadError();

        /**
         * The host must complete the callback, since the chrome client reports the chooser as
         * handled.
         */
        void chooseFiles(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params);

        /**
         * Only requests from the web client's host reach the screen.
         */
        void requestMedia(PermissionRequest request);

        void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void hideCustomView();

        void onPdfWait(boolean show);

        /**
         * The host receives the finished temp file and its display name.
         */
        void onPdf(File path, String name);

        void onPdfFail();

        void onPhotoClosed();

        void onChrome(int color);

        void onView(String view);

        void onEyeShown(boolean shown);

        /** The E2EE hide state changed. */
        default void onE2Hide(boolean listHidden, boolean chatHidden) {
        }

        /** Edit area state from mobile.js. */
        default void onEdArea(boolean on, float[] canvas, float[] selection,
                              float[] photo, boolean shown) {
        }

        void onTool(String name);

        void onOpenFailed(String text, boolean opened);

        default void onShareFailed(String text, boolean opened, boolean caption) {
        }

        void onHiddenRow(String action, String fingerprint);

        void onHideChat(String fingerprint, boolean unhidden);

    }

    /**
     * Handles navigation, load progress, errors and renderer crashes for the current WebView only.
     */
    private final class Client extends WebViewClient {
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // Zoom back out whenever the page scale goes past the default.
            final float density = view.getResources().getDisplayMetrics().density;
            // Example: density 2.75 and a new scale of 3.3 give zoomBy(2.75 / 3.3, about 0.83);
            // the clamp to 0.01 through 1 means it only zooms out, and a 1% margin skips rounding
            // noise.
            if (view != web || newScale <= density * 1.01f) return;
            view.post(() -> {
                if (view != web) return;
                view.zoomBy(Math.max(0.01f, Math.min(1f, density / newScale)));
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri link = request.getUrl();
            String scheme = link.getScheme() == null ? "" : link.getScheme();
            // Subframe navigations are left to the WebView.
            if (!request.isForMainFrame()) return false;
            if (scheme.equals("https") && "web.whatsapp.com".equals(link.getHost())) {
                return false;
            }
            // about: and blob: load in place; anything else is blocked, and
            // tapped external links open in another app.
            if (scheme.equals("about") || scheme.equals("blob")) return false;
            boolean external = !scheme.equals("intent") && !scheme.equals("javascript")
                    && !scheme.equals("file") && !scheme.equals("content");
            if (external && request.hasGesture()) {
                openExternal(link);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (url != null && url.startsWith(ORIGIN)) {
                // A new on-origin page is not ready until the injector confirms its scripts.
                ready = false;
                // Path only; query and fragment are not logged.
                Log.i(TAG, "page load " + url.replaceAll("[?#].*", ""));
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Checking at commit and again at finish catches scripts missing early and scripts
            // lost during load.
            ensureInjected();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ensureInjected();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures and errors after disconnect are ignored; loadError lets the
            // network callback retry.
            if (request.isForMainFrame() && connected) {
                loadError = true;
                if (host != null) host.onLoadError();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells WebView the crash was handled; a crash of an older view needs
            // no work.
            if (view != web) return true;
            // Recreate the WebView in place and reload it.
            ViewGroup parent = (ViewGroup) web.getParent();
            // The new WebView goes back at the same index with the same visibility.
            int index = parent == null ? -1 : parent.indexOfChild(web);
            int visibility = web.getVisibility();
            if (parent != null) parent.removeView(web);
            web.destroy();
            ready = false;
            createWebView();
            if (parent != null) {
                web.setVisibility(visibility);
                parent.addView(web, index, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Only a connected page is loaded again; the host is told through onReady once the new
            // view is in place.
            if (connected) load();
            if (host != null) host.onReady();
            return true;
        }
    }

    /** A WebView that always reports its window as visible to the page. */
    private static final class AlwaysVisibleWebView extends WebView {
        AlwaysVisibleWebView(Context context) {
            super(context);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            // Passes VISIBLE whatever the real state, so the page is not told its window went
            // hidden.
            super.onWindowVisibilityChanged(View.VISIBLE);
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Without a screen the chooser is cancelled with null; returning true means the
            // callback has been handled.
            if (host == null) {
                callback.onReceiveValue(null);
                return true;
            }
            host.chooseFiles(callback, params);
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            // Requests from any other host, or with no screen attached, are denied.
            if (origin == null || !"web.whatsapp.com".equals(origin.getHost()) || host == null) {
                request.deny();
                return;
            }
            host.requestMedia(request);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Without a screen the custom view is dismissed at once.
            if (host == null) {
                callback.onCustomViewHidden();
                return;
            }
            host.showCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            if (host != null) host.hideCustomView();
        }

        /** A blank 1×1 poster for video elements. */
        @Override
        public Bitmap getDefaultVideoPoster() {
            // A blank bitmap replaces WebView's default poster.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    private final class JsBridge {
        @JavascriptInterface
        public void postMessage(String data) {
            // JavaScript interface calls arrive on a WebView background thread, so handling moves
            // to main.
            main.post(() -> onMessage(data));
        }
    }

    /** Clipboard picture being streamed in from the page. */
    private String clipId, clipMime;
    /**
     * Grows as clip-chunk messages arrive; cleared at clip-end or on bad data.
     */
    private ByteArrayOutputStream clipBytes;

    /** Write the picture to the cache and put its content URI on the clipboard,
     *  replacing any earlier copy. */
    private void copyPicture(byte[] bytes, String mime) {
        new Thread(() -> {
            try {
                File dir = new File(app.getCacheDir(), "veil-clip");
                // The folder is emptied first so only the newest copied picture stays in the
                // cache.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder");
                File[] old = dir.listFiles();
                if (old != null) for (File f : old)
                    f.delete();
                // Example: "image/jpeg" gives .jpg, a webp type gives .webp, anything else .png.
                String ext = mime != null && mime.contains("jpeg") ? ".jpg"
                        : mime != null && mime.contains("webp") ? ".webp" : ".png";
                File f = new File(dir, "picture-" + System.currentTimeMillis() + ext);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(bytes);
                }
                // The file is shared through a content URI from FilesProvider.
                Uri uri = FilesProvider.clipUri(f);
                // Android 13 and later confirm the copy themselves.
                main.post(() -> {
                    ClipboardManager cm = app.getSystemService(ClipboardManager.class);
                    if (cm != null) cm.setPrimaryClip(ClipData.newUri(app.getContentResolver(), "Picture", uri));
                    // Below API 33 the app shows its own confirmation toast.
                    if (Build.VERSION.SDK_INT < 33)
                        L.toast(app, L.t("Copied"), 0).show();
                });
            } catch (Exception e) {
                // Any failure, including a missing folder, is logged and reported with a toast.
                Log.w(TAG, "copy picture", e);
                main.post(() -> L.toast(app, L.t("Couldn't copy the picture"), 0).show());
            }
        }).start();
    }

    private ViewTreeObserver.OnGlobalLayoutListener imeListener;
    /** The Activity whose window imeListener was added to; removal goes there. */
    private Activity imeAct;
    /**
     * Keyboard height (dp) last sent to the page; -1 forces the first reading to be sent.
     */
    private int imeSent = -1;

    /** While on, report the keyboard height in dp to the page on every layout change. */
    private void imeWatch(Activity act, boolean on) {
        // Any earlier listener is removed from the Activity it was added to, even when act
        // differs.
        View decor = act.getWindow().getDecorView();
        if (imeListener != null) {
            imeAct.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(imeListener);
            imeListener = null;
            imeAct = null;
        }
        // -1 makes the first reading reach the page even when the keyboard height is 0.
        imeSent = -1;
        if (!on) return;
        imeListener = () -> {
            if (web == null) return;
            WindowInsets wi = decor.getRootWindowInsets();
            if (wi == null) return;
            // API 30+ reads the IME inset; older versions use the system window bottom minus the
            // stable bottom, floored at 0.
            int raw = Build.VERSION.SDK_INT >= 30
                    ? wi.getInsets(WindowInsets.Type.ime()).bottom
                    : Math.max(0, wi.getSystemWindowInsetBottom() - wi.getStableInsetBottom());
            // Example: 840 px at density 2.625 sends 320 dp; an unchanged height is not sent
            // again.
            int h = Math.round(raw / act.getResources().getDisplayMetrics().density);
            if (h == imeSent) return;
            imeSent = h;
            web.evaluateJavascript("window.__veilImeH=" + h + ";dispatchEvent(new Event('veil-ime'))", null);
        };
        imeAct = act;
        decor.getViewTreeObserver().addOnGlobalLayoutListener(imeListener);
        // Forces a layout pass so the first height is reported at once.
        decor.requestLayout();
    }

    void edShow() {
        // No-op without a WebView or without edShow in the page.
        if (web != null) web.evaluateJavascript(
                "window.__veilMobile && window.__veilMobile.edShow && window.__veilMobile.edShow()", null);
    }

    void edPinch(String kind, float l, float t, float r, float b) {
        if (web == null) return;
        web.evaluateJavascript(pinchJs(kind, l, t, r, b), null);
    }

    /**
     * kind sits between single quotes as given, and the floats print in Java's format such as
     * 12.5.
     */
    private static String pinchJs(String kind, float l, float t, float r, float b) {
        return "window.__veilMobile && window.__veilMobile.edPinch && "
                + "window.__veilMobile.edPinch('" + kind + "'," + l + "," + t + "," + r + "," + b + ")";
    }

    /**
     * Single-value callback for asynchronous answers from the page.
     */
    interface Callback<T> {
        void done(T value);
    }

}
