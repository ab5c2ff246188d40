package com.service.reports;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * "Starts the app" for a person, with Robolectric as the host:
 *   mvn -q test-compile exec:exec@run-app
 * launches MainActivity, prints the texts visible on its screen and writes a PNG screenshot
 * (path: -Dapp.screenshot=..., default target/screenshots/app.png).
 * Not a test (name does not match Surefire's patterns); main() runs the nested Robolectric class.
 */
public final class AppLauncher {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Launch.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getMessage());
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public static class Launch {
        @Test
        public void launchMainActivity() throws Exception {
            Class<? extends Activity> main;
            try {
                main = Class.forName("com.service.reports.MainActivity").asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("== MainActivity is not built yet (still in the temporary excludes): nothing started");
                return;
            }
            Activity a = Robolectric.buildActivity(main).setup().get();
            UiTestUtil.idleUntil(() -> true, 0);
            System.out.println("== " + a.getClass().getName() + " — visible texts:");
            for (String t : UiTestUtil.visibleTexts(a.getWindow().getDecorView())) {
                System.out.println("  " + t);
            }
            Bitmap b = Screenshots.capture(a);
            File png = Screenshots.writePng(b,
                    new File(System.getProperty("app.screenshot", "target/screenshots/app.png")));
            System.out.println("== screenshot: " + png.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
        }
    }
}
