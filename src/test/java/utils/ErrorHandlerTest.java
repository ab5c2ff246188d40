/*
 * Checks the intents ErrorHandler builds for mail and SMS, and that an error reported from a
 * background thread shows its message in a toast only once the main looper runs.
 */
package utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sendIntents() {
        ArrayList<Uri> files = new ArrayList<>(Collections.singletonList(Uri.parse("content://x/s4.xlsx")));
        // Recipients are split at ';' and the space after it is dropped, giving two addresses.
        ErrorHandler.sendEmail(app, "Report", "Body", files, "a@b.c; d@e.f");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"a@b.c", "d@e.f"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(files, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The attached file URIs go with read permission for the app that handles the mail.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ErrorHandler.sendSms(app, "123;456", "Hi");
        Intent sms = shadowOf(app).getNextStartedActivity();
        // The number list goes into an smsto: URI unchanged; decode undoes any encoding in the
        // data string.
        assertEquals("smsto:123;456", Uri.decode(sms.getDataString()));
        assertEquals("Hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void messageFromWorkerThreadIsPostedToMainThread() throws Exception {
        Thread worker = new Thread(() -> ErrorHandler.handleException(new IllegalStateException("boom"), app));
        worker.start();
        worker.join();
        // Nothing is shown yet after join: the toast is posted to the main thread, and idling it
        // shows the exception's message.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("boom", ShadowToast.getTextOfLatestToast());
    }
}
