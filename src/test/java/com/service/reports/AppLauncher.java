/*
 * main runs the nested Launch class through JUnitCore and prints each failure's header, message
 * and trace to standard error. Launch builds MainActivity on a fixed screen with native graphics
 * and pumps the main looper while background loaders finish. It then prints every visible text and
 * saves a screenshot, using the Screenshots helpers.
 */
package com.service.reports;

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
        // The exit status, 0 on success and 1 otherwise, lets the calling build step see a failed
        // launch.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public static class Launch {
        @Test
        public void launchMainActivity() throws Exception {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // let the drawer and report loaders deliver (they run on real threads)
            for (int i = 0; i < 20; i++) {
                // The condition is true at once, so each pass only drains pending main-thread
                // work. The 50 ms sleeps, about one second in all, give the loader threads time to
                // post their results.
                UiTestUtil.idleUntil(() -> true, 0);
                Thread.sleep(50);
            }
            System.out.println("== " + a.getClass().getName() + " — visible texts:");
            for (String t : UiTestUtil.visibleTexts(a.getWindow().getDecorView())) {
                System.out.println("  " + t);
            }
            Bitmap b = Screenshots.capture(a);
            // The app.screenshot system property overrides the default path.
            File png = Screenshots.writePng(b,
                    new File(System.getProperty("app.screenshot", "target/screenshots/app.png")));
            System.out.println("== screenshot: " + png.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
        }
    }
}
