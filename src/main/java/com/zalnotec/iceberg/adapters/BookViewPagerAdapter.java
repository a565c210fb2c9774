/*
 * Supplies a swipeable gallery of property images, each page a full-size ImageView created on
 * demand. Either constructor fills the image list once, from a property card's preview images or
 * from a search result's image entries, and the list never changes afterwards. Each page loads its
 * picture through Picasso with a gray logo placeholder, and all pages share one optional click
 * listener.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.cards.Property;
import com.zalnotec.iceberg.net.requestor.beans.PropertiesJsonObject;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BookViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    private View.OnClickListener mListener;
    private List<Property.PreviewImage> images = new ArrayList<>();

    public BookViewPagerAdapter(Context context, Property target, View.OnClickListener listener){
        images.addAll(target.getPreviewImages());
        mContext = context;
        mListener = listener;
    }

    public BookViewPagerAdapter(Context context, PropertiesJsonObject.Data.SearchResults.SearchData.Primary target, View.OnClickListener listener) {
        // Each search image becomes a PreviewImage built from its large and small URLs, with null
        // as the third argument.
        for(PropertiesJsonObject.Data.SearchResults.SearchData.Primary.Image img : target.images) {
            images.add(new Property.PreviewImage(img.large, img.small, null));
        }
        mContext = context;
        mListener = listener;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView preview = new ImageView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        preview.setLayoutParams(params);
        // CENTER_INSIDE keeps the placeholder logo whole; once the real picture loads, onSuccess
        // switches to CENTER_CROP so the photo fills the page.
        preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Picasso.with(mContext).load(Uri.parse(images.get(position).original)).placeholder(R.drawable.iceberglogo_gray).into(preview, new Callback() {
            @Override
            public void onSuccess() {
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            @Override
            public void onError() {}
        });
        // The pager needs the page added to the container here, and destroyItem removes that same
        // view.
        container.addView(preview);
        if(mListener != null) preview.setOnClickListener(mListener);
        return preview;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity comparison
        // is enough.
        return view == object;
    }
}
