/*
 * Collects every image row from MediaStore's external images into UploadPhotoItem objects, each
 * tagged with the id of App.lastCard's event. Fragments can read that list through
 * getUploadPhotoItems. UploadPhotoFragment is shown first, and later fragments are stacked through
 * selectFragment. Back pops only an UploadPhotoDetailFragment and otherwise closes the activity.
 */
package com.zalnotec.iceberg.activities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalnotec.iceberg.fragments.UploadPhotoDetailFragment;
import com.zalnotec.iceberg.fragments.UploadPhotoFragment;
import com.zalnotec.iceberg.fragments.cards.UploadPhotoItem;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.singleton.App;

import java.util.ArrayList;

public class UploadPhotoActivity extends IcebergFragmentActivity {

    private Fragment                mSelectedFragment;
    private FragmentManager         mFragmentManager;

    private ArrayList<UploadPhotoItem> mUploadPhotoItems;

    private CityEventsJsonObject.Data.Events mEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before getAllShownImagesPath, which reads mEvents.id for each item.
        // App.lastCard must be set when this activity starts.
        mEvents = App.lastCard.getEvent();
        mFragmentManager = getSupportFragmentManager();
        mUploadPhotoItems = getAllShownImagesPath(this);

        selectFragment(new UploadPhotoFragment());
    }

    public ArrayList<UploadPhotoItem> getAllShownImagesPath(Context context) {
        ArrayList<UploadPhotoItem> listOfAllImages = new ArrayList<>();
        Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        // Null selection and sort order return all image rows in the provider's default order.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        int column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

        // The cursor starts before the first row, so an empty result leaves the list empty.
        while (cursor.moveToNext()) {
            String absolutePathOfImage = cursor.getString(column_index_data);
            UploadPhotoItem uploadPhotoItem = new UploadPhotoItem(absolutePathOfImage);
            uploadPhotoItem.setEventId(mEvents.id);
            listOfAllImages.add(uploadPhotoItem);

        }
        cursor.close();
        return listOfAllImages;
    }

    public void selectFragment(Fragment fragment) {
        mSelectedFragment = fragment;
        // add keeps earlier fragments underneath rather than replacing them.
        // commitAllowingStateLoss permits committing after state is saved, at the cost of the
        // transaction not being restored.
        mFragmentManager.beginTransaction()
                .add(android.R.id.content, mSelectedFragment)
                .addToBackStack(mSelectedFragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // After one pop mSelectedFragment is null, so the next Back finishes the activity even
        // though UploadPhotoFragment's transaction is still on the back stack.
        if (mSelectedFragment != null
                && mSelectedFragment instanceof UploadPhotoDetailFragment
                && mFragmentManager != null) {
            mFragmentManager.popBackStackImmediate();
            mSelectedFragment = null;
        } else {
            finish();
        }
    }

    public ArrayList<UploadPhotoItem> getUploadPhotoItems() {
        return mUploadPhotoItems;
    }

}
