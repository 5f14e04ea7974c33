package com.milador.musicplayalong.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.milador.lib.app.datasync.SyncTestSupport;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.mission.MyMissionCenterActivityV3;
import com.milador.musicplayalong.settings.AppSettingsActivityV3;
import com.milador.musicplayalong.settings.NotificationSettingsActivityV3;
import com.milador.musicplayalong.settings.SettingMainActivityV3;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = GartetorApplication.class)
public class SmokeScratchTest {
    private static ApiStandIn server;

    @BeforeClass public static void startServer() { server = ApiStandIn.start(); }
    @AfterClass public static void stopServer() { server.stop(); }
    @Before public void setUp() { server.reset(); }
    @After public void tearDown() { SyncTestSupport.endProcess(RuntimeEnvironment.getApplication()); }

    @Test
    public void screens() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((RadioButton) login.findViewById(R.id.rb_password)).setChecked(true);
        ((EditText) login.findViewById(R.id.edit_mail)).setText("amy@example.com");
        ((EditText) login.findViewById(R.id.edit_password)).setText("amy-pass-1");
        login.findViewById(R.id.btn_login).performClick();
        idle();
        Class<?>[] all = {SettingMainActivityV3.class, AppSettingsActivityV3.class, NotificationSettingsActivityV3.class,
                PrivacySettingsActivityV3.class, MyProfileActivityV3.class, BindingActivityV3.class, BindOrChangePhoneActivity.class,
                ContactGartetorActivityV3.class, FriendInviteActivityV3.class, MyFriendListActivity.class, GartetorFriendsActivityV3.class,
                MyCreditActivityV3.class, MyGiftsActivityV3.class, VipStatusActivity.class, AppVersionActivityV3.class,
                MyMissionCenterActivityV3.class, MyFriendsActivityV3.class};
        for (Class<?> c : all) {
            try {
                Activity a = (Activity) Robolectric.buildActivity((Class) c, new Intent()).setup().get();
                idle();
                System.out.println("SMOKE OK " + c.getSimpleName());
            } catch (Throwable t) {
                System.out.println("SMOKE FAIL " + c.getSimpleName() + " " + t);
                Throwable x = t;
                while (x.getCause() != null) x = x.getCause();
                for (StackTraceElement e : x.getStackTrace()) if (e.getClassName().startsWith("com.milador")) { System.out.println("   at " + e); }
                System.out.println("   root " + x);
            }
        }
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
