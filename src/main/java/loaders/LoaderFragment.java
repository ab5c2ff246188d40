/*
 * A fragment base class that routes both its saved instance state and its loader 0 arguments
 * through onSaveState. onRestoreState reads that state back on re-creation. Subclasses must set
 * loaderCallbacks before calling initLoader or restartLoader, because both hand it straight to
 * LoaderManager.
 */
package loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

/**
 * A fragment fed by loader 0 through loaderCallbacks. Its state (onSaveState) is both the saved
 * instance state and the loader arguments; onRestoreState reads it back on re-creation.
 */
public abstract class LoaderFragment extends Fragment {

    /** Attached context, null once detached. */
    protected Context context;
    protected LoaderManager.LoaderCallbacks<?> loaderCallbacks;

    /**
     * Called from onCreate only when there is saved state; it receives the same keys that
     * onSaveState wrote.
     */
    public void onRestoreState(Bundle state) {
    }

    public void onSaveState(Bundle state) {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    public Bundle getLoaderArgs() {
        Bundle args = new Bundle();
        onSaveState(args);
        return args;
    }

    public void initLoader(Bundle args) {
        // initLoader keeps an existing loader 0 together with its earlier arguments; restartLoader
        // replaces both.
        LoaderManager.getInstance(this).initLoader(0, args, loaderCallbacks);
    }

    /** Reloads with new arguments; does nothing while detached. */
    public void restartLoader(Bundle args) {
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(0, args, loaderCallbacks);
        }
    }
}
