/*
 * Shows image search results as a square grid. When a tile is tapped, it downloads the full
 * picture, writes it as a JPEG into the activity's cache directory and finishes the activity. Each
 * tile's ImageView carries its position as a tag, so one shared click listener can look up the
 * result's link. The download reports progress through ShowProgressEvent posts on EventBus and
 * hands the file on through App.mCapturedPhoto; the activity ends with RESULT_OK only when the
 * file was written.
 */
package com.zalnotec.iceberg.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.IcebergFragmentActivity;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.utils.ResizeTransformation;
import com.zalnotec.iceberg.net.requestor.beans.GoogleImagesResponse;
import com.zalnotec.iceberg.singleton.App;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cyvaria.tools.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class GoogleImagesAdapter extends BaseAdapter {
    /**
     * Tiles per row, used to size each tile from the device width.
     */
    private int mRowCount = 3;
    private int mPadding;
    private LayoutInflater mLayoutInflater;
    private GoogleImagesResponse.Items[] mSearchResults;
    private IcebergFragmentActivity mContext;
    // Picasso keeps targets weakly: held here until the picture is saved
    private Target mTarget;

    private class ViewHolder {
        public ImageView mGalleryItem;
        public View      mCheckedItem;

        public ViewHolder(View rootView) {
            mGalleryItem = (ImageView) rootView.findViewById(R.id.iv_gallery_item);
            mCheckedItem = rootView.findViewById(R.id.iv_checked_mask);
        }
    }

    public GoogleImagesAdapter(IcebergFragmentActivity context) {
        mPadding        = context.getResources().getDimensionPixelSize(R.dimen.padding_5);
        mLayoutInflater = LayoutInflater.from(context);
        mContext        = context;
    }

    /**
     * Must be called before the adapter is used, because getCount reads the array's length.
     */
    public void setSearchResults(GoogleImagesResponse.Items[] searchResult){
        mSearchResults = searchResult;
    }

    @Override
    public int getCount() {
        return mSearchResults.length;
    }

    @Override
    public GoogleImagesResponse.Items getItem(int position) {
        return mSearchResults[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GoogleImagesResponse.Items imageItem = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_upload_gallery_preview, parent, false);
            // Example: a device width of 1080 and padding of 10 give tiles of 1080 / 3 - 10 = 350
            // px on each side.
            convertView.getLayoutParams().width  = App.mDeviceWidth / mRowCount - mPadding;
            convertView.getLayoutParams().height = App.mDeviceWidth / mRowCount - mPadding;

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The tag is set on every bind so a recycled tile reports the position it now shows.
        viewHolder.mGalleryItem.setTag(position);
        viewHolder.mGalleryItem.setOnClickListener(mAttachToEvent);

        // The thumbnail is only for the grid; the full link is loaded on tap.
        Picasso.with(mContext).load(imageItem.image.thumbnailLink)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_avatar_on_fail_load)
                .into(viewHolder.mGalleryItem);


        return convertView;
    }

    private View.OnClickListener mAttachToEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads back the position stored by getView to pick the result.
            int position = (int)v.getTag();

            downloadOrPostEvent(getItem(position).link);
        }
    };

    private void downloadOrPostEvent(String pictureUrl) {

        App.getPicassoInstance()
                .load(pictureUrl)
                .transform(new ResizeTransformation(720))
                .into(mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        File outputDir = mContext.getCacheDir();
                        try {
                            // createTempFile adds a unique part after the timestamp prefix, so
                            // repeated picks do not overwrite each other.
                            App.mCapturedPhoto = File.createTempFile("temp_" + String.valueOf(System.currentTimeMillis()),
                                    ".jpg", outputDir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // If the attempt left App.mCapturedPhoto null, the activity finishes
                        // without setting a result.
                        if (App.mCapturedPhoto == null) {
                            mContext.finish();
                        } else {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The bitmap is encoded at the highest JPEG quality setting, buffered
                            // in memory and then written to the file.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            FileUtils.byteArrayOutputStreamToFile(bos, App.mCapturedPhoto);
                            EventBus.getDefault().post(new ShowProgressEvent(false));
                            // The result is set before finish so the calling screen receives
                            // RESULT_OK.
                            mContext.setResult(Activity.RESULT_OK);
                            mContext.finish();
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // On failure the progress indicator is hidden and the activity ends
                        // without a result.
                        EventBus.getDefault().post(new ShowProgressEvent(false));
                        mContext.finish();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // Called before loading starts, so the progress indicator shows during the
                        // download.
                        EventBus.getDefault().post(new ShowProgressEvent(true));
                    }
                });
    }
}
