/*
 * Base of the detail pages; it keeps the id of the shown record across re-creation. onCreate reads
 * recordId from the saved state first and from the "_id" argument otherwise, and
 * onSaveInstanceState writes it back. Subclasses implement showDetails to load recordId into their
 * views.
 */
package base;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * A page that shows one record: recordId comes from the "_id" argument (or the saved state),
 * showDetails() fills the views from it (into details).
 */
public abstract class BaseDetailFragment extends Fragment {

    protected Bundle details;
    protected long recordId;
    protected Context context;

    protected abstract void showDetails();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins, so a record switched by refresh() survives rotation instead of
        // reverting to the argument. A missing key reads as 0.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            recordId = args.getLong("_id");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("_id", recordId);
    }

    /** Shows another record (or the same one again, re-read). */
    public void refresh(long id) {
        recordId = id;
        // Before the view exists only the id is stored, because showDetails needs the views.
        if (getView() != null) {
            showDetails();
        }
    }
}
