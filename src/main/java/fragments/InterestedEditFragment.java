package fragments;

import androidx.fragment.app.Fragment;

import files.FileUtils;

/** The return visit page of a person opened from a visit (skeleton: filled by its issue). */
public class InterestedEditFragment extends Fragment {

    public void showActions(FileUtils.ExportSettings settings, String name) {
    }

    public void refresh(long id) {
    }
}
