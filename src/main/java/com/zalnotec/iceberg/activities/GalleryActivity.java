/*
 * Shows the property's preview images at full size in a swipeable pager, with a "position of
 * total" title. onCreate collects each preview image's original URL from App.lastProperty and
 * hands the list to GalleryAdapter. A page listener then rewrites the action bar title as the user
 * swipes.
 */
package com.zalnotec.iceberg.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.fragments.cards.Property;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.TypeFaceSpan;
import com.polites.android.GestureImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity {

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home goes back; every item, handled or not, is reported as consumed by returning true.
		switch (item.getItemId()) {
		case android.R.id.home:

			this.onBackPressed();

			break;

		default:
			break;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		final int size = App.lastProperty.getPreviewImages().size();
		// The pager opens on its first page, so the title starts at "1 of" the image count, and
		// the page listener keeps it current after that.
		final String title = "1 of " + String.valueOf(size);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(prepareTitle(title));
		actionBar.setIcon(R.drawable.transparent);
		List<String> urls = new ArrayList<String>();

		for (Property.PreviewImage img : App.lastProperty.getPreviewImages()) {
			urls.add(img.original);
		}

		ViewPager vpGallery = (ViewPager) findViewById(R.id.vp_gallery);
		vpGallery.setAdapter(new GalleryAdapter(this, urls));
		vpGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// +1 because index start from zero
				final String title = String.valueOf(position + 1) + " of " + String.valueOf(size);
				actionBar.setTitle(prepareTitle(title));

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	private SpannableString prepareTitle(String title) {
		final SpannableString s = new SpannableString(title);
		// The custom font span covers the whole title, from index 0 to its length.
		s.setSpan(new TypeFaceSpan(GalleryActivity.this, "ProximaNova-Regular.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	@Override
	protected void onResume() {
		Analytics.trackPageView(Pages.PROPERTY_GALLERY);
		super.onResume();
	}

	class GalleryAdapter extends PagerAdapter {
		Context mContext;
		List<String> imgUrls;

		public GalleryAdapter(Context c, List<String> urls) {
			mContext = c;
			// Copies the list, so later changes to the caller's list do not change the page count.
			imgUrls = new ArrayList<String>(urls);

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Each page gets a new GestureImageView that fills the page; Picasso shows the gray
			// logo placeholder until the original URL loads.
			GestureImageView view = new GestureImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(params);
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			Picasso.with(mContext).load(Uri.parse(imgUrls.get(position))).placeholder(R.drawable.iceberglogo_gray).into(view);

			container.addView(view);
			// The view itself is the page key, which is why isViewFromObject compares by identity
			// and destroyItem casts the key back to a View to remove it.
			return view;
		}

		@Override
		public int getCount() {
			return imgUrls.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
