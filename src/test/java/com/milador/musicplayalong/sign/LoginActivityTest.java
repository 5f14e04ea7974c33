package com.milador.musicplayalong.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.milador.lib.app.datasync.SyncTestSupport;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = GartetorApplication.class)
public class LoginActivityTest {
    private static ApiStandIn server;

    @BeforeClass
    public static void startServer() {
        server = ApiStandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        server.reset();
    }

    @After
    public void tearDown() {
        SyncTestSupport.endProcess(RuntimeEnvironment.getApplication());
    }

    @Test
    public void phoneAndVerifyCodeSignIn() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edit_number)).setText("0912000001");
        activity.findViewById(R.id.btn_send_verify_code).performClick();
        idle();
        String code = server.verifyCode("0912000001");
        assertNotNull(code);
        ((EditText) activity.findViewById(R.id.edit_code)).setText(code);
        activity.findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals("100001", SharedPrefManager.shared().getUserId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        System.out.println("NEXT " + next);
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
