/*
 * Sorts the current event's key moments into public and private lists, exposes them through
 * getters and hosts fragments in fragment_container. fillPhoto runs before the first fragment is
 * added and closes the activity when App.lastCard has no event or no moments. Back pops a detail
 * fragment or otherwise finishes with RESULT_OK.
 */
package com.zalnotec.iceberg.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.GalleryDetailFragment;
import com.zalnotec.iceberg.fragments.GalleryPreviewFragment;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.Files;
import com.zalnotec.iceberg.net.requestor.beans.KeyMoments;
import com.zalnotec.iceberg.singleton.App;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyMomentsActivity extends IcebergFragmentActivity {

	/**
	 * Key 0 holds public moments; key 1 holds private ones and exists only when the user is the
	 * card's author or a member of the event.
	 */
	private final HashMap<Integer, ArrayList<KeyMoments>> mGallery = new HashMap<Integer, ArrayList<KeyMoments>>();

	private final ArrayList<KeyMoments> publicMoments = new ArrayList<KeyMoments>();

	private final ArrayList<KeyMoments> privateMoments = new ArrayList<KeyMoments>();
	
	/**
	 * Public moments followed by private ones, the private ones only for the author or a member.
	 * Two public and one visible private give three entries with the private one last.
	 */
	private final ArrayList<KeyMoments> mFullGallery = new ArrayList<KeyMoments>();
	
	private Fragment mSelectedFragment;

	private FragmentManager mFragmentManager;
	
	private CityEventsJsonObject.Data.Events event;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_key_moments);
		mFragmentManager = this.getSupportFragmentManager();
		fillPhoto(mGallery);
		selectFragment(new GalleryPreviewFragment());

	}

	public CityEventsJsonObject.Data.Events getEvent() {
		// Calls finish() but still returns null, so callers must handle a null event.
		if (event == null) {
			this.finish();
		}
		return event;
	}

	public HashMap<Integer, ArrayList<KeyMoments>> getGallery() {
		return mGallery;
	}

	public ArrayList<KeyMoments> getPublicMoments() {
		return publicMoments;
	}

	public ArrayList<KeyMoments> getPrivateMoments() {
		return privateMoments;
	}
	
	public ArrayList<KeyMoments> getFullGallery() {
		return mFullGallery;
	}

	public void selectFragment(Fragment fragment) {
		mSelectedFragment = fragment;
		// Each call adds the fragment on top in the container and pushes it on the back stack
		// under its simple class name; commitAllowingStateLoss lets this run even after state is
		// saved.
		mFragmentManager.beginTransaction().add(R.id.fragment_container, mSelectedFragment).addToBackStack(mSelectedFragment.getClass().getSimpleName()).commitAllowingStateLoss();
	}

	private void fillPhoto(HashMap<Integer, ArrayList<KeyMoments>> mGallery) {
		event = App.lastCard.getEvent();
		if (event == null) {
			this.finish();
			return;
		}

		final KeyMoments[] keyMoments = event.keyMoments;
		if (keyMoments == null) {
			this.finish();
		} else {
			for (int i = 0; i < keyMoments.length; i++) {
				final KeyMoments keyMoment = keyMoments[i];
				if (keyMoment != null) {
					// Null entries, moments whose privacy is neither public nor private, and
					// moments that fail isFilesNotEmpty are all dropped.
					if (TextUtils.equals(keyMoments[i].privacy, "public")) {
						if(isFilesNotEmpty(keyMoment)){
							publicMoments.add(keyMoment);
						}

					} else if (TextUtils.equals(keyMoments[i].privacy, "private")) {
						if (isFilesNotEmpty(keyMoment)){
							privateMoments.add(keyMoment);
						}

					}
				}

			}
			mGallery.put(0, publicMoments);
			mFullGallery.addAll(publicMoments);
			// Public go first, even for Author and Member
			if (App.lastCard.amIAuthor() || App.lastCard.isImMember(event)) {
				mGallery.put(1, privateMoments);
				mFullGallery.addAll(privateMoments);
			}

		}
	}
	
	private boolean isFilesNotEmpty(KeyMoments keyMoment){
		final Files file = keyMoment.files;
		//in some case we can have empty files fields
		if(file != null){
			// All three of gallery, original and thumbnail must be non-empty; a null files object
			// also fails.
			if(!TextUtils.isEmpty(file.gallery) && !TextUtils.isEmpty(file.original) && !TextUtils.isEmpty(file.thumbnail)){
			return true;
			}
		}
			
		return false;
	}
	

	@Override
	public void onBackPressed() {
		// Only a detail fragment is popped; clearing mSelectedFragment makes the next back press
		// finish the activity.
		if (mSelectedFragment != null && (mSelectedFragment instanceof GalleryDetailFragment) && mFragmentManager != null) {

			mFragmentManager.popBackStackImmediate();
			mSelectedFragment = null;

		} else {
			setResult(Activity.RESULT_OK);
			this.finish();

		}
	}
}
