/*
 * Launches the app from SplashScreen and follows each finishing screen to the one it started. It
 * then lets pending main-thread work run, draws the window into a PNG and prints the texts that
 * are visible on screen.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a test): starts the API stand-in on 127.0.0.1 and points the
 * app at it (api.base.url), launches SplashScreen with the real Application, follows the screens
 * it opens to the first one that stays, writes a PNG of it (target/start-screen.png, or the file
 * -Dstart.png names) and prints the texts it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("API stand-in at " + server.url());
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Follows at most five hops. The loop stops at the first screen that is not finishing;
        // after five hops the last screen built is used even if it is finishing.
        for (int hops = 0; screen.isFinishing() && hops < 5; hops++) {
            Intent next = StartTestSupport.nextStarted(screen);
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // About a second in 50 rounds of idling the main looper and sleeping 20 ms, so that
        // replies arriving from other threads are posted and handled before the screen is drawn.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        System.out.println("First screen: " + screen.getClass().getName());

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare file name, such as -Dstart.png=shot.png, a non-null parent
        // for mkdirs.
        File png = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
        System.out.println("Texts shown:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is hidden or has no visible rectangle on screen is skipped along with all
        // its children; empty TextViews print nothing.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
