package com.service.reports;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/** Schedules and edits one return visit (skeleton: filled by the return-visits issue). */
public class ReturnVisitScheduler extends Fragment {
    public long itemId = -1;

    public boolean hasChanges() {
        return false;
    }

    public void saveChanges() {
    }

    public void applyResult(Intent data) {
    }
}
