/*
 * Hosts a ReturnVisitScheduler fragment that edits one return visit, and routes back, cancel, save
 * and child results into a single exit path. onCreate reuses a fragment the manager already holds
 * after recreation; otherwise it adds a new one with the launch extras. Leaving goes through
 * confirmExit, which offers to save when the fragment reports changes, and then through
 * closeWithResult, which sends back the visit id with RESULT_CANCELED.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.service.common.CommonUtils;

/**
 * Activity that edits a return visit through the {@link ReturnVisitScheduler} fragment.
 */
public class ReturnVisitDetailSave extends AppCompatActivity {

    private ReturnVisitScheduler detailFragment;

    /**
     * Returns true when it closes at once. With unsaved changes it shows a dialog whose save
     * button saves and whose cancel button closes, and it returns false; onKeyDown returns this
     * value for the back key.
     */
    private boolean confirmExit() {

        boolean exit = true;
        if (detailFragment != null && detailFragment.hasChanges()) {

            exit = false;
            new AlertDialog.Builder(this).setTitle(getTitle()).setIcon(CommonUtils.getAppIcon(this)).setMessage(R.string.strConfirmSaveMsg).setPositiveButton(R.string.strSaveMenu, (dialog, which) -> saveDetail()).setNegativeButton(R.string.strCancelMenu, (dialog, which) -> closeWithResult()).show();
        }

        if (exit) {
            closeWithResult();
        }
        return exit;
    }

    private void saveDetail() {
        if (detailFragment != null) {
            detailFragment.saveChanges();
        }
    }

    private void closeWithResult() {
        // The id extra is left out only when an attached fragment has itemId -1; with no fragment,
        // the extra is 0.
        if (detailFragment == null || detailFragment.itemId != -1) {
            setResult(RESULT_CANCELED, new Intent().putExtra("idReturnVisit", detailFragment == null ? 0 : detailFragment.itemId));
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from request 1 or 2 with data is applied to the fragment, and the screen stays
        // open; RESULT_OK without data closes. A non-OK result closes only for request 2: a
        // canceled request 2 closes, while a canceled request 1 is ignored.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1 || requestCode == 2)) {
            if (data != null) {

                if (detailFragment != null) {
                    detailFragment.applyResult(data);
                }

                return;
            }
        } else if (requestCode != 2) {
            return;
        }
        closeWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = getIntent().getExtras();
        super.onCreate(savedInstanceState);
        CommonUtils.setupToolbar(this, R.layout.com_activity_toolbar_fab, R.string.strReturnVisit, false);
        findViewById(R.id.fab).setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After recreation the manager already holds the fragment, so the first one is reused
        // instead of a second being added. commit runs even when the transaction is empty.
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
            detailFragment = (ReturnVisitScheduler) getSupportFragmentManager().getFragments().get(0);
        } else {
            detailFragment = new ReturnVisitScheduler();
            detailFragment.setArguments(args);
            transaction.add(R.id.container, detailFragment);
        }
        transaction.commit();

        // The title depends only on whether the launch extras carry an _id.
        if (!args.containsKey("_id")) {
            getSupportActionBar().setTitle(R.string.strTitleEditActivity);
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.strOpenMenu, ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return confirmExit();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.com_menu_save:
                saveDetail();
                return true;

            case R.id.com_menu_cancel:
                confirmExit();
                return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Granting the notification permission retries the save.
        if (CommonUtils.handlePermissionResult(this, requestCode, grantResults) && requestCode == CommonUtils.REQUEST_NOTIFY) {
            saveDetail();
        }
    }
}
