/*
 * Small replacement for ReminderDatePicker: a line that shows the picked date (or asks for one);
 * tapping it opens a date picker dialog, and the date set there is shown and passed to the
 * OnDateSelectedListener. Nothing is picked until the user sets a date.
 */
package com.simplicityapks.reminderdatepicker.lib;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public class ReminderDatePicker extends LinearLayout {

    private final TextView mDateView;
    private Calendar mSelectedDate;
    private OnDateSelectedListener mListener;

    public ReminderDatePicker(Context context) {
        this(context, null);
    }

    public ReminderDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDateView = new TextView(context);
        mDateView.setGravity(Gravity.CENTER_VERTICAL);
        mDateView.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        mDateView.setText("Pick a date");
        addView(mDateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    private void showDatePicker() {
        Calendar shown = mSelectedDate != null ? mSelectedDate : Calendar.getInstance();
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar date = Calendar.getInstance();
                date.clear();
                // The date passed on has its time of day cleared to midnight in this stub, unlike
                // the library's picker, which also carries the time chosen in its time spinner.
                date.set(year, month, dayOfMonth);
                mSelectedDate = date;
                mDateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.getTime()));
                if (mListener != null) {
                    mListener.onDateSelected(date);
                }
            }
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
    }
}
