/*
 * Robolectric tests of CommonUtils. They cover permission results and the dialog a denial opens,
 * typing of cursor columns in a Bundle, the flags on created PendingIntents, and the licence and
 * update checks in the test environment.
 */
package com.service.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    /**
     * Shorthand so the result arrays below read as grant or deny.
     */
    private static final int OK = PackageManager.PERMISSION_GRANTED, NO = PackageManager.PERMISSION_DENIED;

    @Test
    public void permissionResultIsTrueOnlyWhenAllGrantedAndADenialOffersSettings() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(CommonUtils.handlePermissionResult(a, 1, new int[]{OK, OK}));
        // An empty result array does not count as granted, yet it opens no dialog. The following
        // assertNull checks that neither of the first two calls showed one.
        assertFalse(CommonUtils.handlePermissionResult(a, 1, new int[0]));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(CommonUtils.handlePermissionResult(a, 1, new int[]{OK, NO}));
        // One denial among grants is enough to make the result false and to show a dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cursorToBundleTypesIdsAsLongOtherIntegersAsIntAndSkipsNulls() {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "idPublisher", "Year", "Miles", "FullName", "Notes"});
        // The expected types: _id and idPublisher as long (even though idPublisher is given as an
        // int), Year as int (even though it is given as a long), Miles as double, and the null
        // Notes column left out of the Bundle.
        c.addRow(new Object[]{5L, 7, 2026L, 2.5, "Ann", null});
        c.moveToFirst();
        Bundle b = CommonUtils.cursorToBundle(c);
        assertEquals(5L, b.get("_id"));
        assertEquals(7L, b.get("idPublisher"));
        assertEquals(2026, b.get("Year"));
        assertEquals(2.5, b.get("Miles"));
        assertEquals("Ann", b.get("FullName"));
        assertFalse(b.containsKey("Notes"));
        c.close();
    }

    @Test
    public void pendingIntentsAreImmutableAndKeepTheCallersFlags() {
        Context ctx = RuntimeEnvironment.getApplication();
        PendingIntent b = CommonUtils.getBroadcastPendingIntent(ctx, 1, new Intent("x"), 0);
        PendingIntent a = CommonUtils.getActivityPendingIntent(ctx, 2, new Intent("y"), PendingIntent.FLAG_UPDATE_CURRENT);
        // Flags of 0 must become exactly FLAG_IMMUTABLE, while the caller's FLAG_UPDATE_CURRENT is
        // kept alongside it.
        assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf(b).getFlags());
        assertEquals(PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, shadowOf(a).getFlags());
    }

    @Test
    public void licenceCheckStaysInForceAndNoUpdateIsOffered() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Both checks must answer false for the bare test application.
        assertFalse(CommonUtils.isLicensed(ctx));
        assertFalse(CommonUtils.isUpdateAvailable(ctx));
    }
}
