/*
 * Shows a user's bookings as rows with a property photo, a stay date range, the property name and
 * a whole-dollar total. It wraps the list it is given without copying, so ArrayAdapter's changes
 * and the counts read here see the same data. Inserting a booking through insert or add records
 * its index, and the next time that row is drawn it slides up and fades in once. Photos of past
 * bookings are turned grayscale after loading.
 */
package com.zalnotec.iceberg.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nhaarman.listviewanimations.util.Insertable;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.view.ProximaNovaTextViewRegular;
import com.zalnotec.iceberg.net.requestor.beans.BookingsJsonObject;
import com.zalnotec.iceberg.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.sql.Date;
import java.util.List;

public class BookingsListAdapter extends ArrayAdapter<BookingsJsonObject.Data.Booking> implements Insertable<BookingsJsonObject.Data.Booking> {

    private List<BookingsJsonObject.Data.Booking> bookings;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Index of the row to animate on its next draw, where -1 means none.
     */
    private int insertAt = -1;

    public BookingsListAdapter(Context context, List<BookingsJsonObject.Data.Booking> bookingsList) {
        super(context, -1, bookingsList);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Kept as the same list passed to super, so getCount and getItem agree with ArrayAdapter's
        // own insert and remove.
        this.bookings = bookingsList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public BookingsJsonObject.Data.Booking getItem(int i) {
        return bookings.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when rows are inserted.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_bookings, viewGroup, false);
        }
        final BookingsJsonObject.Data.Booking book = getItem(i);
        final ImageView ivPlace = (ImageView)view.findViewById(R.id.iv_bookings_place);
        // fit() scales the image to the ImageView's measured size and waits for layout before
        // loading.
        Picasso.with(mContext).load(book.property.image.original).
                fit().placeholder(R.drawable.iceberglogo_gray).into(ivPlace, new Callback() {
            @Override
            public void onSuccess() {
                // Grayscale is applied only after the load succeeds, by reading the bitmap Picasso
                // placed in the view.
                if (book.isInPast) {
                    Bitmap bmp = ((BitmapDrawable)ivPlace.getDrawable()).getBitmap();
                    bmp = Utils.toGrayscale(bmp);
                    ivPlace.setImageBitmap(bmp);
                }
            }
            @Override
            public void onError() {}
        });
        ProximaNovaTextViewRegular tvDate = (ProximaNovaTextViewRegular)view.findViewById(R.id.tv_bookings_date);
        ProximaNovaTextViewRegular tvInfo = (ProximaNovaTextViewRegular)view.findViewById(R.id.tv_bookings_info);
        ProximaNovaTextViewRegular tvPrice = (ProximaNovaTextViewRegular)view.findViewById(R.id.tv_bookings_price);
        StringBuilder dateBuilder = new StringBuilder();
        // java.sql.Date.valueOf expects yyyy-[m]m-[d]d text and throws IllegalArgumentException
        // otherwise.
        Date arrival = Date.valueOf(book.arrival);
        Date depart = Date.valueOf(book.departure);
        dateBuilder.append(DateFormat.format("MMM", arrival).toString());
        // Only the month is compared. A same-month stay from the 4th to the 9th reads like "MMM
        // 4-9", while a stay across months names both, as in "MMM 28 - MMM 3".
        if(arrival.getMonth() == depart.getMonth()) {
            dateBuilder.append(" "+ DateFormat.format("d", arrival).toString());
            dateBuilder.append("-");
            dateBuilder.append(DateFormat.format("d", depart));
        } else {
            dateBuilder.append(" "+ DateFormat.format("d", arrival).toString());
            dateBuilder.append(" - ");
            dateBuilder.append(DateFormat.format("MMM", depart).toString());
            dateBuilder.append(" "+ DateFormat.format("d", depart).toString());
        }
        tvDate.setText(dateBuilder.toString());
        tvInfo.setText(book.property.name);
        // intValue drops the fraction, so a total of 120.75 shows as $120.
        tvPrice.setText("$" + Float.valueOf(book.total).intValue());
        // Runs once per insert because the index is cleared after the animation starts, so
        // rebinding the row does not replay it.
        if(insertAt == i) {
            // The row starts half the parent's height below its place and moves up while fading in
            // over 350 ms.
            ObjectAnimator translationAnim = ObjectAnimator.ofFloat(view, "translationY", viewGroup.getMeasuredHeight() >> 1, 0);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(350);set.play(alphaAnim).with(translationAnim);
            set.start();
            insertAt = -1;
        }
        return view;
    }

    @Override
    public void insert(BookingsJsonObject.Data.Booking object, int index) {
        // Set before super.insert, which by default notifies the list and so triggers the getView
        // that plays the animation.
        insertAt = index;
        super.insert(object, index);
    }

    @Override
    public void add(int index, @NonNull BookingsJsonObject.Data.Booking item) {
        // Routes the Insertable call through insert so the animation index is set as well.
        insert(item, index);
    }
}
