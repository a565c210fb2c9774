/*
 * Shows the upload activity's photo list as a swipeable pager, opened at a chosen index. The list
 * is read from UploadPhotoActivity when the view is created and is the same list the grid screen
 * uses, so both show the same items. The start index must be set with setPosition before the view
 * is created. Each page loads its image with Picasso, scaled to the device width, into the page's
 * TouchImageView.
 */
package com.zalnotec.iceberg.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.UploadPhotoActivity;
import com.zalnotec.iceberg.fragments.cards.UploadPhotoItem;
import com.zalnotec.iceberg.fragments.utils.ResizeTransformation;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.views.IcebergToolbar;
import com.zalnotec.iceberg.views.TouchImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class UploadPhotoDetailFragment extends Fragment {
  private ArrayList<UploadPhotoItem> mUploadPhotoItems;
  private UploadPhotoActivity mUploadPhotoActivity;
  private IcebergToolbar mIcebergToolbar;
  private ViewPager mGalleryViewpager;
  /**
   * The start page. initAndSetUI reads it once, so calling setPosition later does not move the
   * pager.
   */
  private int mSelectedPosition;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_upload_files_gallery_detail, null);
    mUploadPhotoActivity = (UploadPhotoActivity) getActivity();
    mUploadPhotoItems = mUploadPhotoActivity.getUploadPhotoItems();
    initToolbar(rootView);
    initAndSetUI(rootView);
    return rootView;
  }

  /**
   * Returns this so it can be chained on construction, as in new
   * UploadPhotoDetailFragment().setPosition(position).
   */
  public UploadPhotoDetailFragment setPosition(int position) {
    mSelectedPosition = position;
    return this;
  }

  private void initToolbar(View rootView) {
    mIcebergToolbar = (IcebergToolbar) rootView.findViewById(R.id.iceberg_toolbar);
    mIcebergToolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The back arrow finishes the whole activity, while the grid icon below only goes back one
        // step through onBackPressed.
        mUploadPhotoActivity.finish();
      }
    });
    // The right toggler is turned off and the third one is shown instead.
    mIcebergToolbar.enableRightToggler(false);
    mIcebergToolbar.enableThirdRightToggler(true);
    mIcebergToolbar.setThirdRightTogglerIcon(R.drawable.ic_apps_white_36dp, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mUploadPhotoActivity.onBackPressed();
      }
    });
  }


  private void initAndSetUI(View rootView) {
    mGalleryViewpager = (ViewPager) rootView.findViewById(R.id.vp_gallery);
    mGalleryViewpager.setAdapter(new UploadGalleryAdapter(getActivity().getApplicationContext()));
    // Passing false jumps straight to the start page with no scroll animation.
    mGalleryViewpager.setCurrentItem(mSelectedPosition,  false);
  }


  private class UploadGalleryAdapter extends PagerAdapter {
    /**
     * One transformation, sized to the full device width, is shared by all pages.
     */
    private final Transformation cropPosterTransformation = new ResizeTransformation(App.mDeviceWidth);
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public UploadGalleryAdapter(Context context) {
      mContext = context;
      mLayoutInflater = LayoutInflater.from(context);
    }

    private UploadPhotoItem getItem(int position) {
      return mUploadPhotoItems.get(position);
    }

    @Override
    public int getCount() {
      // Reads the shared list each time, so the page count follows its current size.
      return mUploadPhotoItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Each page is inflated afresh with no view reuse, and the page view itself is returned as
      // the key object.
      View item = mLayoutInflater.inflate(R.layout.item_upload_gallery_detail, null);
      UploadPhotoItem uploadPhotoItem = getItem(position);
      ViewHolder viewHolder = new ViewHolder(item);
      Picasso.with(mContext).load(uploadPhotoItem.getImagePath())
              .transform(cropPosterTransformation)
              .placeholder(R.drawable.default_avatar_on_fail_load)
              .into(viewHolder.mTouchImageView);
      // PagerAdapter needs instantiateItem to add the page to the container itself; destroyItem
      // removes it again.
      container.addView(item);
      return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // This works because instantiateItem returns the page view as its key.
      return view.equals(object);
    }
  }

  private class ViewHolder {
    public TouchImageView mTouchImageView;

    public ViewHolder(View rootView) {
      this.mTouchImageView = (TouchImageView) rootView.findViewById(R.id.iv_scalable_item);
    }
  }
}
