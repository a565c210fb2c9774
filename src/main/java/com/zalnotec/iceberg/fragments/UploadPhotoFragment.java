/*
 * Shows the upload activity's photos as a grid of square cells in which the user picks photos for
 * upload. A tap on a photo marks it selected, a tap on its check mark unselects it, and a long
 * press on either opens UploadPhotoDetailFragment at that index. Selection is kept in two places
 * that the click listeners always change together. The item's own selected flag drives the check
 * mark, and mSelectedItems drives whether the toolbar's upload button is enabled. The item list
 * comes from UploadPhotoActivity and is the same list the detail pager reads.
 */
package com.zalnotec.iceberg.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.UploadPhotoActivity;
import com.zalnotec.iceberg.fragments.cards.UploadPhotoItem;
import com.zalnotec.iceberg.fragments.utils.ResizeTransformation;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.views.IcebergToolbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UploadPhotoFragment extends Fragment {
  private ArrayList<UploadPhotoItem> mUploadPhotoItems;
  private UploadPhotoActivity mUploadPhotoActivity;
  private IcebergToolbar mIcebergToolbar;
  private GridView mGallery;
  /**
   * Columns per row, used to size the cells. With a 1080 px wide device and 10 px padding, each
   * cell is 1080 / 3 - 10 = 350 px square.
   */
  private int mRowCount = 3;
  private int mPadding;
  private Context mContext;
  /**
   * Selected items in tap order. The upload button is enabled only while this list is non-empty.
   */
  private ArrayList<UploadPhotoItem> mSelectedItems = new ArrayList<>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_upload_files_gallery, null);
    mPadding = getResources().getDimensionPixelSize(R.dimen.padding_5);
    mUploadPhotoActivity = (UploadPhotoActivity) getActivity();
    mUploadPhotoItems = mUploadPhotoActivity.getUploadPhotoItems();
    mContext = mUploadPhotoActivity.getApplicationContext();
    // Without items the activity is finished and the bare layout is returned, skipping toolbar and
    // grid setup.
    if (mUploadPhotoItems == null) {
      mUploadPhotoActivity.finish();
      return rootView;
    }
    initToolbar(rootView);
    initAndSetUI(rootView);
    return rootView;
  }

  /**
   * Called after each selection change so the upload button follows the selection count.
   */
  private void updateToolbar() {
    if (mSelectedItems != null) {
      mIcebergToolbar.enableRightToggler(mSelectedItems.size() > 0);
    }
  }

  private void initToolbar(View rootView) {
    mIcebergToolbar = (IcebergToolbar) rootView.findViewById(R.id.iceberg_toolbar);
    mIcebergToolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mUploadPhotoActivity.onBackPressed();
      }
    });
    mIcebergToolbar.enableRightToggler(false);
    // The upload icon is set here but starts disabled. updateToolbar enables it once a photo is
    // selected.
    mIcebergToolbar.setRightTogglerIcon(R.drawable.ic_upload, new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });

  }


  private void initAndSetUI(View rootView) {
    mGallery = (GridView) rootView.findViewById(R.id.gv_gallery);
    mGallery.setAdapter(new GalleryAdapter(mUploadPhotoActivity.getLayoutInflater(), mUploadPhotoItems));
  }

  private class GalleryAdapter extends BaseAdapter {
    /**
     * One transformation, sized to half the device width, is shared by all cells.
     */
    private ResizeTransformation mResizeTransformation = new ResizeTransformation(App.mDeviceWidth / 2);
    private LayoutInflater mLayoutInflater;
    private ArrayList<UploadPhotoItem> mImages;

    public GalleryAdapter(LayoutInflater layoutInflater, ArrayList<UploadPhotoItem> images) {
      mLayoutInflater = layoutInflater;
      mImages = images;
    }

    @Override
    public int getCount() {
      return mImages.size();
    }

    @Override
    public UploadPhotoItem getItem(int position) {
      return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      UploadPhotoItem imageItem = getItem(position);
      ViewHolder viewHolder;
      // New cells get a square size computed from device width, column count and padding. Recycled
      // cells keep their size, and their ViewHolder comes back from the tag.
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.item_upload_gallery_preview, parent, false);
        convertView.getLayoutParams().width = App.mDeviceWidth / mRowCount - mPadding;
        convertView.getLayoutParams().height = App.mDeviceWidth / mRowCount - mPadding;
        viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      // Tags and listeners are reset on every bind because cells are recycled. The shared
      // listeners read the position back from the tag.
      viewHolder.mGalleryItem.setTag(position);
      viewHolder.mGalleryItem.setOnClickListener(mAddPhotoToSelectedList);
      viewHolder.mGalleryItem.setOnLongClickListener(mMoveToDetail);

      viewHolder.mCheckedItem.setTag(position);
      viewHolder.mCheckedItem.setOnClickListener(mRemovePhotoFromSelectedList);
      viewHolder.mCheckedItem.setOnLongClickListener(mMoveToDetail);

      Picasso.with(mContext).load(imageItem.getImagePath())
              .fit()
              .centerCrop()
              .transform(mResizeTransformation)
              .placeholder(R.drawable.default_avatar_on_fail_load)
              .into(viewHolder.mGalleryItem);
      // The check mark is visible only for items whose selected flag is set, so
      // notifyDataSetChanged redraws it after each change.
      viewHolder.mCheckedItem.setVisibility(imageItem.isSelected() ? View.VISIBLE : View.GONE);
      return convertView;
    }

    private View.OnClickListener mAddPhotoToSelectedList = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unboxes the Integer position stored in getView.
        int position = (int) v.getTag();
        // Adds the item to the list and sets its flag together. notifyDataSetChanged then shows
        // the check mark, and updateToolbar enables upload.
        mSelectedItems.add(mImages.get(position));
        mImages.get(position).setSelected(true);
        GalleryAdapter.this.notifyDataSetChanged();
        updateToolbar();
      }
    };
    private View.OnClickListener mRemovePhotoFromSelectedList = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int position = (int) v.getTag();
        // remove(Object) drops the first equal entry. If the list becomes empty, updateToolbar
        // disables the upload button.
        mSelectedItems.remove(mImages.get(position));
        mImages.get(position).setSelected(false);
        GalleryAdapter.this.notifyDataSetChanged();
        updateToolbar();
      }
    };

    private View.OnLongClickListener mMoveToDetail = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        // Hands a new detail fragment, set to this position, to the activity.
        mUploadPhotoActivity.selectFragment(new UploadPhotoDetailFragment().setPosition(position));
        // Returning true consumes the long press, so the same touch does not also fire the click
        // listener.
        return true;
      }
    };

    private class ViewHolder {
      public ImageView mGalleryItem;
      public View mCheckedItem;

      public ViewHolder(View rootView) {
        this.mGalleryItem = (ImageView) rootView.findViewById(R.id.iv_gallery_item);
        this.mCheckedItem = rootView.findViewById(R.id.iv_checked_mask);
      }
    }
  }
}
