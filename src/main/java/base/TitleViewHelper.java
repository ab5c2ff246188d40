/*
 * Inflates the layout that serves as a custom action-bar title.
 */
package base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.service.reports.R;

/**
 * A custom action-bar title: txtTitle over txtSubTitle.
 */
public final class TitleViewHelper {

    private TitleViewHelper() {
    }

    /** Inflates the title view with the action bar's themed context. */
    public static View inflate(Context themedContext) {
        // No parent is given, so the root's layout_ attributes are not applied; whoever adds the
        // view sets its layout params.
        return LayoutInflater.from(themedContext).inflate(R.layout.com_title_view, null);
    }
}
