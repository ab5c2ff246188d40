/*
 * An AsyncTaskLoader that caches its last result, hands it back at once when started again, and
 * loads in the background only when it has no result or its content was marked changed.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads T off the main thread: keeps the last result, delivers it again on restart, and loads
 * when started without one (or after onContentChanged).
 */
public abstract class AsyncDataLoader<T> extends AsyncTaskLoader<T> {

    private T data;

    public AsyncDataLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T result) {
        // A result that arrives after reset is dropped. One that arrives while stopped is kept and
        // delivered at the next start.
        if (isReset()) {
            return;
        }
        data = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        // A cached result is delivered first; a changed-content flag then still forces a fresh
        // load behind it.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }
}
