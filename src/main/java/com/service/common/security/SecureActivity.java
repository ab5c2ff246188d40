/*
 * Base activity with small helpers: reading an "_id" or extras from a result intent with defaults
 * for null, and running loaders through this activity's LoaderManager.
 */
package com.service.common.security;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

/**
 * The base of the app's screens: reading activity results and running loaders.
 */
public class SecureActivity extends AppCompatActivity {

    /** The "_id" of a result, 0 when there is none. */
    public long getReturnExtraId(Intent data) {
        // A missing extra also gives 0, so 0 cannot be told apart from no result.
        return data == null ? 0 : data.getLongExtra("_id", 0);
    }

    /** The extras of a result, an empty Bundle when there are none. */
    public Bundle getReturnExtras(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        return extras == null ? new Bundle() : extras;
    }

    public <D> void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks) {
        // initLoader reuses an existing loader with the same id and its data; restartLoader below
        // discards it and starts a new one with the new args.
        LoaderManager.getInstance(this).initLoader(id, args, callbacks);
    }

    public <D> void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks) {
        LoaderManager.getInstance(this).restartLoader(id, args, callbacks);
    }

    public void destroyLoader(int id) {
        LoaderManager.getInstance(this).destroyLoader(id);
    }
}
