package com.service.reports;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.GroupItem;

import java.util.ArrayList;
import java.util.List;

import utils.ErrorHandler;

/**
 * Adds or edits an interested person. Extras: the publisher filter and either the person's row
 * (edit) or a new person's "idGroup" and "Student". Result: "_id", "FullName", "Favorite".
 * The place is one point: the map box has it as both corners.
 */
public class InterestedDetailSave extends AppCompatActivity {

    private static final String[] KEYS = {"FirstName", "LastName", "PhoneMobile", "PhoneHome", "PhoneWork", "Email",
            "Street", "City", "ZipCode", "Notes"};
    private static final int[] VIEWS = {R.id.edtFirstName, R.id.edtLastName, R.id.edtMobile, R.id.edtHome, R.id.edtWork,
            R.id.edtEmail, R.id.edtStreet, R.id.edtCity, R.id.edtZip, R.id.edtNotes};

    private Bundle person;
    private final List<GroupItem> groups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        person = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        CommonUtils.setupToolbar(this, R.layout.activity_interested_save, R.string.interested_detail_title, true);
        groups.add(new GroupItem(0, getString(R.string.no_group)));
        ReportDataSource data = new ReportDataSource(this, true);
        try {
            data.open();
            groups.addAll(data.getGroups());
        } finally {
            data.close();
        }
        Spinner groupView = findViewById(R.id.spnGroup);
        groupView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, groups));
        for (int i = 0; i < groups.size(); i++)
            if (groups.get(i).id == ReportHelper.longOf(person, "idGroup")) groupView.setSelection(i);
        ((CheckBox) findViewById(R.id.chkStudent)).setChecked(ReportHelper.intOf(person, "Student") != 0);
        for (int i = 0; i < KEYS.length; i++) edit(VIEWS[i]).setText(person.getString(KEYS[i]));
        if (person.containsKey("dbl_NE_Latitude") && person.containsKey("dbl_NE_Longitude")) {
            edit(R.id.edtLatitude).setText(String.valueOf(person.getDouble("dbl_NE_Latitude")));
            edit(R.id.edtLongitude).setText(String.valueOf(person.getDouble("dbl_NE_Longitude")));
        }
    }

    private EditText edit(int id) {
        return findViewById(id);
    }

    private String text(int id) {
        String s = edit(id).getText().toString().trim();
        return s.isEmpty() ? null : s;
    }

    private Double number(int id) {
        try {
            return Double.valueOf(text(id));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.com_menu_save) save();
        else if (item.getItemId() == R.id.com_menu_cancel || item.getItemId() == android.R.id.home) finish();
        else return super.onOptionsItemSelected(item);
        return true;
    }

    private void save() {
        for (int i = 0; i < KEYS.length; i++) person.putString(KEYS[i], text(VIEWS[i]));
        String first = person.getString("FirstName"), last = person.getString("LastName");
        if (first == null && last == null) {
            edit(R.id.edtFirstName).setError(getString(R.string.msg_name_required));
            return;
        }
        person.putString("FullName", ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
        person.putLong("idGroup", groups.get(Math.max(((Spinner) findViewById(R.id.spnGroup)).getSelectedItemPosition(), 0)).id);
        person.putInt("Student", ((CheckBox) findViewById(R.id.chkStudent)).isChecked() ? 1 : 0);
        Double lat = number(R.id.edtLatitude), lng = number(R.id.edtLongitude);
        for (String corner : new String[]{"NE", "SW"}) {
            person.putSerializable("dbl_" + corner + "_Latitude", lng == null ? null : lat);
            person.putSerializable("dbl_" + corner + "_Longitude", lat == null ? null : lng);
        }
        ReportDataSource data = new ReportDataSource(this, false, new ReportHelper.PublisherFilter(person));
        try {
            data.open();
            long id = data.saveInterested(person);
            setResult(RESULT_OK, new Intent().putExtra("_id", id).putExtra("FullName", person.getString("FullName"))
                    .putExtra("Favorite", ReportHelper.intOf(person, "Favorite")));
            finish();
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        } finally {
            data.close();
        }
    }
}
