/*
 * Adapts a list of city records for a list widget. Each row shows the city's label, and its item
 * id is the city id, so a click handler can read the label through getItem and the id through
 * getItemId.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.net.requestor.beans.TravelingCitiesJsonObject;

import java.util.List;

/** Booking city search results: item = "City, Country" label, item id = city id. */
public class BookSearchAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Stored by reference, so changes the caller makes to this list show up after
     * notifyDataSetChanged.
     */
    private final List<TravelingCitiesJsonObject.Data> cities;

    public BookSearchAdapter(Context context, List<TravelingCitiesJsonObject.Data> cities) {
        this.context = context;
        this.cities = cities;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public String getItem(int position) {
        return cities.get(position).label;
    }

    @Override
    public long getItemId(int position) {
        return cities.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when no recycled row is supplied; a reused row just gets its label
        // replaced.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.city_list_item, parent, false);
        }
        ((TextView) row.findViewById(R.id.tv_city_label)).setText(getItem(position));
        return row;
    }
}
