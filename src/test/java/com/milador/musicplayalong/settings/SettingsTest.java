/*
 * Drives the settings, privacy, notification, version and contact screens inside Robolectric,
 * starting each test from the Me tab of the signed-in member 100001. Each test then checks the
 * effect where it lands: in the server's state, in SharedPrefManager, or in the Intent that a
 * screen queues. Server calls are asynchronous, so the tests wait with waitFor for the screen to
 * finish or for data to load before reading server.state(). The system-settings test reads the
 * stored values before clicking, so it passes whatever the defaults are.
 */
package com.milador.musicplayalong.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.user.AppVersionActivityV3;
import com.milador.musicplayalong.user.ContactGartetorActivityV3;
import com.milador.musicplayalong.user.PrivacySettingsActivityV3;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 8: settings, privacy, notifications, app version and update, contact support. */
public class SettingsTest extends AccountTestBase {

    @Test
    public void privacyChangeIsSavedToTheServer() {
        SettingMainActivityV3 settings = fromMeTab(openMeTab(), R.id.item_setting, SettingMainActivityV3.class);
        click(settings, R.id.item_my_privacy);
        PrivacySettingsActivityV3 privacy = next(settings, PrivacySettingsActivityV3.class);
        ToggleButton friends = privacy.findViewById(R.id.gartetor_friend_toggle);
        // The seeded member starts with friend privacy off, so one click must turn it on.
        assertFalse(friends.isChecked());

        click(privacy, R.id.gartetor_friend);
        assertTrue(friends.isChecked());
        // Leaving with a changed toggle raises a dialog, and the test answers it with the dialog's
        // button2. The server assertion below expects that answer to save the change.
        privacy.onBackPressed();
        clickDialogButton(android.R.id.button2);

        // The save is asynchronous and the screen finishes only after it completes, so the server
        // is read once isFinishing turns true.
        waitFor(privacy::isFinishing);
        assertEquals("1", server.state().members.get("100001").get("PrivacyFriend").getAsString());
    }

    @Test
    public void systemSettingsToggleTheStoredPreferences() {
        SettingMainActivityV3 settings = fromMeTab(openMeTab(), R.id.item_setting, SettingMainActivityV3.class);
        click(settings, R.id.item_system);
        AppSettingsActivityV3 system = next(settings, AppSettingsActivityV3.class);
        // Both preferences are captured first, so each click is checked as a flip of whatever was
        // stored, not against a fixed default.
        boolean autoSleep = SharedPrefManager.shared().isPlayerAutoSleep();
        boolean notice = SharedPrefManager.shared().isMobileNetworkNotice();

        click(system, R.id.item_auto_sleep);
        click(system, R.id.item_mobile_network_notice);

        assertEquals(!autoSleep, SharedPrefManager.shared().isPlayerAutoSleep());
        assertEquals(!notice, SharedPrefManager.shared().isMobileNetworkNotice());
        // Also checks that the on-screen toggle follows the stored preference, not only the
        // preference itself.
        assertEquals(!autoSleep, ((ToggleButton) system.findViewById(R.id.auto_sleep_toggle)).isChecked());
    }

    @Test
    public void notificationSettingsOpenTheSystemsNotificationSettings() {
        openMeTab();
        // no screen of the app opens it: the settings hub has the call but no item for it
        NotificationSettingsActivityV3 screen = launch(NotificationSettingsActivityV3.class);
        // The toggle starts checked in the Robolectric environment, which reports the app's
        // notifications as enabled.
        assertTrue(((ToggleButton) screen.findViewById(R.id.notification_toggle)).isChecked());

        click(screen, R.id.item_notification);

        // The click queues the system's per-app notification settings, and Robolectric records it
        // instead of opening it. EXTRA_APP_PACKAGE must name this app, or the system page would
        // not know which app to show.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(screen.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void appVersionOffersTheNewReleaseFromTheServer() {
        AppVersionActivityV3 version = fromMeTab(openMeTab(), R.id.item_version, AppVersionActivityV3.class);
        Button upgrade = version.findViewById(R.id.upgrade_button);

        // The server reports release 3.9.0 as newer, so the button is visible and its label is
        // formatted with that version.
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertEquals(version.getString(R.string.app_version_new_version, "3.9.0"), upgrade.getText().toString());
        click(version, R.id.upgrade_button);
        Intent store = shadowOf(version).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store Intent's data must be the URL kept in preferences, so the link comes from the
        // stored value.
        assertEquals(SharedPrefManager.shared().getAppStoreUrl(), store.getData());
    }

    @Test
    public void contactSupportSendsTheIssueToTheServer() {
        ContactGartetorActivityV3 contact = fromMeTab(openMeTab(), R.id.item_contact_us, ContactGartetorActivityV3.class);
        TextView category = contact.findViewById(R.id.category);
        // The category is fetched in the background, so the test waits for it before typing and
        // sending.
        waitFor(() -> category.getText().length() > 0);
        // The phone field is prefilled from the signed-in member's phone.
        assertEquals("0912000001", ((EditText) contact.findViewById(R.id.phone_number)).getText().toString());
        type(contact, R.id.contact_content, "The metronome is silent");

        click(contact, R.id.send_button);

        waitFor(contact::isFinishing);
        // Takes the single row of the contacts table, which is empty before the send, as the next
        // test's assertion shows.
        JsonObject issue = server.state().table("contacts").values().iterator().next();
        assertEquals("0912000001", issue.get("Phone").getAsString());
        assertEquals("The metronome is silent", issue.get("Content").getAsString());
        assertEquals("100001", issue.get("MemberNo").getAsString());
    }

    @Test
    public void contactWithoutAPhoneNumberIsNotSent() {
        ContactGartetorActivityV3 contact = fromMeTab(openMeTab(), R.id.item_contact_us, ContactGartetorActivityV3.class);
        TextView category = contact.findViewById(R.id.category);
        waitFor(() -> category.getText().length() > 0);
        // Two spaces count as no phone number, so a whitespace-only value must be refused like an
        // empty one.
        type(contact, R.id.phone_number, "  ");
        type(contact, R.id.contact_content, "Hello");

        click(contact, R.id.send_button);
        // settle runs pending work, so a request would have reached the server before the
        // emptiness check.
        settle();

        assertEquals(contact.getString(R.string.contact_us_phone_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().table("contacts").isEmpty());
        // The screen stays open so the user can correct the number.
        assertFalse(contact.isFinishing());
    }
}
