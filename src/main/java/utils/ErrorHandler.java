/*
 * Logs exceptions, shows messages to the user, and launches send and share intents for plain text,
 * SMS and email. handleException logs first and then shows the error. showMessage and showToast
 * hand their UI work to onMainThread, which runs it at once on the main looper or posts it there
 * from a worker thread. Every launch goes through start, which adds FLAG_ACTIVITY_NEW_TASK for
 * non-activity contexts. If no app can handle the intent, start shows the
 * ActivityNotFoundException through showError.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

/** Error logging and messages (posted to the main thread when called from a worker), and the send/share intents. */
public final class ErrorHandler {
    private static final String TAG = "ServiceReports";

    private ErrorHandler() {
    }

    /** Logs and shows the error. */
    public static void handleException(Throwable e, Context ctx) {
        logError(e, ctx);
        showError(e, ctx);
    }

    public static void logError(Throwable e, Context ctx) {
        // String.valueOf turns a null message into the text "null", so the log call always gets a
        // string.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void showError(Throwable e, Context ctx) {
        // A null or empty localized message falls back to the class's simple name, so an exception
        // without a message still shows something, such as "ActivityNotFoundException".
        String msg = e.getLocalizedMessage();
        showMessage(ctx, TextUtils.isEmpty(msg) ? e.getClass().getSimpleName() : msg);
    }

    public static void showMessage(Context ctx, int msgRes) {
        showMessage(ctx, ctx.getString(msgRes));
    }

    /** A dialog over a live activity, else a toast. */
    public static void showMessage(final Context ctx, final CharSequence msg) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // This check runs when the Runnable executes, not when it is posted. An activity
                // that started finishing in between gets a toast instead of a dialog, since a
                // dialog needs a live window.
                if (ctx instanceof Activity && !((Activity) ctx).isFinishing())
                    new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
                else
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showToast(final Context ctx, final int msgRes) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, msgRes, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void onMainThread(Runnable r) {
        // On the main thread the message is shown before the call returns. From any other thread
        // it is posted and shown later, so callers must not rely on it being visible yet.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    private static Intent textIntent(String subject, String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Share sheet (chooser) for a text. */
    public static void shareText(Context ctx, String subject, String body) {
        // The subject also serves as the chooser's title.
        start(ctx, Intent.createChooser(textIntent(subject, body), subject));
    }

    /** The text straight to the default text handler, no chooser. */
    public static void composeText(Context ctx, String subject, String text) {
        start(ctx, textIntent(subject, text));
    }

    /** numbers: one or more, separated by ';'. */
    public static void sendSms(Context ctx, String numbers, String text) {
        // All numbers go in the scheme-specific part of one smsto URI, and the text goes in the
        // "sms_body" extra.
        start(ctx, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", numbers, null)).putExtra("sms_body", text));
    }

    /** to: addresses separated by ',' or ';'; attachments may be null or empty. */
    public static void sendEmail(Context ctx, String subject, String body, ArrayList<Uri> attachments, String to) {
        // A null or empty attachment list selects plain ACTION_SEND with no stream extra. Any
        // files select ACTION_SEND_MULTIPLE.
        boolean files = attachments != null && !attachments.isEmpty();
        Intent i = new Intent(files ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body);
        if (!TextUtils.isEmpty(to))
            i.putExtra(Intent.EXTRA_EMAIL, to.split("\\s*[,;]\\s*"));
        if (files)
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(ctx, Intent.createChooser(i, subject));
    }

    private static void start(Context ctx, Intent intent) {
        // Starting an activity from a context that is not an activity requires a new task.
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // showError goes through showMessage, so from a worker thread this message is also
            // posted to the main thread.
            showError(e, ctx);
        }
    }
}
