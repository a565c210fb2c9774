/*
 * Shows a fixed-width, untitled time picker dialog and reports the chosen time through
 * OnTimePickedistener as a Date that holds only hour and minute. onCreateView first tries to
 * switch the platform minute spinner to 15-minute steps, then sets the picker from displayDate if
 * one was given, and the Set button rescales the minute index back to real minutes before handing
 * hour and minute to onTimeSet. minuteInterval is the shared state: it is 1 unless the step switch
 * succeeded, which keeps the index-to-minute conversion right either way.
 */
package com.zalnotec.iceberg.fragments.view.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.facebook.rebound.ui.Util;
import com.zalnotec.iceberg.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	private OnTimePickedistener listener;
	private Date displayDate;
	public static final int MINUTE_INTERVAL = 15;
	/**
	 * Multiplier from the minute spinner's value to minutes; changed to MINUTE_INTERVAL only by
	 * setTimePickerInterval after it succeeds.
	 */
	private int minuteInterval = 1;

	public void setDisplayDate(Date displayDate) {
		this.displayDate = displayDate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_timepicker, null);

		final android.widget.TimePicker picker = (android.widget.TimePicker) v
				.findViewById(R.id.tp_dialog_timepicker);
		setTimePickerInterval(picker);
		if (this.displayDate != null) {
			Calendar c = java.util.Calendar.getInstance();
			c.setTime(this.displayDate);
			int hour = c.get(java.util.Calendar.HOUR_OF_DAY);
			// Converts real minutes to a spinner index, rounding down: minute 47 gives index 3,
			// shown as 45.
			int minute = c.get(java.util.Calendar.MINUTE) / minuteInterval;
			if (hour < 0) {
				hour = 0;
			}
			picker.setCurrentHour(hour);
			if (minute < 0) {
				minute = 0;
			}
			picker.setCurrentMinute(minute);
		}
		v.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		v.findViewById(R.id.btn_dialog_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 2 times 15 gives 30 minutes; with minuteInterval 1 the value passes
				// through unchanged.
				onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute() * minuteInterval);
				dismiss();
			}
		});

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog timeDialog = super.onCreateDialog(savedInstanceState);

		Window requestWindow = timeDialog.getWindow();
		requestWindow.requestFeature(Window.FEATURE_NO_TITLE);
		requestWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		timeDialog.setCancelable(true);
		return timeDialog;
	}

	@Override
	public void onResume() {
		// Set in onResume, when the dialog window exists, to 300dp wide with height following the
		// content.
		getDialog().getWindow().setLayout(Util.dpToPx(300f, getResources()), ViewGroup.LayoutParams.WRAP_CONTENT);
		super.onResume();
	}

	public void setOnTimeListener(OnTimePickedistener listener) {
		this.listener = listener;
	}

	@Override
	public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {

		// With no listener set, the chosen time is dropped.
		if (this.listener != null) {
			Date date = convertToDate(new int[] { hour, minute });
			this.listener.onTimePicked(date);
		}
	}

	private Date convertToDate(int[] values) {

		String dateString = null;

		SimpleDateFormat sdf;

		// This class only calls it with two values; three would be read as year, zero-based month
		// and day.
		if (values.length == 3) {
			dateString = values[0] + "-" + (values[1] + 1) + "-" + values[2];
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		} else {
			dateString = values[0] + "-" + values[1];
			// kk is the 1-24 hour field and mm the minute, so 14 and 30 become "14-30"; fields
			// absent from the pattern take SimpleDateFormat's defaults, so only the time of day
			// carries meaning. A parse failure returns null to the listener.
			sdf = new SimpleDateFormat("kk-mm");
		}

		Date date = null;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	@SuppressLint("NewApi")
	private void setTimePickerInterval(android.widget.TimePicker timePicker) {
		try {
			// Looks up the platform's internal id for the minute spinner by reflection; any
			// failure is caught below and leaves the picker at one-minute steps.
			int id = Class.forName("com.android.internal.R$id").getField("minute").getInt(null);
			NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(id);
			minutePicker.setMinValue(0);
			// 60 / 15 gives four positions, 0 to 3, labelled "00", "15", "30", "45" by the loop
			// below.
			minutePicker.setMaxValue((60 / MINUTE_INTERVAL) - 1);
			minuteInterval = MINUTE_INTERVAL;
			ArrayList<String> displayedValues = new ArrayList<String>();
			for (int i = 0; i < 60; i += MINUTE_INTERVAL) {
				displayedValues.add(String.format("%02d", i));
			}
			minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnTimePickedistener {
		void onTimePicked(Date date);
	}
}
