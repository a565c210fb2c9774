/*
 * Shows one event's key moments as a grid of thumbnails under sticky section headers, hosted by
 * KeyMomentsActivity. On view creation it takes the event, a header-keyed map of moment lists and
 * a flat moment list from the host activity, then sets up the toolbar's back and share actions and
 * binds the inner adapter to the grid. The adapter reads header counts and header contents from
 * the map, but loads each thumbnail from the flat list by position. Tapping a thumbnail opens a
 * detail fragment at that position. An UpdateKeyMomentsList event removes a moment from the flat
 * list, copies the list into App.lastCard's event and refreshes the grid.
 */
package com.zalnotec.iceberg.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.KeyMomentsActivity;
import com.zalnotec.iceberg.events.UpdateKeyMomentsList;
import com.zalnotec.iceberg.fragments.view.dialogs.SharingDialog;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.KeyMoments;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.views.IcebergToolbar;
import com.squareup.picasso.Picasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryPreviewFragment extends Fragment {

    private View mEmptyView;
    private IcebergToolbar mIcebergToolbar;
    private KeyMomentsActivity mKeyMomentsActivity;
    private StickyGridHeadersGridView mStickyGridHeadersGridView;
    private GalleryPreviewAdapter mGalleryPreviewAdapter;
    private CityEventsJsonObject.Data.Events mEvents;
    /**
     * Keyed by header index: key 0 feeds the first header and key 1 the second, whose header gets
     * the private-section text.
     */
    private HashMap<Integer, ArrayList<KeyMoments>> mGallery;
    /**
     * Shared with the host activity, so removals made here are seen by the activity too.
     */
    private ArrayList<KeyMoments> mFullGallery;
    private Context mContext;
    private int mPadding;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gellery_preview, null);
        mPadding = getResources().getDimensionPixelSize(R.dimen.padding_5);
        // The cast requires KeyMomentsActivity as host; any other activity throws
        // ClassCastException here.
        mKeyMomentsActivity = (KeyMomentsActivity) getActivity();
        mEvents = mKeyMomentsActivity.getEvent();
        mGallery = mKeyMomentsActivity.getGallery();
        mFullGallery = mKeyMomentsActivity.getFullGallery();
        mContext = mKeyMomentsActivity.getApplicationContext();
        initToolbar(rootView);
        initAndSetUI(rootView);

        // Registered here and unregistered in onDestroyView, so events reach this fragment only
        // while its view exists.
        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void initToolbar(View rootView) {
        mIcebergToolbar = (IcebergToolbar) rootView.findViewById(R.id.iceberg_toolbar);
        mIcebergToolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp , new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyMomentsActivity.finish();
            }
        });

        mIcebergToolbar.setRightTogglerIcon(R.drawable.ic_share_variant, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three share strings are the event description, its city label and the
                // key-moments share link, in that order.
                share(new String[]{
                        mEvents.description,
                        mEvents.city.label,
                        getShareUrl()});
            }
        });
        mIcebergToolbar.setTitle(mKeyMomentsActivity.getString(R.string.key_moments_title), 19);
    }

    private String getShareUrl(){
        // Appends the key-moments path to the event's share URL, so a shareUrl ending in a slash
        // gives that URL plus "key-moments/".
        return mEvents.shareUrl + "key-moments/";
    }

    /**
     * EventBus calls this on the main thread because of the method name, so touching views here is
     * allowed.
     */
    public void onEventMainThread(UpdateKeyMomentsList event) {
        // List removal relies on KeyMoments equality; if no element matches, nothing is removed
        // but the steps below still run.
        mFullGallery.remove(event.getKeyMoment());
        updateCard();
        // Sets RESULT_OK so that a caller which started the activity for a result learns that the
        // list changed.
        mKeyMomentsActivity.setResult(Activity.RESULT_OK);
        if (mGalleryPreviewAdapter != null) {
            mGalleryPreviewAdapter.notifyDataSetChanged();
        }
        // Shows the empty view once the last moment is removed; this handler never hides it again.
        if (mFullGallery.size() == 0){
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void initAndSetUI(View rootView){
        mEmptyView = rootView.findViewById(R.id.empty_view);
        // A null or empty flat list starts with the empty view shown.
        mEmptyView.setVisibility(mFullGallery != null && mFullGallery.size() != 0 ? View.GONE : View.VISIBLE);
        mGalleryPreviewAdapter = new GalleryPreviewAdapter(mKeyMomentsActivity.getApplicationContext());
        mStickyGridHeadersGridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.gallery_grid_view);
        mStickyGridHeadersGridView.setAdapter(mGalleryPreviewAdapter);
    }

    private void share(final String[] sharingText) {
        final SharingDialog sharingDialog = new SharingDialog()
                .setSharingMessage(sharingText);
        sharingDialog.show(getFragmentManager(), "Share");
    }

    /**
     * Backs the sticky-header grid: headers and their item counts come from mGallery, while
     * thumbnails are read from mFullGallery by position.
     */
    public class GalleryPreviewAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

        private LayoutInflater inflater;
        private DisplayMetrics mDisplayMetrics;
        int mDeviceWidth;
        int mDeviceHeight;
        /**
         * Columns across the screen; used only to size each square tile.
         */
        private int mRowCount = 3;

        public GalleryPreviewAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            mDisplayMetrics = context.getResources().getDisplayMetrics();
            mDeviceWidth = mDisplayMetrics.widthPixels;
            mDeviceHeight = mDisplayMetrics.heightPixels;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public ArrayList<KeyMoments> getItem(int i) {
            // A map lookup by key, not by list index, so a header index with no entry gives null.
            return mGallery.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder mItemViewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gallery_preview, parent, false);
                // Square tiles: on a 1080-pixel-wide screen with a 10-pixel padding dimension,
                // each tile is 1080 / 3 - 10 = 350 pixels per side. The size is set only when a
                // view is first inflated, and recycled views keep it.
                convertView.getLayoutParams().width = mDeviceWidth / mRowCount - mPadding;
                convertView.getLayoutParams().height = mDeviceWidth / mRowCount - mPadding;
                mItemViewHolder = new ItemViewHolder(convertView);
                convertView.setTag(mItemViewHolder);
            } else {
                mItemViewHolder = (ItemViewHolder) convertView.getTag();
            }
            // The position is stored on the image so the shared click listener can tell which tile
            // was tapped.
            mItemViewHolder.mImageView.setTag(position);
            mItemViewHolder.mImageView.setOnClickListener(showInGallery);
            Picasso.with(mContext)
                    .load(mFullGallery.get(position).files.thumbnail)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar_on_fail_load)
                    .into(mItemViewHolder.mImageView);
            return convertView;
        }

        @Override
        public int getCountForHeader(int i) {
            // getItem(i) must be non-null for every header index, or this throws a
            // NullPointerException.
            return getItem(i).size();
        }

        @Override
        public int getNumHeaders() {
            // The map size gives the header count, so the keys are expected to run from 0 to size
            // - 1.
            return mGallery.size();
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder mHeaderViewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gallery_preview_header, parent, false);
                mHeaderViewHolder = new HeaderViewHolder(convertView);
                convertView.setTag(mHeaderViewHolder);
            } else {
                mHeaderViewHolder = (HeaderViewHolder) convertView.getTag();
            }
            // The spacer appears above the second header only when the first header has items,
            // which separates the two sections.
            mHeaderViewHolder.mHeaderSpacer.setVisibility(position == 1 && getItem(0).size() > 0 ? View.VISIBLE : View.GONE);
            if (position == 1) {
                mHeaderViewHolder.mCategory.setText(R.string.header_section_private_text);
            } else {
                mHeaderViewHolder.mCategory.setText(R.string.header_section_public_text);
            }
            // A header with no moments is hidden but still takes its place in the header sequence.
            if (getItem(position).size() > 0) {
                convertView.setVisibility(View.VISIBLE);
            } else {
                convertView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * One listener is shared by every tile; the tile's position is read back from the view
         * tag.
         */
        private final View.OnClickListener showInGallery = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the Integer tag set in getView; a view without that tag would fail here.
                int position = (int) v.getTag();
                GalleryDetailFragment galleryDetailFragment = new GalleryDetailFragment()
                        .setPosition(position);
                // The host activity switches to the detail fragment, which receives the tapped
                // position as its start index.
                mKeyMomentsActivity.selectFragment(galleryDetailFragment);
            }
        };

        private class ItemViewHolder {
            public ImageView mImageView;

            public ItemViewHolder(View convertView) {
                mImageView = (ImageView) convertView.findViewById(R.id.iv_gallery_item);
            }
        }

        private class HeaderViewHolder {
            public TextView mCategory;
            public View mHeaderSpacer;

            public HeaderViewHolder(View convertView) {
                mHeaderSpacer = convertView.findViewById(R.id.category_spacer);
                mCategory = (TextView) convertView.findViewById(R.id.txt_gallery_category);
            }
        }
    }

    /**
     * Keeps App.lastCard's event in step with the flat list, so other screens that read lastCard
     * see the removal.
     */
    private void updateCard() {
        if (mFullGallery != null) {
            // Replaces the event's array with a new array built from the current list, so later
            // list changes need another call.
            App.lastCard.getEvent().keyMoments = mFullGallery.toArray(new KeyMoments[0]);
        }
    }
}
