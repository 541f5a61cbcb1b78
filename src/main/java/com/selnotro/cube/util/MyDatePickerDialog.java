/*
 * A DatePickerDialog that shows the selected date in its title as "yyyy-MM-dd EEE" and forces the
 * year range to 1900–2100. Both constructors call setRange first and then updateTitle.
 * onDateChanged re-runs updateTitle on every change. setRange reaches private platform fields
 * (mDatePicker, mYearPicker, mStart, mEnd) through reflection. If any lookup fails, the exception
 * is printed and the picker keeps its own range.
 */
package com.selnotro.cube.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

public class MyDatePickerDialog extends DatePickerDialog {

	private static final int DEFAULT_START_YEAR = 1900;
	private static final int DEFAULT_END_YEAR = 2100;
	public static final String FULL = "yyyy-MM-dd EEE"; 
	
	public MyDatePickerDialog(Context context, int theme,
			OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		setRange();
		updateTitle(year, monthOfYear, dayOfMonth);
	}

	public MyDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		setRange();
		updateTitle(year, monthOfYear, dayOfMonth);
	}
	
	// Widens the year picker range via reflection on the dialog's internal fields
	private void setRange() {
		try {
			
			// This loop only logs the runtime class of the mDatePicker value; the actual lookup
			// happens below.
			for(Field field:DatePickerDialog.class.getDeclaredFields()){
				field.setAccessible(true);
				if("mDatePicker".equals(field.getName())){
					Log.d("cube", "aaa mDatePickerField.get(this)="+ field.get(this).getClass().toString());
				}
			}
			
			
			Field mDatePickerField = DatePickerDialog.class.getDeclaredField("mDatePicker");
			mDatePickerField.setAccessible(true);
			Log.d("cube", "mDatePickerField = " + mDatePickerField.getName());
			
			Log.d("cube", "mDatePickerField.get(this)="+ mDatePickerField.get(this).getClass().toString());

			DatePicker mDatePicker = (DatePicker) mDatePickerField.get(this);
			
			// getDeclaredField searches only the exact runtime class of the picker, not its
			// superclasses, so a subclass that lacks this field ends in the catch block.
			Field mYearPickerField = mDatePicker.getClass().getDeclaredField("mYearPicker");
			mYearPickerField.setAccessible(true);
			Object mYearPicker = mYearPickerField.get(mDatePicker);
			Log.d("cube", "mYearPicker = " + mYearPicker.getClass().toString());
			
			Field mStartField = mYearPicker.getClass().getDeclaredField("mStart");
			mStartField.setAccessible(true);
			// The bounds are written straight into the year picker's fields; nothing here asks the
			// picker to refresh.
			mStartField.set(mYearPicker, DEFAULT_START_YEAR);
			Field mEndField = mYearPicker.getClass().getDeclaredField("mEnd");
			mEndField.setAccessible(true);
			mEndField.set(mYearPicker, DEFAULT_END_YEAR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month,
			int dayOfMonth) {
		// Only updates the title; super.onDateChanged is not called here.
		this.updateTitle(year, month, dayOfMonth);
	};

	public void updateTitle(int year, int month, int day) {
		// The Calendar starts at the current instant, so the time of day comes from now. MONTH is
		// zero-based (0 is January), and a day past the end of the month rolls into the next
		// month.
		Calendar mCalendar=Calendar.getInstance();
		mCalendar.set(Calendar.YEAR, year);
		mCalendar.set(Calendar.MONTH, month);
		mCalendar.set(Calendar.DAY_OF_MONTH, day);
		setTitle(DateFormat.format(FULL, mCalendar.getTime()));
	}

}
