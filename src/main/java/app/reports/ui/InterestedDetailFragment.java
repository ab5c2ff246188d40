/*
 * Fills a detail screen for one record from the Bundle that ReportHelper.getInterestedBundle
 * returns for recordId, and keeps that Bundle in the inherited details field. onCreateView must
 * find every view before it calls showDetails, because showDetails writes to all of them.
 * showActions reads both details and the phone and e-mail views, so it depends on showDetails
 * having already run.
 */
package app.reports.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import base.BaseDetailFragment;
import com.service.common.CommonUtils;
import com.service.common.DetailsBuilder;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;
import com.service.reports.R;
import com.service.reports.ReportHelper;
import files.FileUtils;

/**
 * Detail screen for one interested record: onCreateView binds the views and fills them, and showActions
 * shares the same fields as text.
 */
public class InterestedDetailFragment extends BaseDetailFragment {

    @Override
    protected void showDetails() {

        details = ReportHelper.getInterestedBundle(recordId, context);
        // With no record the views keep their layout contents and details stays null.
        if (details == null) {
            return;
        }

        firstNameView.setText(details.getString("FirstName"));
        CommonUtils.setOptionalText(lastNameView, details.getString("LastName"));

        // Any nonzero Disabled value shows the marker; only 0 hides it.
        if (details.getInt("Disabled") == 0)
            disabledView.setVisibility(View.GONE);
        else
            disabledView.setVisibility(View.VISIBLE);

        // setOptionalText reports whether it set any text, and the caption's visibility follows
        // that result.
        boolean hasValue = CommonUtils.setOptionalText(groupView, details.getString("GroupDesc"));
        groupCaption.setVisibility(hasValue ? View.VISIBLE : View.GONE);

        hasValue = mobilePhoneView.setPhone(details.getString("PhoneMobile"), 2131755483);
        // Each setter is called before the || so every view gets filled. Written as hasValue ||
        // setPhone, a true result from the mobile phone would skip the home, work and e-mail
        // views. Example: with mobile empty and home set, the result becomes true, and work and
        // e-mail are still set.
        hasValue = homePhoneView.setPhone(details.getString("PhoneHome"), 2131755482) || hasValue;
        hasValue = workPhoneView.setPhone(details.getString("PhoneWork"), 2131755485) || hasValue;
        hasValue = emailView.setEmail(details.getString("Email"), 2131755581) || hasValue;
        // The phones caption shows if any one of the four views received a value.
        phonesCaption.setVisibility(hasValue ? View.VISIBLE : View.GONE);

        // placeView takes the whole Bundle and picks out its own fields.
        placeView.setText(details);

        hasValue = CommonUtils.setOptionalText(notesView, details.getString("Notes"));
        notesCaption.setVisibility(hasValue ? View.VISIBLE : View.GONE);

        ButtonContact.bindContactBadge(context, contactBadge,
                details.getString("IdContact"), details.getString("thumbnailUri"));
    }

    public void showActions(FileUtils.ExportSettings exportSettings, String fileName) {

        DetailsBuilder builder = new DetailsBuilder(context);

        builder.setTitle(2131755292);
        builder.addLine(details.getString("FirstName"));
        builder.addLine(details.getString("LastName"));

        builder.addSection(2131755079, details.getString("GroupDesc"));
        // The phone and e-mail lines come from the text the views show, not from the raw Bundle
        // strings.
        builder.addSection(2131755187,
                mobilePhoneView.getText().toString(),
                homePhoneView.getText().toString(),
                workPhoneView.getText().toString(),
                emailView.getText().toString());

        // placeView adds its own lines to the builder, between the contact section and the notes.
        placeView.appendTo(builder);
        builder.addNotes(details.getString("Notes"));
        // send goes last, after every section has been added.
        builder.send(exportSettings, fileName);
    }

    private TextView firstNameView;
    private TextView lastNameView;
    private TextView disabledView;
    private ViewCaption groupCaption;
    private TextView groupView;
    private ViewCaption phonesCaption;
    private TextViewContact mobilePhoneView;
    private TextViewContact homePhoneView;
    private TextViewContact workPhoneView;
    private TextViewContact emailView;
    private ViewPlace placeView;
    private TextView notesView;
    private ViewCaption notesCaption;
    private QuickContactBadge contactBadge;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated without attaching it; the fragment framework attaches the returned
        // view itself.
        final View rootView = inflater
                .inflate(R.layout.fragment_interested_detail, container, false);

        // Each cast must match the view type declared in fragment_interested_detail, or a
        // ClassCastException is thrown here.
        firstNameView = (TextView) rootView
                .findViewById(R.id.txtFirstName);
        lastNameView = (TextView) rootView
                .findViewById(R.id.txtLastName);
        contactBadge = (QuickContactBadge) rootView
                .findViewById(R.id.quickContactBg);
        disabledView = (TextView) rootView
                .findViewById(R.id.txtDisabled);
        groupCaption = (ViewCaption) rootView
                .findViewById(R.id.ViewGroupCaption);
        groupView = (TextView) rootView
                .findViewById(R.id.txtGroup);
        phonesCaption = (ViewCaption) rootView
                .findViewById(R.id.ViewPhonesCaption);
        mobilePhoneView = (TextViewContact) rootView
                .findViewById(R.id.txtMobile);
        homePhoneView = (TextViewContact) rootView
                .findViewById(R.id.txtHome);
        workPhoneView = (TextViewContact) rootView
                .findViewById(R.id.txtWork);
        emailView = (TextViewContact) rootView
                .findViewById(R.id.txtEmail);
        placeView = (ViewPlace) rootView
                .findViewById(R.id.viewPlace);
        notesCaption = (ViewCaption) rootView
                .findViewById(R.id.ViewNotesCaption);
        notesView = (TextView) rootView
                .findViewById(R.id.txtNotes);

        showDetails();
        return rootView;
    }
}
