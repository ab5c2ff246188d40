/*
 * Goal input row made of a check box, titled from the goalTitle attribute, and an hours field,
 * with the two kept in step. Unchecking the box clears the hours, and entering any text checks the
 * box. Every text change notifies the registered OnChangeListener, including changes made by
 * setGoal or by unchecking.
 */
package com.service.reports;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.service.common.CommonUtils;
import com.service.common.widgets.EditTextNumber;

import utils.StringUtils;

public class EditGoal extends RelativeLayout {

    public interface OnChangeListener {
        void onGoalChanged(EditGoal sender);
    }

    private CheckBox checkBox;
    private EditTextNumber hoursEdit;
    private OnChangeListener changeListener = null;

    public EditGoal(Context context, AttributeSet attrs) {

        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.goal_edit, this, true);

        checkBox = (CheckBox)findViewById(R.id.chkDay);
        hoursEdit = (EditTextNumber)findViewById(R.id.editHours);

        // The attributes are read and the TypedArray recycled before the title is applied.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.EditGoal);

        String title = a.getString(R.styleable.EditGoal_goalTitle);

        a.recycle();

        checkBox.setText(title);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking leaves the field as it is; only unchecking empties it, and that fires
                // the text watcher.
                if (!isChecked) {
                    hoursEdit.setText(null);
                }
            }
        });

        hoursEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field leaves the box checked.
                if (s.length() > 0) {
                    checkBox.setChecked(true);
                    checkBox.clearFocus();
                }

                // Always call listeners, regardless focus:
                if (changeListener != null) {
                    changeListener.onGoalChanged(EditGoal.this);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

    }

    /**
     * True when the field holds any text.
     */
    public boolean hasHours() {
        return !StringUtils.isEmpty(hoursEdit);
    }

    public boolean isDayChecked() {
        return checkBox.isChecked();
    }

    /**
     * Zero hours leaves the field empty, so setGoal(1, 0) shows a checked box with no hours.
     * setGoal(0, 2.5f) ends checked, because the text 2.5 checks the box again.
     */
    public void setGoal(int iChecked, float hours) {
        checkBox.setChecked(CommonUtils.toBoolean(iChecked));
        hoursEdit.setText(hours == 0 ? null : String.valueOf(hours));
    }

    public int getChecked() {
        return CommonUtils.getCheckedValue(checkBox);
    }

    public float getHours() {
        return CommonUtils.getFloat(hoursEdit);
    }

    public void setChecked(boolean value) {
        checkBox.setChecked(value);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Long clicks go to the check box, not to this layout.
     */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener value) {
        checkBox.setOnLongClickListener(value);
    }

}
