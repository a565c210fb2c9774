/*
 * Lets the user upload one photo as a key moment of the event on App.lastCard, with a comment and
 * a public or private setting. onCreate first writes a resized copy of App.mCapturedPhoto to the
 * cache directory, then builds the views, and only after that counts the user's earlier uploads
 * for each privacy, since that count changes the radio buttons and may lock the form. A tap on
 * upload posts the file with its name and privacy. On success the returned moment is put at the
 * front of the event's key moment array and the activity finishes with RESULT_OK.
 */
package com.zalnotec.iceberg.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.utils.ResizeTransformation;
import com.zalnotec.iceberg.net.requestor.beans.KeyMoments;
import com.zalnotec.iceberg.net.requestor.beans.UploadedKeyMomentsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergToolbar;
import com.rey.material.widget.RadioButton;
import com.squareup.picasso.Picasso;
import com.cyvaria.image.ImageUtils;
import com.cyvaria.tools.ResHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class EditUploadPhotoActivity extends IcebergFragmentActivity {

	private final static String LOG_TAG = EditUploadPhotoActivity.class.getSimpleName();

	private View mUploadPhoto;

	private RadioButton mPrivate, mPublic;

	private ImageView mPhotoHolder;

	/**
	 * Resized copy from getResizedPhoto, not App.mCapturedPhoto itself; the preview shows this
	 * file and the upload sends it.
	 */
	private File mCapturedPhoto;

	private EditText mComment;

	private final String PRIVACY_PRIVATE = "private";

	private final String PRIVACY_PUBLIC = "public";

	private String mPrivacy = PRIVACY_PUBLIC;

	private IcebergToolbar mIcebergToolbar;

	private int mUserId;

	private KeyMoments[] moments;

	private int mPhotoUploadLimit = 3;
	
	private int mPublicPhotoUploadCount;

	private int mPrivatePhotoUploadCount;

	/**
	 * Starts as PUBLIC, becomes PRIVATE when public uploads are used up and NONE when both are,
	 * and NONE disables the form.
	 */
	private Mode mMode = Mode.PUBLIC;

	private enum Mode {

		PUBLIC, PRIVATE, NONE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCapturedPhoto = getResizedPhoto();
		moments = App.lastCard.getEvent().keyMoments;
		mUserId = StorageManager.getFromPreference(AppPreferences.ID, -9999);
		// A null result means getResizedPhoto has already called finish(), so no layout is set and
		// no view is touched.
		if (mCapturedPhoto != null) {
			setContentView(R.layout.activity_edit_upload_photo);
			initToolbar();
			initIU();
			// Must follow initIU, because it changes views that initIU looks up and overrides the
			// public default that initRadioButtons checks.
			checkAvalibleUploadTrys();

		}

	}

	/**
	 * Creating new resized file to save memory
	 */
	private File getResizedPhoto() {
		File mFileToUpdate = null;
		File cacheDir = getCacheDir();
		try {
			mFileToUpdate = File.createTempFile("temp", ".jpg", cacheDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mFileToUpdate == null) {
			finish();
			return null;
		}
		// The source is decoded with 1280 as the side-size argument and written into the temp
		// file; the saved flag is only logged, and the file is returned either way.
		boolean saved = ImageUtils.saveBitmapToJPEGFile(ImageUtils.getBitmapFromFileWithMaxSideSize(App.mCapturedPhoto, 1280, false, true), mFileToUpdate, 100);
		Log.d(LOG_TAG, "" + saved + mFileToUpdate.length() + " " + App.mCapturedPhoto.length());
		return mFileToUpdate;
	}

	private void initToolbar() {
		mIcebergToolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
		mIcebergToolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
		mIcebergToolbar.setTitle(R.string.key_moments_title, Gravity.CENTER_VERTICAL);

	}

	private void initIU() {
		mPhotoHolder = (ImageView) findViewById(R.id.iv_captured_photo);
		mUploadPhoto = findViewById(R.id.btn_upload);
		mPrivate = (RadioButton) findViewById(R.id.rb_private);
		mPublic = (RadioButton) findViewById(R.id.rb_public);
		mComment = (EditText) findViewById(R.id.et_upload_photo_comment);

		Picasso.with(this).load(mCapturedPhoto).transform(new ResizeTransformation(App.mDeviceWidth)).into(mPhotoHolder);
		initRadioButtons();

		mUploadPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled before the request so a second tap cannot start another upload; both
				// response callbacks enable it again.
				mUploadPhoto.setEnabled(false);
				uploadKeyMoment();
			}
		});

	}

	private void initRadioButtons() {
		mPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only a button that becomes checked acts: it unchecks the other one and sets
				// mPrivacy, so unchecking changes nothing.
				if (isChecked) {
					mPublic.setChecked(false);
					mPrivacy = PRIVACY_PRIVATE;
				}

			}
		});

		mPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mPrivate.setChecked(false);
					mPrivacy = PRIVACY_PUBLIC;
				}
			}
		});

		// This fires the public listener, which clears private and sets mPrivacy to public before
		// checkAvalibleUploadTrys may switch to private.
		mPublic.setChecked(true);
	}

	private void uploadKeyMoment() {
		String mDescription = String.valueOf(mComment.getText());
		int mEventId = App.lastCard.getEvent().id;
		String mAccessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null);

		VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.app-host.example/mobile-api", "/events/" + mEventId + "/key-moments/?t=" + mAccessToken, Request.Method.POST,
				VolleyRequestData.getEmptyVolleyHeaders(), UploadedKeyMomentsJsonObject.class);

		volleyRequestData.putAttribute("name", mDescription);
		volleyRequestData.putAttribute("privacy", mPrivacy);

		// With no photo or an event id of 0 nothing is sent and no progress is shown.
		if (mCapturedPhoto != null && mEventId != 0) {
			EventBus.getDefault().post(new ShowProgressEvent(true));
			UniversalRestClient restClient = new UniversalRestClient(EditUploadPhotoActivity.this);
			restClient.setVolleyRequestData(volleyRequestData);
			restClient.setVolleyResponseListener(new VolleyResponseListener() {

				@Override
				public <T extends ResponseObject> void onResponseListener(T response) {
					Log.d(LOG_TAG + "onResponseListener", response.toString());
					UploadedKeyMomentsJsonObject data = (UploadedKeyMomentsJsonObject)response;
					updateCard(data);
					EventBus.getDefault().post(new ShowProgressEvent(false));
					mUploadPhoto.setEnabled(true);
					setResult(Activity.RESULT_OK);
					finish();

				}

				@Override
				public void onResponseErrorListener(String exeptionInfo, String errorString, String errorBody) {
					Log.d(LOG_TAG + "onResponseErrorListener", exeptionInfo + "  " + errorBody);
					mUploadPhoto.setEnabled(true);
					EventBus.getDefault().post(new ShowProgressEvent(false));
					Utils.exceptionParser(EditUploadPhotoActivity.this, EditUploadPhotoActivity.this.getString(R.string.opps_just_a_second_text),
							EditUploadPhotoActivity.this.getString(R.string.upload_keymoment_failure_message, mPrivacy));

				}
			});
			restClient.execWithKeyMomentPhoto(mCapturedPhoto);
		}
	}

	private void updateCard(UploadedKeyMomentsJsonObject data) {
		if (data != null && data.data != null) {
			final KeyMoments addedKeyMoment = data.data;
			boolean canAdd = true;
			// One non-empty URL among gallery, original and thumbnail is enough here, while
			// KeyMomentsActivity shows only moments that have all three.
			if (!TextUtils.isEmpty(addedKeyMoment.files.gallery) || !TextUtils.isEmpty(addedKeyMoment.files.original) || !TextUtils.isEmpty(addedKeyMoment.files.thumbnail)) {
				canAdd = true;
			} else {
				canAdd = false;
			}

			// Builds a copy one longer, with the new moment at index 0: for moments [a, b] the
			// result is [new, a, b]. Only the card's event gets the new array; the moments field
			// keeps the old one.
			if (canAdd && moments != null) {
				final KeyMoments[] keyMomentsToUpdate = new KeyMoments[moments.length + 1];
				for (int i = 0; i < keyMomentsToUpdate.length; i++) {
					if (i == 0) {
						keyMomentsToUpdate[i] = addedKeyMoment;
					} else {
						keyMomentsToUpdate[i] = moments[i - 1];
					}

				}
				App.lastCard.getEvent().keyMoments = keyMomentsToUpdate;

			}
		}
	}

	/**
	 * Counts moments whose user id string equals this user's id, split by privacy, and sets
	 * labels, checks and enabled states from the counts. With the limit of 3, two public and one
	 * private leave labels of 1 and 2 and both choices open.
	 */
	private void checkAvalibleUploadTrys() {
		if (moments != null) {
			for (int i = 0; i < moments.length; i++)
				if (TextUtils.equals(moments[i].user.id, String.valueOf(mUserId))) {
					if (TextUtils.equals(moments[i].privacy, PRIVACY_PUBLIC)) {
						mPublicPhotoUploadCount++;
					} else if (TextUtils.equals(moments[i].privacy, PRIVACY_PRIVATE)) {
						mPrivatePhotoUploadCount++;
					}

				}
			mPublic.setText(ResHelper.getString(R.string.privacy_public_format, 0));
			mPrivate.setText(ResHelper.getString(R.string.privacy_private_format, 0));

			// Checking private runs its listener, which unchecks public and sets mPrivacy to
			// private; public is then greyed out and disabled.
			if (mPublicPhotoUploadCount >= mPhotoUploadLimit) {
				mMode = Mode.PRIVATE;
				mPrivate.setChecked(true);
				mPublic.setEnabled(false);
				mPublic.setTextColor(ResHelper.getColor(R.color.grey_text_color));
			}

			if (mPrivatePhotoUploadCount >= mPhotoUploadLimit) {
				// nothing left only when public is used up as well
				if (mMode == Mode.PUBLIC) {
					mPublic.setText(ResHelper.getString(R.string.privacy_public_format, (mPhotoUploadLimit - mPublicPhotoUploadCount)));
				} else {
					mMode = Mode.NONE;
				}
				mPrivate.setChecked(false);
				mPrivate.setEnabled(false);
				mPrivate.setTextColor(ResHelper.getColor(R.color.grey_text_color));

			} else {
				mPublic.setText(ResHelper.getString(R.string.privacy_public_format, (mPhotoUploadLimit - mPublicPhotoUploadCount)));
				mPrivate.setText(ResHelper.getString(R.string.privacy_private_format, (mPhotoUploadLimit - mPrivatePhotoUploadCount)));
			}

			// With both counts at 3 or more, the button gets the inactive background and loses its
			// listener, and the comment field is disabled, so nothing can be sent.
			if (mMode == Mode.NONE) {
				mUploadPhoto.setBackgroundResource(R.drawable.upload_unactive_btn_selector);
				mUploadPhoto.setEnabled(false);
				mUploadPhoto.setOnClickListener(null);
				mComment.setHintTextColor(ResHelper.getColor(R.color.grey_text_color));
				mComment.setEnabled(false);
			}

		}
	}
}
