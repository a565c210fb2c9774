// Stand-in for Caldroid's CaldroidFragment (the HashMap-era API with the header colour, arrow
// resources and weekday layout hooks): a month grid in a support DialogFragment.
package com.roomorama.caldroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class CaldroidFragment extends DialogFragment {
    public static final String START_DAY_OF_WEEK = "startDayOfWeek";

    protected HashMap<String, Object> extraData = new HashMap<>();
    private CaldroidListener caldroidListener;
    private TextView monthTitleTextView;
    private LinearLayout header;
    private Button leftArrow;
    private Button rightArrow;
    private GridView dateGrid;
    private int month;
    private int year;

    /**
     * Always opens on the current month; arguments are not read, unlike Caldroid, which takes
     * month, year and start day from them.
     */
    public CaldroidFragment() {
        DateTime today = DateTime.today(TimeZone.getDefault());
        month = today.getMonth();
        year = today.getYear();
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    public void setMonthTitleTextView(TextView monthTitleTextView) {
        this.monthTitleTextView = monthTitleTextView;
    }

    public void setHeaderBackgroundColor(int color) {
        header.setBackgroundColor(color);
    }

    public void setShowNavigationArrows(boolean show) {
        leftArrow.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** The arrows' images; each keeps its word. */
    public void setShowNavigationArrowsResources(int leftRes, int rightRes) {
        leftArrow.setBackgroundResource(leftRes);
        rightArrow.setBackgroundResource(rightRes);
    }

    /** Layout whose root is the GridView of dates; 0 = built in code. */
    protected int getGridViewRes() {
        return 0;
    }

    /** Layout of one weekday name cell (a TextView); 0 = built in code. */
    protected int getWeekdayRes() {
        return 0;
    }

    public HashMap<String, Object> getCaldroidData() {
        HashMap<String, Object> data = new HashMap<>();
        // Only the start day goes in, fixed at Sunday (1); Caldroid's map also carries selected,
        // disabled and min/max dates.
        data.put(START_DAY_OF_WEEK, 1);
        return data;
    }

    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        leftArrow = arrow(context, "Prev", -1);
        rightArrow = arrow(context, "Next", 1);
        if (monthTitleTextView == null) {
            monthTitleTextView = new TextView(context);
        }
        monthTitleTextView.setGravity(Gravity.CENTER);
        header.addView(leftArrow);
        header.addView(monthTitleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(rightArrow);
        root.addView(header);

        LinearLayout weekdays = new LinearLayout(context);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 1; i <= 7; i++) {
            TextView name = getWeekdayRes() != 0
                    ? (TextView) inflater.inflate(getWeekdayRes(), weekdays, false) : new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(names[i].toUpperCase(Locale.getDefault()));
            weekdays.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(weekdays);

        dateGrid = getGridViewRes() != 0 ? (GridView) inflater.inflate(getGridViewRes(), root, false) : new GridView(context);
        dateGrid.setNumColumns(7);
        dateGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DateTime day = (DateTime) parent.getAdapter().getItem(position);
                if (caldroidListener != null) {
                    caldroidListener.onSelectDate(new Date(day.getMilliseconds(TimeZone.getDefault())), view);
                }
            }
        });
        root.addView(dateGrid);

        showMonth();
        if (caldroidListener != null) {
            caldroidListener.onCaldroidViewCreated();
        }
        return root;
    }

    private Button arrow(Context context, String text, final int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one month with no swipe paging and without calling a month-change
                // listener, as Caldroid's onChangeMonth would be.
                int months = year * 12 + month - 1 + step;
                year = months / 12;
                month = months % 12 + 1;
                showMonth();
            }
        });
        return button;
    }

    private void showMonth() {
        Date first = new Date(DateTime.forDateOnly(year, month, 1).getMilliseconds(TimeZone.getDefault()));
        monthTitleTextView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(first));
        dateGrid.setAdapter(getNewDatesGridAdapter(month, year));
    }
}
