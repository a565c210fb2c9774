/*
 * Lets the user edit their profile and sends the changes to the server. On start it fills the text
 * fields, avatar, local city and two privacy captions from stored preferences. Tapping views opens
 * side flows: the avatar comes from the gallery or the camera and is cropped to 200x200, the city
 * comes from SearchCityActivity, and each privacy value comes from ChooseEventVisibilityDialog;
 * their results land in onActivityResult or onDialogFinished and are kept in fields. On accept,
 * updateUserData posts the fields, both privacy strings, mCityId and any written avatar file, then
 * stores some values and finishes with RESULT_OK.
 */
package com.zalnotec.iceberg.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.UpdateUserStatusEvent;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.RoundedTransformation;
import com.zalnotec.iceberg.fragments.view.ProximalNovaEditText;
import com.zalnotec.iceberg.fragments.view.dialogs.ChooseEventVisibilityDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.net.requestor.beans.UpdateProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestDataFactory;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The screen is its own click listener for every tappable view and receives the privacy dialog's
 * choice through onDialogFinished. Fields filled by the side flows (mCityId, avatarFile,
 * locationPrivacy, profilePrivacy) are only sent when the user accepts.
 */
public class EditProfileActivity extends IcebergFragmentActivity
        implements View.OnClickListener, ChooseEventVisibilityDialog.OnFragmentDialogFinishListener {

    public static final int REQUSET_CODE_LOCATION = 9731;

    public static final int REQUEST_CODE_PROFILE = 9732;

    /**
     * Request code for SearchCityActivity. Its result carries the city id and description extras
     * read in onActivityResult.
     */
    public static final int REQUEST_CODE_CITY = 9733;

    /**
     * Request code for the gallery pick. That result starts the cropper rather than updating the
     * avatar directly.
     */
    private final int REQUEST_CODE_GALLERY = 9721;

    /**
     * Request code for the camera capture. That result is also passed to the cropper before
     * anything is shown.
     */
    private final int REQUEST_CODE_CAMERA = 9722;

    /**
     * Request code for the crop step. Only this result refreshes the avatar image on screen.
     */
    private final int REQUEST_CROP_PICTURE = 9723;

    /**
     * City id sent with every update. It stays "0" unless a city pick returns a non-empty id and
     * description.
     */
    private String mCityId = "0";

    private ProximalNovaEditText user_first_name;

    private ProximalNovaEditText user_last_name;

    private ProximalNovaEditText user_nick_name;

    private ProximalNovaEditText user_nationality_name;

    private ProximalNovaEditText user_email_name;

    private ProximalNovaEditText user_status;

    private ImageView edit_user_avatar;

    private View llProfilePrivacy;

    private TextView tvProfilePrivacy;

    private View llLocationPrivacy;

    private TextView tvLocationPrivacy;

    private String locationPrivacy;

    private String profilePrivacy;

    private TextView tvLocalCity;

    private View mLocalCityWrapper;

    /**
     * Target file shared by the camera, the crop and the upload. It is set before the camera or
     * cropper starts, written by them, and saved across recreation in onSaveInstanceState.
     */
    private File avatarFile;

    private View cancelButton;

    private View saveUserProfile;

    /**
     * Privacy values exchanged with preferences and the update request. Profile privacy uses
     * NETWORK as its fourth option, where location privacy uses PRIVATE.
     */
    public static String PUBLIC = "public";
    public static String MEMBER = "member";
    public static String PASPORT = "passport";
    public static String NETWORK = "network";
    public static String PRIVATE = "private";

    /**
     * Positions here match the caption arrays below, so one index links a stored value to its
     * caption. For example, NETWORK is at index 3, which pairs with the icebergers-and-passport
     * caption.
     */
    public static final List<String> profilePrivacyResponses = Arrays.asList(PUBLIC, MEMBER, PASPORT, NETWORK);
    public static final List<String> locationPrivacyResponses = Arrays.asList(PUBLIC, MEMBER, PASPORT, PRIVATE);

    /**
     * Captions for profile privacy, in the same order as profilePrivacyResponses. The dialog is
     * given this array, so its chosen position maps back through that list.
     */
    private int[] profilePrivacyOptions = {
            R.string.tv_change_profile_status_visibility_at_public,
            R.string.tv_change_profile_status_visibility_at_icebergers,
            R.string.tv_change_profile_status_visibility_at_passport_members,
            R.string.tv_change_profile_status_visibility_at_icebergers_and_passport,
    };

    /**
     * Captions for location privacy, parallel to locationPrivacyResponses. The fourth entry is the
     * private caption.
     */
    private int[] locationPrivacyOptions = {
            R.string.tv_change_profile_status_visibility_at_public,
            R.string.tv_change_profile_status_visibility_at_icebergers,
            R.string.tv_change_profile_status_visibility_at_passport_members,
            R.string.event_status_private,
    };

    /**
     * Set just before a privacy dialog is shown and cleared when its result is applied. Both
     * dialogs report through the same onDialogFinished callback, so the flags tell which value the
     * result belongs to.
     */
    private boolean changingProfilePrivacy;
    private boolean changingLocationPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Restores the avatar path if the screen was recreated while the camera or cropper was
        // open. Without it, the later result would have no file to crop or upload.
        if (savedInstanceState != null) {
            avatarFile = (File) savedInstanceState.getSerializable("AVATAR_FILE");
        }

        // initUI must run first, because fillUserData writes into the views it looks up and
        // registers click listeners on them.
        initUI();
        fillUserData();

        // The avatar's listener is attached here; the other click listeners are attached in
        // fillUserData.
        edit_user_avatar.setOnClickListener(this);
    }

    public void initUI() {
        cancelButton = findViewById(R.id.iv_close);
        saveUserProfile = findViewById(R.id.iv_accept);
        mLocalCityWrapper = findViewById(R.id.edit_profile_local_city_container);
        edit_user_avatar = (ImageView) findViewById(R.id.iv_edit_profile_user_avatar);
        user_first_name = (ProximalNovaEditText) findViewById(R.id.et_edit_profile_first_name);
        user_last_name = (ProximalNovaEditText) findViewById(R.id.et_edit_profile_last_name);
        user_nick_name = (ProximalNovaEditText) findViewById(R.id.et_edit_profile_nick_name);
        user_nationality_name = (ProximalNovaEditText) findViewById(R.id.et_edit_profile_nationality);
        user_email_name = (ProximalNovaEditText) findViewById(R.id.et_edit_profile_email);
        user_status = (ProximalNovaEditText) findViewById(R.id.et_user_status);
        llProfilePrivacy = findViewById(R.id.ll_profile_privacy);
        tvProfilePrivacy = (TextView) findViewById(R.id.tv_profile_visibility);
        llLocationPrivacy = findViewById(R.id.ll_location_privacy);
        tvLocationPrivacy = (TextView) findViewById(R.id.tv_profile_loc_visibility);
        tvLocalCity = (TextView)findViewById(R.id.tv_edit_profile_local_city);


    }

    /**
     * Loads the stored avatar rounded into its view and copies the stored text values into the
     * fields. It then registers the remaining click listeners and shows the captions for the
     * stored privacy values.
     */
    public void fillUserData() {
        Picasso.with(this)
                .load(Uri.parse(StorageManager
                        .getFromPreference(AppPreferences.AVATAR, null)))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_avatar_on_fail_load)
                .transform(new RoundedTransformation(100, 0))
                .into(edit_user_avatar);

        user_first_name.setText(StorageManager
                .getFromPreference("firstName", null));

        user_last_name.setText(StorageManager
                .getFromPreference("lastName", null));

        user_nick_name.setText(StorageManager
                .getFromPreference(AppPreferences.NICKNAME, null));

        user_nationality_name.setText(StorageManager
                .getFromPreference("nationality", null));

        user_email_name.setText(StorageManager
                .getFromPreference("email", null));

        user_status.setText(StorageManager
                .getFromPreference(App.getAppPreferences().ABOUT, null));
        // Shows the stored city description, but mCityId stays "0". A save without picking a city
        // therefore sends "0" as the city id.
        tvLocalCity.setText(StorageManager.getFromPreference("user_city_description", null));

        cancelButton.setOnClickListener(this);
        saveUserProfile.setOnClickListener(this);
        llLocationPrivacy.setOnClickListener(this);
        llProfilePrivacy.setOnClickListener(this);
        mLocalCityWrapper.setOnClickListener(this);


        // PUBLIC is the default when no privacy value has been stored yet.
        locationPrivacy = StorageManager.getFromPreference("privacyLocation", PUBLIC);
        profilePrivacy = StorageManager.getFromPreference("privacyProfile", PUBLIC);
        tvLocationPrivacy.setText(getPrivacyOptionCaption(locationPrivacy, locationPrivacyResponses));
        tvProfilePrivacy.setText(getPrivacyOptionCaption(profilePrivacy, profilePrivacyResponses));
    }

    /**
     * Finds the option's position in the given list and returns the caption at that position. Any
     * value not in the list falls back to the first caption; for example, "private" in the profile
     * list gives -1, so the public caption is shown.
     */
    private String getPrivacyOptionCaption(String option, List<String> optionsList) {
        int index = optionsList.indexOf(option);
        // This is an identity comparison: only the locationPrivacyResponses list itself selects
        // the location captions, and any other list gets the profile captions.
        int[] captions = optionsList == locationPrivacyResponses ? locationPrivacyOptions : profilePrivacyOptions;
        return index >= 0 ? getString(captions[index]) : getString(captions[0]);
    }

    /**
     * Turns a zero-based dialog position into a privacy string. Negative positions fall back to
     * the first entry, PUBLIC.
     */
    private String getPrivacyOptionByIndex(int idx, List<String> privacyList) {
        return idx >= 0 ? privacyList.get(idx) : privacyList.get(0);}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Closing reports RESULT_CANCELED and discards every unsent change, including a
                // cropped avatar.
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.iv_accept:
                updateUserData();
                break;

            case R.id.iv_edit_profile_user_avatar:
                pickAvatar();
                break;
            case R.id.edit_profile_local_city_container:
                Intent pickCity = new Intent(this, SearchCityActivity.class);
                // Opens the city search with the edit-mode extra set. The choice comes back under
                // REQUEST_CODE_CITY.
                pickCity.putExtra("EDIT_MODE_KEY", true);
                startActivityForResult(pickCity, REQUEST_CODE_CITY);
                break;
            case R.id.ll_profile_privacy:
                // Marks which value the shared dialog callback should update. The dialog is
                // preselected with the current value's position, or 0 if the value is not in the
                // list.
                changingProfilePrivacy = true;
                new ChooseEventVisibilityDialog().setSelected(getPrivacyOptionIndex(profilePrivacy, profilePrivacyResponses)).setOptions(profilePrivacyOptions)
                        .setTitle(getString(R.string.edit_profile_dialog_privacy_profile_title))
                        .show(getFragmentManager(), "StatusDialog");
                break;
            case R.id.ll_location_privacy:
                changingLocationPrivacy = true;
                new ChooseEventVisibilityDialog().setSelected(getPrivacyOptionIndex(locationPrivacy, locationPrivacyResponses)).setOptions(locationPrivacyOptions)
                        .setTitle(getString(R.string.tv_change_profile_location_title))
                        .show(getFragmentManager(), "StatusDialog");
                break;
        }
    }

    /**
     * Same lookup as the caption helper, but it returns the position, with 0 for unknown values.
     * For example, "passport" gives 2.
     */
    private int getPrivacyOptionIndex(String option, List<String> optionsList) {
        int index = optionsList.indexOf(option);
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    /**
     * Offers two image sources. Both record a request code whose result feeds the crop step in
     * onActivityResult.
     */
    public void pickAvatar() {
        // The item order defines which: 0 means gallery and 1 means camera.
        final String dialog_items[] = {"From Gallery", "From Camera"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Pick new photo from ?");

        builder.setItems(dialog_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent chooseImageIntent =
                                new Intent(Intent.ACTION_GET_CONTENT);
                        chooseImageIntent.setType("image/*");
                        startActivityForResult(chooseImageIntent, REQUEST_CODE_GALLERY);

                        dialog.dismiss();
                        break;

                    case 1:
                        // Builds a folder under the public Pictures directory named by today's
                        // date in yyyy_MM_dd form. Inside it the photo file is named by the
                        // current millisecond time with a .png suffix.
                        SimpleDateFormat dateForDirName =
                                new SimpleDateFormat("yyyy_MM_dd", Locale.US);
                        String myDir = dateForDirName.format(new Date());
                        final File sdPath = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        final File dayDir = new File(sdPath, myDir);
                        dayDir.mkdirs();

                        Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        avatarFile = new File(dayDir, System.currentTimeMillis() + ".png");

                        // From API 18 the camera is told to write straight to avatarFile. Below
                        // that, no output is set, and onActivityResult saves the returned bitmap
                        // into the file instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
                        }

                        startActivityForResult(intentPhoto, REQUEST_CODE_CAMERA);

                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled, so a cancelled pick, capture, crop or city search
        // changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GALLERY:
                    // The picked content URI is resolved to a file path. If no path is found, no
                    // crop starts and avatarFile keeps its previous value.
                    String imagePath = Utils.getPathFromUri(this, data.getData());
                    if (imagePath != null) {
                        // the crop is written to a file of the app's own, not over the picked photo
                        avatarFile = new File(getCacheDir(), System.currentTimeMillis() + ".png");
                        startImageCropper(Uri.fromFile(new File(imagePath)));
                    }
                    break;

                case REQUEST_CODE_CAMERA:
                    // On API 18 and above the camera has already written avatarFile, so it goes
                    // straight to the cropper.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        // no output extra was set below API 18, so save the returned bitmap to the avatar file
                        try {
                            Bitmap bmp = (Bitmap) data.getExtras().get("data");
                            FileOutputStream outputStream = new FileOutputStream(avatarFile);
                            try {
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            } finally {
                                outputStream.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The photo is cropped in place: startImageCropper writes its output to the
                    // same avatarFile it reads here.
                    startImageCropper(Uri.fromFile(avatarFile));
                    break;

                case REQUEST_CROP_PICTURE:
                    // The cropper has written to avatarFile, so the preview is reloaded from that
                    // file.
                    updateAvatarImage(avatarFile);
                    break;
                case REQUEST_CODE_CITY:
                    String cityId = data.getStringExtra("USER_CITY_ID_KEY");
                    String cityDescription = data.getStringExtra("USER_CITY_DESCRIPTION_KEY");
                    // The city is taken only when both the id and the description are non-empty.
                    // Otherwise the earlier city and mCityId stay as they were.
                    if (!TextUtils.isEmpty(cityId) && !TextUtils.isEmpty(cityDescription)) {
                        mCityId = cityId;
                        tvLocalCity.setText(cityDescription);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a crop intent with a 200x200 output whose destination is avatarFile. Callers must set
     * avatarFile before calling, as both the gallery and camera branches do.
     */
    private void startImageCropper(Uri source) {
        Uri croppedImage = Uri.fromFile(avatarFile);
        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, croppedImage);
        cropImage.setScale(true);
        cropImage.setScaleUpIfNeeded(true);
        cropImage.setSourceImage(source);

        startActivityForResult(cropImage.getIntent(this), REQUEST_CROP_PICTURE);
    }

    /**
     * Shows the file through the same rounded Picasso pipeline as fillUserData. A null file gives
     * a toast instead.
     */
    private void updateAvatarImage(File path) {
        if (path != null) {
            Picasso.with(this)
                    .load(path)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar_on_fail_load)
                    .transform(new RoundedTransformation(100, 0))
                    .into(edit_user_avatar);
        } else {
            Toast.makeText(this, "Can't load image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-reads both privacy values from preferences and refreshes their captions. This discards
     * any choice made in the dialogs but not yet saved.
     */
    public void onEventMainThread(UpdateUserStatusEvent event) {
        // The views are null until initUI has run, so the refresh is skipped before then.
        if (tvProfilePrivacy != null && tvLocationPrivacy != null) {
            locationPrivacy = StorageManager.getFromPreference("privacyLocation", PUBLIC);
            profilePrivacy = StorageManager.getFromPreference("privacyProfile", PUBLIC);
            tvLocationPrivacy.setText(getPrivacyOptionCaption(locationPrivacy, locationPrivacyResponses));
            tvProfilePrivacy.setText(getPrivacyOptionCaption(profilePrivacy, profilePrivacyResponses));
        }
        Log.d("Updated", "All views");
    }

    /**
     * Shows progress, then sends the update only when a user id is stored. The id goes in the path
     * and the access token in the query.
     */
    private void updateUserData() {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        final int userId = StorageManager
                .getFromPreference(App.getAppPreferences().ID, -1);

        if (userId != -1) {
            String usersAccessToken = StorageManager
                    .getFromPreference(App.getAppPreferences().ACCESS_TOKEN, null);

            // The email field is filled on screen but is not read here, so it is not part of the
            // update.
            final String firstName = user_first_name.getText().toString();
            final String lastName = user_last_name.getText().toString();
            String nickName = user_nick_name.getText().toString();
            String nationality = user_nationality_name.getText().toString();
            String status = user_status.getText().toString();

            VolleyRequestData volleyRequestData = new VolleyRequestData(
                    "https://www.api-host.example/mobile-api",
                    "/users/" + userId + "/?t=" + usersAccessToken,
                    Request.Method.POST,
                    VolleyRequestData.getEmptyVolleyHeaders(),
                    UpdateProfileJsonObject.class);

            // Puts the text fields, both privacy strings and the city id into the request's
            // payload.
            VolleyRequestDataFactory.fillUserUpdateData(volleyRequestData, nickName,
                    firstName, lastName, nationality, status, profilePrivacy, locationPrivacy, mCityId);

            UniversalRestClient restClient = new UniversalRestClient(this);

            restClient.setVolleyRequestData(volleyRequestData);
            restClient.setVolleyResponseListener(new VolleyResponseListener() {
                @Override
                public <T extends ResponseObject> void onResponseListener(T response) {
                    // On success, only the two privacy values and the first and last names are
                    // written back to preferences here. The city is saved separately from the
                    // response data.
                    StorageManager.putInPreference("privacyProfile", profilePrivacy);
                    StorageManager.putInPreference("privacyLocation", locationPrivacy);
                    StorageManager.putInPreference("firstName", firstName);
                    StorageManager.putInPreference("lastName", lastName);


                    UpdateProfileJsonObject userProfileJsonObject = (UpdateProfileJsonObject)response;
                    if(userProfileJsonObject != null && userProfileJsonObject.data != null){
                        StorageManager.saveUserCityData(userProfileJsonObject.data.city);
                    }



                    // Sticky posting lets a progress listener that subscribes later still get the
                    // hide signal. finish then returns RESULT_OK to the caller.
                    EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                    // If Utils.exceptionParser does not handle the error, a generic
                    // profile-update-error dialog is shown instead. The screen stays open either
                    // way.
                    if(! Utils.exceptionParser(EditProfileActivity.this, "", exceptionInfo, false)) {
                        IcebergDialog
                                .getSimpleInstance(R.string.dialog_title_oops,
                                        R.string.dialog_message_profile_update_error,
                                        R.string.dialog_button_ok)
                                .show(getSupportFragmentManager());
                    }
                    EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                }
            });

            // a cancelled camera or crop leaves the avatar file unwritten: then no new avatar is sent
            restClient.execWithFile(avatarFile != null && avatarFile.exists() ? avatarFile : null);
        }
    }


    @Override
    public void onDialogFinished(Intent data) {

        // The dialog's status is one-based, so 1 is subtracted. For example, a status of 2 gives
        // index 1, which is "member", and a status of 0 gives -1, which falls back to the first
        // option.
        if(data != null) {  int privacyIndex = data.getExtras().getInt(Extras.EXTRA_STATUS) - 1;
            // Location is checked first, and only the flag for the dialog that was opened is
            // cleared. The other value stays untouched.
            if (changingLocationPrivacy) {
                locationPrivacy = getPrivacyOptionByIndex(privacyIndex, locationPrivacyResponses);
                tvLocationPrivacy.setText(getPrivacyOptionCaption(locationPrivacy, locationPrivacyResponses));
                changingLocationPrivacy = false;
            }else if (changingProfilePrivacy) {
                profilePrivacy = getPrivacyOptionByIndex(privacyIndex, profilePrivacyResponses);
                tvProfilePrivacy.setText(getPrivacyOptionCaption(profilePrivacy, profilePrivacyResponses));
                changingProfilePrivacy = false;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the camera and the crop write to it while this screen may be recreated
        outState.putSerializable("AVATAR_FILE", avatarFile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a page view each time the screen comes to the foreground, including after
        // returning from the camera, cropper or city search.
        Analytics.trackPageView(Pages.PROFILE_EDIT);
    }

}
