/*
 * Lists cities by label and narrows them with a case-insensitive prefix filter. allCitiesList
 * keeps the full list given to the constructor, and citiesList is what getCount, getItem and
 * getView read. filter swaps citiesList to a new filtered list, or back to the full list when the
 * text is null or empty.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.net.requestor.beans.CitiesJsonObject;

import java.util.ArrayList;

public class CitiesListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<CitiesJsonObject.Data.Result> citiesList;
    private ArrayList<CitiesJsonObject.Data.Result> allCitiesList;


    public CitiesListAdapter(Context context, ArrayList<CitiesJsonObject.Data.Result> citiesList) {
        // Both fields start pointing at the same list. Filtering replaces citiesList with a new
        // list, so the full list itself is never changed here.
        this.citiesList = citiesList;
        this.allCitiesList = citiesList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return citiesList.size();
    }

    @Override
    public Object getItem(int i) {
        return citiesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {

        if (row == null) {
            row = inflater.inflate(R.layout.city_list_item, parent, false);
        }
        CitiesJsonObject.Data.Result cityItem = citiesList.get(i);
        // A null entry leaves the label as it was, which on a recycled row is the previous city's
        // label.
        if (cityItem != null) {
            TextView tvLabel = (TextView) row.findViewById(R.id.tv_city_label);
            tvLabel.setText(cityItem.label);
        }


        return row;
    }

    /**
     * Filters the city list to the cities whose label starts with the given text.
     *
     * @param charText the prefix to match; null or empty restores the full list
     */
    public void filter(String charText) {
        // Each call starts again from the full list, so filters never build on each other: typing
        // "ber" and then deleting back to "be" widens the results again.
        citiesList = allCitiesList;

        if (charText != null && !charText.equals("")) {
            charText = charText.toLowerCase();
            ArrayList<CitiesJsonObject.Data.Result> searchList = new ArrayList<>();
            for (int i = 0; i < citiesList.size(); i++) {
                // Matching is a lowercase prefix test, so "ber" matches "Berlin" and "Bern" but
                // not "Alberta".
                if (citiesList.get(i).label.toLowerCase().startsWith(charText)) {
                    searchList.add(citiesList.get(i));
                }
            }
            // The matches are copied into a fresh list that becomes the displayed data.
            citiesList = new ArrayList<>();
            for (int i = 0; i < searchList.size(); i++) {
                citiesList.add(searchList.get(i));
            }

            notifyDataSetChanged();
        } else {
            citiesList = allCitiesList;
            notifyDataSetChanged();
        }

    }

}
