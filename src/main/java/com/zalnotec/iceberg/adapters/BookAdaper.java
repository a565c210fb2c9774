/*
 * Backs a search-results list laid out as main results first, then one header row and the similar
 * results when any exist, or a single empty-state row when both lists are empty. Result rows show
 * a name, a whole-dollar price and a preview pager whose clicks reach the registered listener.
 * getCount must run before getItemViewType, because it sets the flag that marks the empty row.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.net.requestor.beans.PropertiesJsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BookAdaper extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<PropertiesJsonObject.Data.SearchResults.SearchData.Primary> properties = new ArrayList<PropertiesJsonObject.Data.SearchResults.SearchData.Primary>();
    private ArrayList<PropertiesJsonObject.Data.SearchResults.SearchData.Primary> similarResults = new ArrayList<PropertiesJsonObject.Data.SearchResults.SearchData.Primary>();

    private OnItemClickListener mListener;
    /**
     * Written by getCount as a side effect and read by getItemViewType; it is true only when both
     * lists are empty.
     */
    private boolean showEmptyView = false;

    public BookAdaper(Context c) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = c;
    }

    /**
     * Appends to both lists rather than replacing them, so callers clear first for a fresh search;
     * the notify call makes the list re-query the count and rebuild its rows.
     */
    public void addProperties(List<PropertiesJsonObject.Data.SearchResults.SearchData.Primary> _properties, List<PropertiesJsonObject.Data.SearchResults.SearchData.Primary> _similar) {
        this.properties.addAll(_properties);
        this.similarResults.addAll(_similar);
        this.notifyDataSetChanged();
    }

    /**
     * Returns a new list of main results followed by similar ones, with no header slot, so a
     * similar item sits one index lower here than at its adapter position.
     */
    public ArrayList<PropertiesJsonObject.Data.SearchResults.SearchData.Primary> getProperties() {
        ArrayList<PropertiesJsonObject.Data.SearchResults.SearchData.Primary> propertiesList  = new ArrayList<>();
        propertiesList.addAll(properties);
        propertiesList.addAll(similarResults);
        return propertiesList;
    }

    public void clear() {
        this.properties.clear();
        this.similarResults.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A single row is still shown for the empty view
        int count = 1;
        // Example: 3 main and 2 similar give 3 + 2 + 1 = 6 rows, the extra one being the header; 0
        // main and 2 similar give 3 rows with the header at position 0; 3 main and 0 similar give
        // 3 rows and no header.
        if(properties.size() == 0) {
            if(similarResults.size() == 0) {
                showEmptyView = true;
            } else {
                showEmptyView = false;
                count = similarResults.size() + 1;
            }
        } else {
            showEmptyView = false;
            if(similarResults.size() == 0) {
                count = this.properties.size();
            } else {
                count = this.properties.size() + this.similarResults.size() + 1;
            }
        }
        return count;
    }

    @Override
    public PropertiesJsonObject.Data.SearchResults.SearchData.Primary getItem(int position) {

        // The position equal to the main-result count is the header and yields null; later
        // positions skip it, so with 3 main results position 4 returns similar index 0.
        if(position < properties.size()) {
            return properties.get(position);
        } else {
            if(position == properties.size()) {
                return null;
            } else {
                return similarResults.get(position - properties.size() - 1);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the empty row, 2 the header, 1 a result; the header test only matches when
        // similar results exist, since otherwise getCount yields no position equal to the
        // main-result count.
        if(position == 0 && showEmptyView) {
            return 0;
        } else if(position == properties.size()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        // Empty and header rows are inflated fresh on each call; only result rows reuse
        // convertView, which getViewTypeCount keeps separated by type.
        if(getItemViewType(position) == 0) {
            v = inflater.inflate(R.layout.item_book_empty, parent, false);
        } else if(getItemViewType(position) == 2) {
            v = inflater.inflate(R.layout.item_book_similar_results_header, parent, false);
        } else {
            v = (convertView == null) ? inflater.inflate(R.layout.item_book, parent, false) : convertView;
            final PropertiesJsonObject.Data.SearchResults.SearchData.Primary item = getItem(position);
            TextView tvDescr = (TextView) v.findViewById(R.id.tv_book_descr);
            TextView tvPrice = (TextView) v.findViewById(R.id.tv_book_price);
            tvDescr.setText(item.name);
            // Overwrites the item's price with the integer part of the minimum price string, e.g.
            // "24.90" becomes 24 and shows as "$24".
            item.price = new BigDecimal(getMinPrice(item)).intValue();
            tvPrice.setText("$" + String.valueOf(item.price));
            final ViewPager vpPreview = (ViewPager) v.findViewById(R.id.vp_book_previews);
            vpPreview.setAdapter(new BookViewPagerAdapter(mContext, item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null) {
                        mListener.onItemClick(item, vpPreview.getCurrentItem());
                    }
                }
            }));
        }
        return v;
    }

    /**
     * Prefers the dorm minimum and falls back to private rooms only when the item has no dorm
     * entry.
     */
    private String getMinPrice(PropertiesJsonObject.Data.SearchResults.SearchData.Primary item) {
        if(item.rooms.dorms == null) {
            return item.rooms.privates.minPrice;
        } else {
            return item.rooms.dorms.minPrice;
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.mListener = l;
    }

    public interface OnItemClickListener {
        /**
         * imagePos is the preview pager's current page at the moment of the click.
         */
        public void onItemClick(PropertiesJsonObject.Data.SearchResults.SearchData.Primary item, int imagePos);
    }
}
