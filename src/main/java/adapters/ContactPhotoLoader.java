/*
 * Shows contact thumbnails in list rows without blocking the main thread. loadPhoto binds a
 * QuickContactBadge to its contact, then serves the thumbnail from the cache or queues a decode on
 * the single worker thread. The decoded bitmap is posted back to the main thread, cached, and set
 * only if the view's tag still holds the same thumbnail URI. clear() bumps generation so results
 * from loads started before it are dropped. loadPhoto and clear share generation and the cache
 * with those posted callbacks, which run on the main thread.
 */
package adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import com.service.common.widgets.ButtonContact;
import com.service.reports.R;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Puts contact thumbnails into list rows: decoded off the main thread, kept in a small cache, and
 * set only if the row still shows the same contact. A badge is also bound to its contact.
 */
public class ContactPhotoLoader {

    /**
     * One worker decodes in request order; the queue is unbounded, so every request waits its
     * turn.
     */
    private static final ThreadPoolExecutor EXECUTOR =
            new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    static {
        // Lets the single thread end after 2 seconds idle, so no thread stays alive between lists.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * sizeOf is not overridden, so the limit counts entries, not bytes: up to 64 bitmaps are kept.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(64);
    /**
     * Bumped by clear(); a load applies its result only if this is unchanged since the load
     * started.
     */
    private int generation;

    public ContactPhotoLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Binds the badge to the contact (an id or a lookup key) and shows its thumbnail. */
    public void loadPhoto(View badge, String contactId, String thumbnailUri) {
        // A digits-only value is taken as a contact _id and appended to the contacts URI; anything
        // else is appended as a lookup key.
        if (badge instanceof QuickContactBadge && !TextUtils.isEmpty(contactId)) {
            ((QuickContactBadge) badge).assignContactUri(TextUtils.isDigitsOnly(contactId)
                    ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId))
                    : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactId));
        }
        if (!(badge instanceof ImageView)) {
            return;
        }
        final ImageView image = (ImageView) badge;
        // The tag records which thumbnail the view should show now. A recycled view gets a new
        // tag, so an older load that finishes later no longer matches.
        image.setTag(thumbnailUri);
        Bitmap cached = thumbnailUri == null ? null : cache.get(thumbnailUri);
        // Without a URI the placeholder is shown at once and no load is started.
        if (cached != null || thumbnailUri == null) {
            setPhoto(image, cached);
            return;
        }
        // The placeholder stays until the decode arrives, so a recycled row never keeps the
        // previous contact's photo.
        setPhoto(image, null);
        final int started = generation;
        EXECUTOR.execute(() -> {
            final Bitmap photo = ButtonContact.loadThumbnail(context, thumbnailUri);
            main.post(() -> {
                // A failed decode (null) is not cached, so the next bind of that contact tries
                // again.
                if (started != generation || photo == null) {
                    return;
                }
                // Cached even if the view has moved on, so a later bind of the same contact is
                // served from the cache.
                cache.put(thumbnailUri, photo);
                if (thumbnailUri.equals(image.getTag())) {
                    setPhoto(image, photo);
                }
            });
        });
    }

    private static void setPhoto(ImageView image, Bitmap photo) {
        if (photo != null) {
            image.setImageBitmap(photo);
        } else {
            image.setImageResource(R.drawable.ic_person_white_24px);
        }
    }

    /** Drops the cached photos; loads still running are not applied. */
    public void clear() {
        generation++;
        cache.evictAll();
    }
}
