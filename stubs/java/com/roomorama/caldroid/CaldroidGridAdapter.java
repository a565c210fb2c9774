// Stand-in for Caldroid's CaldroidGridAdapter: the 6 weeks (42 days) shown for a month.
package com.roomorama.caldroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class CaldroidGridAdapter extends BaseAdapter {
    protected Context context;
    protected int month;
    protected int year;
    protected DateTime today = DateTime.today(TimeZone.getDefault());
    protected ArrayList<DateTime> datetimeList = new ArrayList<>();
    protected HashMap<String, Object> caldroidData;
    protected HashMap<String, Object> extraData;

    public CaldroidGridAdapter(Context context, int month, int year,
                               HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
        this.context = context;
        this.month = month;
        this.year = year;
        this.caldroidData = caldroidData;
        this.extraData = extraData;
        Integer startDayOfWeek = (Integer) caldroidData.get(CaldroidFragment.START_DAY_OF_WEEK);
        DateTime first = DateTime.forDateOnly(year, month, 1);
        int before = (first.getWeekDay() - (startDayOfWeek == null ? 1 : startDayOfWeek) + 7) % 7;
        DateTime day = first.minusDays(before);
        for (int i = 0; i < 42; i++) {
            datetimeList.add(day);
            day = day.plusDays(1);
        }
    }

    @Override
    public int getCount() {
        return datetimeList.size();
    }

    @Override
    public Object getItem(int position) {
        return datetimeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        cell.setGravity(Gravity.CENTER);
        // Just the day number: no grey for other months and no today, selected or disabled marking
        // as Caldroid's cells show.
        cell.setText(String.valueOf(datetimeList.get(position).getDay()));
        return cell;
    }
}
