/*
 * Binds contacts to views: loadThumbnail decodes the photo at a stored URI, and bindContactBadge
 * links a QuickContactBadge to a contact id and shows that photo. Both fall back quietly to null
 * or the default image.
 */
package com.service.common.widgets;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.QuickContactBadge;

import com.service.common.CommonUtils;

import java.io.InputStream;

/** Contact photo helpers of the contact views. */
public final class ButtonContact {
    private ButtonContact() {
    }

    /** The photo at the (thumbnail) URI, null when empty, missing or not readable. */
    public static Bitmap loadThumbnail(Context c, String uri) {
        if (TextUtils.isEmpty(uri)) return null;
        // try-with-resources closes the stream; any failure, including a missing file or a revoked
        // grant, gives null.
        try (InputStream in = c.getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Links the badge to the contact (id) and shows its photo, or the default image. */
    public static void bindContactBadge(Context c, QuickContactBadge badge, String idContact, String thumbnailUri) {
        // An empty id assigns null, clearing any contact left from earlier binds of a reused
        // badge.
        badge.assignContactUri(TextUtils.isEmpty(idContact) ? null
                : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, idContact));
        // Without contacts permission the thumbnail is not read at all, and the badge shows the
        // default image.
        Bitmap photo = CommonUtils.hasPermission(c, Manifest.permission.READ_CONTACTS) ? loadThumbnail(c, thumbnailUri) : null;
        if (photo != null) badge.setImageBitmap(photo);
        else badge.setImageToDefault();
    }
}
