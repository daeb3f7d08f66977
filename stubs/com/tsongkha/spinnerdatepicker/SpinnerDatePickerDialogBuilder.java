/*
 * Stand-in for the SpinnerDatePicker library (com.tsongkha.spinnerdatepicker), which no registry here
 * serves: only what the app calls, written for this project.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class SpinnerDatePickerDialogBuilder {

  private Context context;
  private DatePickerDialog.OnDateSetListener callback;

  public SpinnerDatePickerDialogBuilder context(Context context) {
    this.context = context;
    return this;
  }

  public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
    this.callback = callback;
    return this;
  }

  public DatePickerDialog build() {
    return new DatePickerDialog(context, callback);
  }
}
