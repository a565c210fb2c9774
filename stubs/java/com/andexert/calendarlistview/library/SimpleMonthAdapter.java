// Stand-in for CalendarListview's SimpleMonthAdapter: one view per month from the current month
// to December of the controller's max year; a tapped day goes to the controller, and every
// second tap completes a range.
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SimpleMonthAdapter extends BaseAdapter {
    private static final int SELECTED_COLOR = Color.parseColor("#00c492");

    private final Context context;
    private final DatePickerController controller;
    private final int firstYear;
    private final int firstMonth;
    final SelectedDays<CalendarDay> selectedDays = new SelectedDays<>();

    public SimpleMonthAdapter(Context context, DatePickerController controller) {
        this.context = context;
        this.controller = controller;
        Calendar now = Calendar.getInstance();
        firstYear = now.get(Calendar.YEAR);
        firstMonth = now.get(Calendar.MONTH);
    }

    @Override
    public int getCount() {
        return Math.max(0, (controller.getMaxYear() - firstYear + 1) * 12 - firstMonth);
    }

    @Override
    public Object getItem(int position) {
        return new CalendarDay(firstYear + (firstMonth + position) / 12, (firstMonth + position) % 12, 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    int positionOf(CalendarDay day) {
        return (day.year - firstYear) * 12 + day.month - firstMonth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarDay first = (CalendarDay) getItem(position);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(first.year, first.month, 1);
        LinearLayout month = new LinearLayout(context);
        month.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calendar.getTime()));
        month.addView(title);

        LinearLayout week = newWeek(month);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 1; i <= 7; i++) {
            addCell(week, names[i]);
        }
        week = newWeek(month);
        for (int i = 1; i < calendar.get(Calendar.DAY_OF_WEEK); i++) {
            addCell(week, "");
        }
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            if (week.getChildCount() == 7) {
                week = newWeek(month);
            }
            final CalendarDay day = new CalendarDay(first.year, first.month, d);
            TextView cell = addCell(week, String.valueOf(d));
            if (isSelected(day)) {
                cell.setBackgroundColor(SELECTED_COLOR);
            }
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayClick(day);
                }
            });
        }
        while (week.getChildCount() < 7) {
            addCell(week, "");
        }
        return month;
    }

    private LinearLayout newWeek(LinearLayout month) {
        LinearLayout week = new LinearLayout(context);
        month.addView(week);
        return week;
    }

    private TextView addCell(LinearLayout week, String text) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        week.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    private boolean isSelected(CalendarDay day) {
        CalendarDay a = selectedDays.getFirst();
        CalendarDay b = selectedDays.getLast();
        if (a == null) {
            return false;
        }
        if (b == null) {
            return day.compareTo(a) == 0;
        }
        return day.compareTo(a) * day.compareTo(b) <= 0;
    }

    void onDayClick(CalendarDay day) {
        controller.onDayOfMonthSelected(day.year, day.month, day.day);
        if (selectedDays.getFirst() != null && selectedDays.getLast() == null) {
            selectedDays.setLast(day);
            controller.onDateRangeSelected(selectedDays);
        } else {
            selectedDays.setFirst(day);
            selectedDays.setLast(null);
        }
        notifyDataSetChanged();
    }

    /** A day; month is 0-based like java.util.Calendar. */
    public static class CalendarDay implements Comparable<CalendarDay> {
        public final int year;
        public final int month;
        public final int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public int compareTo(CalendarDay other) {
            return Integer.compare((year * 12 + month) * 31 + day, (other.year * 12 + other.month) * 31 + other.day);
        }
    }

    public static class SelectedDays<K> {
        private K first;
        private K last;

        public K getFirst() {
            return first;
        }

        public void setFirst(K first) {
            this.first = first;
        }

        public K getLast() {
            return last;
        }

        public void setLast(K last) {
            this.last = last;
        }
    }
}
