/*
 * Stand-in for the SpinnerDatePicker library (com.tsongkha.spinnerdatepicker), which no registry here
 * serves: only what the app calls, written for this project.
 */
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog around a spinner DatePicker. Its OK button hands the picked date to the callback.
 */
public class DatePickerDialog extends AlertDialog {

  public interface OnDateSetListener {
    /**
     * @param monthOfYear zero-based
     */
    void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
  }

  DatePickerDialog(Context context, final OnDateSetListener callback) {
    super(context);
    final DatePicker picker = new DatePicker(context);
    setView(picker);
    setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
      }
    });
    setButton(BUTTON_NEGATIVE, "Abbrechen", (DialogInterface.OnClickListener) null);
  }
}
