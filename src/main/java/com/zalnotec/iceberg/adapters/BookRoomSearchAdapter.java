/*
 * Feeds a list view with bookable rooms and decides, for each room, whether to show a warning or
 * leave it plain. Rows come from a private copy of the room list, which update replaces wholesale
 * together with the guest and night counts that pricing and the stay-length check read. The time
 * and guest checks ask the listener for the chosen check-in date and guest count, so the listener
 * must be able to answer before rows are drawn. Each row shows the property name held on App, the
 * room type label, any warning that applies, and a total price summed over the room's date
 * entries.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.net.requestor.beans.AvailableRoomsJsonObject;
import com.zalnotec.iceberg.singleton.App;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookRoomSearchAdapter extends BaseAdapter {

    private List<AvailableRoomsJsonObject.Data.Room> rooms;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Supplies the check-in date and guest count that the time and guest checks compare against.
     */
    private GetFilterListner listener;
    /**
     * guests drives the price shown on each row, while night, maxNights and minNights feed only
     * the stay-length check.
     */
    private int guests, night, maxNights, minNights;

    public BookRoomSearchAdapter(Context context, List<AvailableRoomsJsonObject.Data.Room> roomsList, GetFilterListner listener,
                                 int guests, int night, int maxNights, int minNights) {
        this.guests = guests;
        this.night = night;
        this.maxNights = maxNights;
        this.minNights = minNights;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Copied so that clearing and refilling in update never alters the caller's list.
        this.rooms = new ArrayList<>(roomsList);
        this.mContext = context;
        this.listener = listener;
    }

    public void update(List<AvailableRoomsJsonObject.Data.Room> list, int guests, int night, int maxNights, int minNights) {
        this.guests = guests;
        this.night = night;
        this.maxNights = maxNights;
        this.minNights = minNights;
        // Cleared and refilled in place, then notifyDataSetChanged makes the list redraw every row
        // with the new counts.
        rooms.clear();
        rooms.addAll(list);
        notifyDataSetChanged();
    }

    public boolean isItemAvailableByTime(int pos) {
        boolean available = true;
        // Rooms without an end date count as available.
        if (!TextUtils.isEmpty(getItem(pos).availabilityEndDate)) {
            Date endDate = Converter.getSimpleDate(getItem(pos).availabilityEndDate);
            // Time from check-in to the end of availability, in milliseconds.
            long difference = endDate.getTime() - listener.getCheckinDate().getTime();
            // 5 * 1000 * 60 * 60 is 18,000,000 ms, or five hours, so a room whose availability
            // ends less than five hours after check-in, or before it, is marked unavailable.
            if(difference < 5 * 1000 * 60 * 60) available = false;
        }
        return available;
    }

    public boolean isItemAvailableByMaxMinDays() {
        // Reads only the stored counts, so every row gets the same answer. Both bounds are
        // inclusive: a 3-night stay passes with a minimum of 3 and a maximum of 7.
        return night >= minNights && night <= maxNights;
    }

    public boolean isItemAvailableByGuests(int pos) {
        AvailableRoomsJsonObject.Data.Room room = getItem(pos);
        // Each date entry carries its own guest limit, and the tightest one decides.
        ArrayList<AvailableRoomsJsonObject.Data.Room.AviRoom> aviRooms = new ArrayList<>(room.dates.values());
        return listener.getGuestsQuantity() <= getMinGuestLimit(aviRooms);
    }

    /**
     * Returns the smallest limit across the entries. The list needs at least one entry because the
     * first is read before the loop.
     */
    public static int getMinGuestLimit(List<AvailableRoomsJsonObject.Data.Room.AviRoom> aviRooms) {
        int finalLimit = aviRooms.get(0).limit;
        for(int i = 0; i < aviRooms.size(); i++) {
            int limit = aviRooms.get(i).limit;
            if(limit < finalLimit) finalLimit = limit;
        }
        return finalLimit;
    }

    /**
     * Stops at the first room that fails the time check; an empty list gives false.
     */
    public boolean gotNonAvailable() {
        boolean nonAvailable = false;
        for(int i = 0; i < getCount(); i++) {
            if(!isItemAvailableByTime(i)) {
                nonAvailable = true;
                break;
            }
        }
        return nonAvailable;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public AvailableRoomsJsonObject.Data.Room getItem(int i) {
        return rooms.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the room's own id, so ids follow the room rather than its position.
        return rooms.get(i).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_book_room, viewGroup, false);
        }
        AvailableRoomsJsonObject.Data.Room item = getItem(i);
        ImageView ivPreview = (ImageView)view.findViewById(R.id.iv_book_room);
        String url = item.getOriginalImage();
        // With no image, any pending load into this possibly recycled view is cancelled and the
        // picture cleared, so an image from a previous row cannot appear.
        if (url != null){
            Picasso.with(mContext).load(Uri.parse(url)).into(ivPreview);
        } else {
            Picasso.with(mContext).cancelRequest(ivPreview);
            ivPreview.setImageDrawable(null);
        }
        TextView tvProperty = (TextView)view.findViewById(R.id.tv_book_room_prop);
        TextView tvType = (TextView)view.findViewById(R.id.tv_book_room_type);
        TextView tvPrice = (TextView)view.findViewById(R.id.tv_book_room_price);
        TextView tvNonAvailable = (TextView)view.findViewById(R.id.tv_book_room_availability);
        // The time warning takes precedence over the guest warning, so only one message shows, and
        // the view is hidden when both checks pass.
        if(!isItemAvailableByTime(i)) {
            String mess = mContext.getString(R.string.book_search_room_nonav_hint);
            // Formats the end date as the day and full month name for the localized hint.
            String endDate = new SimpleDateFormat("dd MMMM").format(Converter.getSimpleDate(item.availabilityEndDate));
            tvNonAvailable.setText(String.format(mess, endDate));
            tvNonAvailable.setVisibility(View.VISIBLE);
        } else if (!isItemAvailableByGuests(i)) {
            tvNonAvailable.setText("Maximum guests: "
                    + String.valueOf(getMinGuestLimit(new ArrayList<>(item.dates.values()))));
            tvNonAvailable.setVisibility(View.VISIBLE);
        } else {
            tvNonAvailable.setVisibility(View.GONE);
        }
        tvProperty.setText(App.lastProperty.getName());
        tvType.setText(item.typeLabel);
        tvPrice.setText("$" + getPrice(item, guests).toPlainString());
        return view;
    }

    /**
     * Adds up each date entry's final price, multiplying each price by the guest count for a
     * non-private room. For example, two entries of 30 with 3 guests give 180, or 60 for a private
     * room.
     */
    public static BigDecimal getPrice(AvailableRoomsJsonObject.Data.Room room, int guests) {
        ArrayList<AvailableRoomsJsonObject.Data.Room.AviRoom> aviRooms = new ArrayList<>(room.dates.values());
        BigDecimal finalPrice = new BigDecimal(0);
        for(int i = 0; i < aviRooms.size(); i++) {
            BigDecimal price = new BigDecimal(aviRooms.get(i).finalPrice);
            if(!room.isPrivate) price = price.multiply(new BigDecimal(guests));
            finalPrice = finalPrice.add(price);
        }
        return finalPrice;
    }

    /**
     * Implemented by the screen that owns the search filters.
     */
    public interface GetFilterListner {
        Date getCheckinDate();
        int  getGuestsQuantity();
    }
}
