/*
 * Presents a Caldroid month calendar as a bottom-anchored dialog that lets the user pick a day
 * within limits passed as arguments. readArguments, called from onCreateDialog, turns the argument
 * bundle into an end-day window, a preselected day and a first available day.
 * getNewDatesGridAdapter copies these into extraData so each CalendarAdapter can grey out days
 * outside the limits and mark the selection. The CaldroidListener set in the constructor applies
 * its own check to tapped days and closes through close(Date), which dismisses and reports the day
 * to OnDatePickedListener, while cancelling goes through close() and reports the current selection
 * to OnDismissListener instead.
 */
package com.zalnotec.iceberg.fragments.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class DatePicker extends CaldroidFragment {

    public static final String EXTRA_ENDDAY = "EXTRA_ENDDAY";
    public static final String EXTRA_SELECTED_DAY = "EXTRA_SELECTED";
    public static final String EXTRA_ALLOW_TOUCH_OUTSIDE = "EXTRA_ALLOW_TOUCH_OUTSIDE";
    public static final String EXTRA_FIRST_AVAILABLE_DATE = "EXTRA_FIRST_AVAILABLE_DATE";

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used for every day-based offset below.
     */
    private final long MILIS_DAY = 86400000L;
    private OnDatePickedListener lDatePicked;
    private OnDismissListener lDismiss;
    private DateTime mSelected;
    private DateTime mFirstAvailable;
    private Date mSelectedDate;
    private boolean allowTouchThru = false;
    /**
     * Number of days after today that stay selectable; -1 or 0 means no window applies.
     */
    private int mEndDay = -1;

    public interface OnDatePickedListener {
        void onDatePicked(Date date);
    }

    public interface OnDismissListener {
        void onDismiss(Date date);
    }

    public DatePicker() {
        super();
        // Today is fixed when the fragment is constructed, not when a day is tapped.
        final long t = System.currentTimeMillis();
        final Date todayDate = new Date(t);
        setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                mSelectedDate = date;
                // Accepts days no earlier than one day before the construction time; a tap on an
                // earlier day is still stored in mSelectedDate but leaves the dialog open.
                if ((date.getTime() - todayDate.getTime()) >= -MILIS_DAY) {
                    if (mEndDay > 0) {
                        // With mEndDay = 7, a day up to 7 × 86400000 ms after the construction
                        // time closes the dialog; later days do nothing.
                        if ((date.getTime() - todayDate.getTime()) <= MILIS_DAY *mEndDay) {
                            close(mSelectedDate);
                        }
                    } else if(mFirstAvailable != null){
                        if((mFirstAvailable.getMilliseconds(TimeZone.getDefault()) - date.getTime()) < 0){
                            close(mSelectedDate);
                        }
                    }else {
                        close(mSelectedDate);
                    }

                }
            }

            @Override
            public void onCaldroidViewCreated() {
                // Styles the header and swaps in custom navigation arrow drawables once Caldroid
                // has built its views.
                setHeaderBackgroundColor(Color.parseColor("#e4f1f4"));
                setShowNavigationArrows(true);
                setShowNavigationArrowsResources(R.drawable.ic_arrow_left, R.drawable.ic_arrow_right);
            }
        });
    }

    /**
     * Cancel path: the dismiss listener gets the current selection, which may be the preset or
     * adjusted day from the arguments, or null. Then close(null) dismisses without calling the
     * date-picked listener.
     */
    public void close() {
        if (lDismiss != null) {
            lDismiss.onDismiss(mSelectedDate);
        }
        close(null);
    }

    /**
     * Dismisses first, then reports the day only when both a listener and a non-null date exist.
     */
    public void close(Date date) {
        dismiss();
        if (lDatePicked != null && date != null) lDatePicked.onDatePicked(date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Replaces Caldroid's month title with a view inflated from the custom header layout.
        TextView tv = (TextView) inflater.inflate(R.layout.dialog_datepicker_header, null);
        setMonthTitleTextView(tv);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        close();
        super.onCancel(dialog);
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_DatePickerDialog);
        // Arguments are read only here, so the date limits apply only when the picker is shown as
        // a dialog.
        readArguments();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        // Clearing the dim flag together with a zero dim amount keeps the screen behind the dialog
        // undimmed.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        if (allowTouchThru) {
            // With this flag, touches outside the dialog window go to the windows behind it.
            wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        window.setAttributes(wlp);
        window.setDimAmount(0f);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void readArguments() {
        // Bundle getters return 0 or false for missing keys, so with arguments present but keys
        // absent, mEndDay becomes 0 and both timestamps fail the > 0 checks.
        mEndDay = (getArguments() != null) ? getArguments().getInt(EXTRA_ENDDAY) : -1;

        long selected = (getArguments() != null) ? getArguments().getLong(EXTRA_SELECTED_DAY) : -1L;
        if (selected > 0) {
            mSelected = DateTime.forInstant(selected, TimeZone.getDefault());
            mSelectedDate = new Date(selected);
        }
        long firstAvailable = (getArguments() != null) ? getArguments().getLong(EXTRA_FIRST_AVAILABLE_DATE) : -1L;
        if (firstAvailable > 0) {
            mFirstAvailable = DateTime.forInstant(firstAvailable, TimeZone.getDefault());
            // Move the selection past the first available date when it isn't already after it
            if ((firstAvailable - selected) >= -MILIS_DAY) {
                mSelectedDate = new Date(firstAvailable + MILIS_DAY);
            }
        }

        allowTouchThru = (getArguments() != null) ? getArguments().getBoolean(EXTRA_ALLOW_TOUCH_OUTSIDE) : false;
    }

    @Override
    protected int getGridViewRes() {
        return R.layout.dialog_datepicker_grid;
    }

    @Override
    protected int getWeekdayRes() {
        return R.layout.dialog_datepicker_weekday;
    }

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // The adapter constructor unboxes EXTRA_ENDDAY directly, so it must always be put here.
        extraData.put(EXTRA_ENDDAY, mEndDay);
        extraData.put(EXTRA_SELECTED_DAY, mSelected);
        extraData.put(EXTRA_FIRST_AVAILABLE_DATE, mFirstAvailable);

        return new CalendarAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }

    public void setOnDatePickedListener(OnDatePickedListener l) {
        lDatePicked = l;
    }

    public void setOnDismissListener(OnDismissListener l) {
        lDismiss = l;
    }

    private class CalendarAdapter extends CaldroidGridAdapter {

        /**
         * This month grid's copy of mEndDay; stays -1 when extraData is absent.
         */
        private int borderDay = -1;
        private List<DateTime> disabledDateList;
        private DateTime firstAvailableDay;
        private DateTime selectedDate;
        private LayoutInflater inflater;

        private final String disabledColor = "#bfc0c1";
        private final String enabledColor = "#808184";


        public CalendarAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
            super(context, month, year, caldroidData, extraData);
            disabledDateList = new ArrayList<>();
            if (extraData != null) {
                borderDay = (Integer) extraData.get(EXTRA_ENDDAY);
                firstAvailableDay = (DateTime) extraData.get(EXTRA_FIRST_AVAILABLE_DATE);
                selectedDate = (DateTime) extraData.get(EXTRA_SELECTED_DAY);
                // Repeats the argument rule: with no preselected day, or one at most a day after
                // the first available day, the selection moves to one day after firstAvailableDay.
                // It also overwrites the outer mSelectedDate, so building an adapter can change
                // what the dismiss listener receives.
                if(firstAvailableDay != null && (selectedDate == null || (firstAvailableDay.getMilliseconds(TimeZone.getDefault()) - selectedDate.getMilliseconds(TimeZone.getDefault())) >= -MILIS_DAY)){
                    mSelectedDate = new Date(firstAvailableDay.getMilliseconds(TimeZone.getDefault()) + MILIS_DAY);
                    selectedDate = DateTime.forInstant(firstAvailableDay.getMilliseconds(TimeZone.getDefault()) + MILIS_DAY, TimeZone.getDefault());
                }
            }
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_datepicker_cell, parent, false);
            }

            TextView tvDate = (TextView) convertView.findViewById(R.id.calendar_tv);
            DateTime dateTime = this.datetimeList.get(position);
            tvDate.setText(String.valueOf(dateTime.getDay()));


            DateState state;
            // Cells from neighbouring months in Caldroid's grid get transparent text, so only the
            // current month's days show.
            if (!(dateTime.getMonth() == month)) {
                state = DateState.Hiden;
            } else if ((dateTime.isInThePast(TimeZone.getDefault())) && !dateTime.equals(today)) {
                state = DateState.Disabled;
            } else if (borderDay > 0) {
                // Example: borderDay = 7 enables today through today + 6. Today + 7 is exactly 7 ×
                // MILIS_DAY ahead and fails the strict comparison.
                if ((dateTime.getMilliseconds(TimeZone.getDefault()) - today.getMilliseconds(TimeZone.getDefault())) < MILIS_DAY * borderDay)
                    state = DateState.Enabled;
                else state = DateState.Disabled;
            } else if(firstAvailableDay != null) {
                // The first available day itself and every day before it are disabled.
                if ( dateTime.compareTo(firstAvailableDay) <= 0) {
                    state = DateState.Disabled;
                } else{
                    state = DateState.Enabled;
                }
            } else state = DateState.Enabled;

            // Selection styling applies only to an enabled day, so a preselected day that is
            // disabled or outside the month keeps its plain look.
            if ((sameDates(dateTime, selectedDate)) && (state == DateState.Enabled)) {
                state = DateState.Selected;
            }

            switch (state) {
                case Selected:
                    tvDate.setTextColor(Color.WHITE);
                    tvDate.setBackgroundResource(R.drawable.circle_green);
                    break;
                case Enabled:
                    tvDate.setTextColor(Color.parseColor(enabledColor));
                    tvDate.setBackgroundResource(R.drawable.circle_green_selector);
                    break;
                case Disabled:
                    tvDate.setTextColor(Color.parseColor(disabledColor));
                    tvDate.setBackgroundResource(R.drawable.transparent);
                    break;
                case Hiden:
                    tvDate.setTextColor(Color.TRANSPARENT);
                    tvDate.setBackgroundResource(R.drawable.transparent);
                    break;
            }


            return convertView;
        }

        /**
         * Compares calendar fields only and ignores time of day; a null argument on either side
         * gives false.
         */
        private boolean sameDates(DateTime date1, DateTime date2) {
            return (date1 != null && date2 != null)
                    && (date1.getYear().intValue() == date2.getYear().intValue())
                    && (date1.getMonth().intValue() == date2.getMonth().intValue())
                    && (date1.getDay().intValue() == date2.getDay().intValue());
        }
    }

    private enum DateState {
        Selected, Enabled, Disabled, Hiden;
    }
}
