package styles;

import com.service.reports.R;

/** Attribute sets of the app's custom views (res/values/attrs.xml). */
public final class Styleables {
    /** EditGoal: index 0 goalDay, index 1 goalTitle (the checkbox text). */
    public static final int[] EDIT_GOAL = R.styleable.EditGoal;

    private Styleables() {
    }
}
