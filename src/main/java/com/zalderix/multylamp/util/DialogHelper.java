/*
 * Builds a titled time picker whose starting hour and minute come from a given calendar, or from
 * the clock when none is given.
 */
package com.zalderix.multylamp.util;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;

import java.util.Calendar;

public class DialogHelper {

    /**
     * A 24-hour time picker showing initialTime, or the current time when it is null.
     */
    public static Dialog createTimePickerDialog(Context context, int theme, String title,
                                                TimePickerDialog.OnTimeSetListener listener, Calendar initialTime) {
        Calendar time = initialTime != null ? initialTime : Calendar.getInstance();
        // Only HOUR_OF_DAY (0 to 23) and MINUTE are read from time, so its date and seconds play
        // no part; the listener gets whatever the user then picks.
        TimePickerDialog dialog = new TimePickerDialog(context, theme, listener,
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
        dialog.setTitle(title);
        return dialog;
    }
}
