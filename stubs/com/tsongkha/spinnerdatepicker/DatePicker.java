/*
 * Stand-in for the SpinnerDatePicker library (com.tsongkha.spinnerdatepicker), which no registry here
 * serves: only what the app calls, written for this project.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date in three spinners: day, month and year. The day spinner ends at the last day of the chosen
 * month, so the picked date is always valid.
 */
public class DatePicker extends LinearLayout {

  private final NumberPicker dayPicker;
  private final NumberPicker monthPicker;
  private final NumberPicker yearPicker;

  public DatePicker(Context context) {
    super(context);
    setOrientation(HORIZONTAL);
    Calendar today = Calendar.getInstance();
    dayPicker = addPicker(1, 31, today.get(Calendar.DAY_OF_MONTH));
    monthPicker = addPicker(1, 12, today.get(Calendar.MONTH) + 1);
    yearPicker = addPicker(1900, today.get(Calendar.YEAR), today.get(Calendar.YEAR));
    
    NumberPicker.OnValueChangeListener limitDay = new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        limitDay();
      }
    };
    monthPicker.setOnValueChangedListener(limitDay);
    yearPicker.setOnValueChangedListener(limitDay);
    limitDay();
  }

  private NumberPicker addPicker(int min, int max, int value) {
    NumberPicker picker = new NumberPicker(getContext());
    picker.setMinValue(min);
    picker.setMaxValue(max);
    picker.setValue(value);
    addView(picker);
    return picker;
  }

  private void limitDay() {
    dayPicker.setMaxValue(new GregorianCalendar(getYear(), getMonth(), 1).getActualMaximum(Calendar.DAY_OF_MONTH));
  }

  public int getYear() {
    return yearPicker.getValue();
  }

  /**
   * @return the month, zero-based
   */
  public int getMonth() {
    return monthPicker.getValue() - 1;
  }

  public int getDayOfMonth() {
    return dayPicker.getValue();
  }
}
