/*
 * Opens SettingsActivity with Robolectric and drives it by tapping rows found by their text or
 * content description. It then checks Prefs, Scheduled, alarms, accounts and WebHost. Each tap is
 * followed by a main-looper idle, so posted dialogs and updates appear before the next lookup. One
 * test installs three shadows on androidx.webkit that report multi-profile support, hand out a
 * single shared profile and refuse to delete a profile whose host still exists, so a second number
 * can be listed and removed. Scheduled items and accounts outlive a test, so each test first
 * writes what it reads.
 */
package app.veil.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ServiceWorkerController;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.ProfileStoreImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen through its own rows. Prefs is a process-wide singleton, so each test sets what it reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fetched once; as a process-wide singleton, it sees every change the screen makes.
     */
    private final Prefs prefs = Prefs.get(app);

    @Test
    public void categoryRowAndPresetChipChangePrefs() {
        // Starting from strict, tapping Messages turns that one category off.
        prefs.applyPreset(Prefs.PRESET_STRICT);
        View page = open(null);
        click(page, "Messages");
        // strict without messages is exactly balanced
        assertFalse(prefs.categories().contains("messages"));
        assertEquals(Prefs.PRESET_BALANCED, prefs.activePreset());
        // The Maximum chip replaces the whole preset, not just one category.
        click(page, "Maximum");
        assertEquals(Prefs.PRESET_MAXIMUM, prefs.activePreset());
        assertTrue(prefs.isBlurring("typing"));
    }

    @Test
    public void toolsOpensAtToolsAndAQuickReplyEditPersists() {
        prefs.quickReplies(new ArrayList<>(Arrays.asList("On my way!", "Thank you!")));
        // The "tools" section extra makes the screen open scrolled to the Quick replies header.
        View page = open("tools");
        View header = find(page, "Quick replies");
        // The header's grandparent is taken to be the ScrollView, so this depends on that nesting.
        ScrollView scroll = (ScrollView) header.getParent().getParent();
        int max = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        assertTrue(scroll.getScrollY() > 0);
        // The scroll is clamped at its end. With the header at 1200, content 1500 tall and a
        // viewport of 800, max is 700, so scrollY must be 700, not 1200.
        assertEquals(Math.min(header.getTop(), max), scroll.getScrollY());

        click(page, "On my way!");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(edit.getWindow().getDecorView(), null)).setText("Running late");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The edited reply keeps its place, and the other reply is untouched.
        assertEquals(Arrays.asList("Running late", "Thank you!"), prefs.quickReplies());
    }

    @Test
    public void deletingAScheduledMessageRemovesItAndItsAlarm() {
        // Removes every earlier item and adds one, so exactly one alarm is expected.
        scheduleSam();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // row climbs from the "Sam" label to its tappable row, and Delete is then looked up only
        // inside that row.
        View row = row(find(open(null), "Sam"));
        find(row, "Delete").performClick();
        assertTrue(Scheduled.all(app).isEmpty());
        // Both the stored item and its AlarmManager alarm must be gone.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    @Config(instrumentedPackages = "androidx.webkit", shadows = {MultiProfile.class, Profiles.class, ProfileOf.class})
    public void removingANumberDiscardsItsHost() {
        prefs.accountsJson("[{\"id\":\"main\",\"name\":\"My WhatsApp\"},{\"id\":\"b2\",\"name\":\"Work\"}]");
        // Building the host for b2 gives the removal a live WebHost to discard.
        WebHost host = WebHost.get(app, Accounts.find(app, "b2"));
        View page = open(null);
        click(page, "Work");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);   // Remove
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Accounts.find(app, "b2"));
        // The same host object must be gone from WebHost.all(), not only the account.
        assertFalse(WebHost.all().contains(host));
        assertTrue(prefs.pendingProfileDeletes().isEmpty());   // deleted at once, not queued
        // The list is redrawn without Work and still shows the first number.
        assertTrue(find(page, "Work") == null && find(page, "My WhatsApp") != null);
    }

    @Test
    public void aCancelledTimeLeavesTheChosenDateShown() {
        Scheduled.Item item = scheduleSam();
        click(open(null), "Sam");
        View edit = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Rebuilt from fireAt with the default locale's medium date and short time; the screen
        // must show exactly this text.
        TextView when = (TextView) find(edit, "Remind me " + java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(new java.util.Date(item.fireAt)));
        when.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // One year ahead, so the new date is easy to tell apart in the label.
        int year = date.getDatePicker().getYear() + 1;
        date.updateDate(year, date.getDatePicker().getMonth(), date.getDatePicker().getDayOfMonth());
        // Accepting the date leads to a second dialog, whose negative button the next step
        // presses.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The label must already show the new year even though the second dialog was cancelled.
        assertTrue(when.getText().toString(), when.getText().toString().contains(String.valueOf(year)));
    }

    @Test
    public void renamingTheFirstNumberKeepsTheOthersStored() {
        // Without multi-profile support only the first number is listed; the second stays stored.
        prefs.accountsJson("[{\"id\":\"main\",\"name\":\"My WhatsApp\"},{\"id\":\"b2\",\"name\":\"Work\"}]");
        click(open(null), "My WhatsApp");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);   // Rename
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(rename.getWindow().getDecorView(), null)).setText("Personal");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new name lands on main, and b2 is still in the stored JSON although only the first
        // number was listed.
        assertEquals("Personal", Accounts.find(app, "main").name);
        assertTrue(prefs.accountsJson(), prefs.accountsJson().contains("\"b2\""));
    }

    /** The only scheduled message: to Sam, an hour from now. */
    private Scheduled.Item scheduleSam() {
        // Scheduled items persist across tests, so the earlier ones are removed by id first.
        for (Scheduled.Item old : Scheduled.all(app)) Scheduled.remove(app, old.id);
        Scheduled.Item item = new Scheduled.Item();
        item.label = "Sam";
        item.phone = "971501234567";
        item.text = "Lunch?";
        // 3,600,000 ms is one hour after now.
        item.fireAt = System.currentTimeMillis() + 3_600_000L;
        Scheduled.add(app, item);
        return item;
    }

    private View open(String section) {
        // With a null section the extra is still added, holding null.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("section", section);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs posted work, such as the scroll to a section, before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView();
    }

    /** The first view whose text or content description is this, or the first EditText for null. */
    private static View find(View v, String text) {
        // A null text matches the first EditText. Otherwise a TextView's text, or any view's
        // content description, must equal the text; String.valueOf makes a missing description
        // "null". The search is depth first, so the first match in tree order wins.
        if (text == null ? v instanceof EditText
                : (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                        || text.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The tappable row (or chip) around a view. */
    private static View row(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    private static void click(View page, String text) {
        // Runs the click's posted work, such as a dialog showing, before the caller looks for it.
        row(find(page, text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Multi-profile WebView, which Robolectric's WebView lacks, so more than one number exists. */
    @Implements(ApiFeature.class)
    public static class MultiProfile {
        /**
         * The shadowed feature; its public name decides the answer.
         */
        @RealObject private ApiFeature real;

        @Implementation
        public boolean isSupportedByWebView() {
            // androidx reads profiles as supported only with multi-process on
            return Arrays.asList(WebViewFeature.MULTI_PROFILE, WebViewFeature.MULTI_PROCESS)
                    .contains(real.getPublicFeatureName());
        }
    }

    /** A profile store whose profiles all share Robolectric's cookie jar; nothing is kept. */
    @Implements(ProfileStoreImpl.class)
    public static class Profiles {
        @Implementation
        public static ProfileStore getInstance() {
            // Every name gets this same profile, so all hosts share Robolectric's cookie jar and
            // web storage.
            Profile profile = new Profile() {
                public String getName() { return "veil"; }
                public CookieManager getCookieManager() { return CookieManager.getInstance(); }
                public WebStorage getWebStorage() { return WebStorage.getInstance(); }
                public GeolocationPermissions getGeolocationPermissions() { return null; }
                public ServiceWorkerController getServiceWorkerController() { return null; }
            };
            return new ProfileStore() {
                public Profile getOrCreateProfile(String name) { return profile; }
                // getProfile and getAllProfileNames report nothing stored.
                public Profile getProfile(String name) { return null; }
                public List<String> getAllProfileNames() { return Collections.emptyList(); }
                // As WebView does, a profile still in use by a WebView is refused.
                public boolean deleteProfile(String name) {
                    // A host still listed as "veil-" plus its account id counts as in use, so
                    // deleting a removed number's profile while its host exists throws instead of
                    // succeeding.
                    if (WebHost.all().stream().anyMatch(h -> name.equals("veil-" + h.accountId))) throw new IllegalStateException("in use");
                    return true;
                }
            };
        }
    }

    /**
     * setProfile does nothing, and multi-process is reported on for every caller.
     */
    @Implements(WebViewCompat.class)
    public static class ProfileOf {
        @Implementation
        public static void setProfile(WebView web, String name) {
        }

        @Implementation
        public static boolean isMultiProcessEnabled() {
            return true;
        }
    }
}
