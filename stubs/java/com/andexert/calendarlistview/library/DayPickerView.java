// Stand-in for CalendarListview's DayPickerView: a vertical list of months (SimpleMonthAdapter).
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.Calendar;

public class DayPickerView extends ListView {
    private SimpleMonthAdapter adapter;
    private long selectedDate = -1;

    public DayPickerView(Context context) {
        this(context, null);
    }

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(DatePickerController controller) {
        adapter = new SimpleMonthAdapter(getContext(), controller);
        setAdapter(adapter);
        showSelectedDate();
    }

    /** Marks the given day (epoch millis) as selected and scrolls to its month. */
    public void setSelectedDate(long millis) {
        selectedDate = millis;
        showSelectedDate();
    }

    private void showSelectedDate() {
        if (adapter == null || selectedDate < 0) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(selectedDate);
        SimpleMonthAdapter.CalendarDay day = new SimpleMonthAdapter.CalendarDay(
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        adapter.selectedDays.setFirst(day);
        adapter.selectedDays.setLast(null);
        adapter.notifyDataSetChanged();
        setSelection(Math.max(0, adapter.positionOf(day)));
    }
}
