/*
 * Opens this app's details page in an app store activity through a market URI. When no activity
 * handles that URI, it opens the store's web page in the browser instead. When neither can be
 * opened, it does nothing.
 */
package m3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.service.common.NavigationDrawerFragment;

/**
 * "Check for updates": opens this app's page in the app store (request 1007), or in the browser
 * when no store app is there.
 */
public class SyncLauncher {

    private static final int REQUEST_CODE = 1007;
    private final Activity activity;

    /** The host is the screen that asked (its drawer); opening the page needs no call back. */
    public SyncLauncher(Activity activity, NavigationDrawerFragment.DrawerCallbacks host) {
        this.activity = activity;
    }

    public void start() {
        // The package name makes the same path work for both the market scheme and the web page.
        String id = "details?id=" + activity.getPackageName();
        try {
            // ActivityNotFoundException is thrown when no installed app handles the market scheme,
            // which sends control to the web fallback.
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + id)), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + id)));
            } catch (ActivityNotFoundException ignored) {
                // no store and no browser: nothing to open
            }
        }
    }
}
