/* Stand-in for ReminderDatePicker's listener, told the date the user picked. */
package com.simplicityapks.reminderdatepicker.lib;

import java.util.Calendar;

public interface OnDateSelectedListener {
    void onDateSelected(Calendar date);
}
