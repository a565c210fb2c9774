/*
 * Shows the host activity's key-moment gallery as a swipeable full-screen pager that opens at the
 * index given to setPosition. The toolbar's dots icon opens a spinner menu with one item. It
 * offers deletion when the current moment's owner id equals the stored user id, and reporting
 * otherwise; selectAdapter recomputes this choice and photoId on every page change. Delete sends a
 * DELETE request, drops the moment from the activity's public and private lists, posts
 * UpdateKeyMomentsList and goes back. Report opens a dialog that collects a subtype and message,
 * then POSTs them. Both requests show progress through a ShowProgressEvent on EventBus and hide it
 * with a sticky one in both callbacks.
 */
package com.zalnotec.iceberg.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.KeyMomentsActivity;
import com.zalnotec.iceberg.activities.PrivacyAndPolicyActivity;
import com.zalnotec.iceberg.adapters.MoreMenuAdapter;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.UpdateKeyMomentsList;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.fragments.utils.ResizeTransformation;
import com.zalnotec.iceberg.fragments.utils.RoundedTransformation;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.net.requestor.beans.KeyMoments;
import com.zalnotec.iceberg.net.requestor.beans.SignOutJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.MoreMenuHolder;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergSpinner;
import com.zalnotec.iceberg.views.IcebergToolbar;
import com.zalnotec.iceberg.views.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Map;

/**
 * Must be hosted by KeyMomentsActivity, because onCreateView casts getActivity() to it and reads
 * the gallery and event from it.
 */
public class GalleryDetailFragment extends Fragment {
    private IcebergToolbar mIcebergToolbar;
    private ViewPager mGalleryViewpager;

    private KeyMomentsActivity mKeyMomentsActivity;
    /**
     * Index into mFullGallery. setPosition sets it before the view is created, and onPageSelected
     * updates it afterwards; selectAdapter and the delete success callback read it.
     */
    private int mSelectedPosition;
    /**
     * Compared as a string with each moment's user.id to decide between the delete and report
     * menus.
     */
    private int mUserId;
    private ArrayList<KeyMoments> mFullGallery;
    private IcebergSpinner mMoreMenu;

    private MoreMenuHolder reportMenuItem;
    private MoreMenuHolder deleteMenuItem;

    /**
     * Id of the moment on the current page, refreshed by selectAdapter and placed in the delete
     * URL.
     */
    private String photoId;

    /**
     * Subtype sent with a report. Each time the dialog opens it is reset to "offensiveMaterial",
     * the same value the explicit button selects.
     */
    private String violationMessageType = "";

    /**
     * Each list holds exactly one item, so the spinner shows either the delete entry or the report
     * entry, never both.
     */
    ArrayList<MoreMenuHolder> deleteArrayList = new ArrayList<>();
    ArrayList<MoreMenuHolder> reportArrayList = new ArrayList<>();

    MoreMenuAdapter deleteAdapter;
    MoreMenuAdapter reportAdapter;

    /**
     * 100dp converted to pixels, passed as the size argument of the avatar's
     * RoundedTransformation.
     */
    private int imageSize;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView;
        rootView = inflater.inflate(R.layout.fragment_gallery_detail, null);

        // With no stored id, -9999 is used, so the delete menu appears only for a moment whose
        // user.id is "-9999".
        mUserId = StorageManager.getFromPreference("id", -9999);
        mKeyMomentsActivity = (KeyMomentsActivity) getActivity();
        mFullGallery = mKeyMomentsActivity.getFullGallery();

        imageSize = Converter.convertDpToPixel(100, mKeyMomentsActivity.getApplicationContext());

        // initToolbar must run first, because it creates mMoreMenu and both adapters, and the page
        // listener set up in initAndSetUI uses them.
        initToolbar(rootView);
        initAndSetUI(rootView);
        return rootView;
    }

    private void initToolbar(View rootView) {
        // assign IcebergToolbar instance
        mIcebergToolbar = (IcebergToolbar) rootView.findViewById(R.id.iceberg_toolbar);
        // The back arrow finishes the whole activity, while the grid icon set below only calls
        // onBackPressed.
        mIcebergToolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mKeyMomentsActivity.finish();
                    }
                });

        mIcebergToolbar.enableRightToggler(true);
        mIcebergToolbar.enableThirdRightToggler(true);

        // Closes the spinner popup by calling onDetachedFromWindow directly, then starts the
        // delete request for the current photoId.
        deleteMenuItem = new MoreMenuHolder("Delete this key moment", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMoreMenu.onDetachedFromWindow();
                deletePhoto();
            }
        });

        // Opens the report dialog first, then closes the spinner popup.
        reportMenuItem = new MoreMenuHolder("Report Inappropriate", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportViolationDialog();
                mMoreMenu.onDetachedFromWindow();
            }
        });

        deleteArrayList.add(deleteMenuItem);
        reportArrayList.add(reportMenuItem);


        deleteAdapter = new MoreMenuAdapter(deleteArrayList, getContext());
        reportAdapter = new MoreMenuAdapter(reportArrayList, getContext());

        mMoreMenu = (IcebergSpinner)  rootView.findViewById(R.id.sp_more_menu);
        // The spinner is disabled here; the toolbar's dots icon opens it through performClick.
        mMoreMenu.setEnabled(false);

        // Picks the menu for the starting page. The page listener is added after setCurrentItem,
        // so it does not fire for the initial position.
        selectAdapter();

        mIcebergToolbar.setThirdRightTogglerIcon(R.drawable.ic_apps_white_36dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyMomentsActivity.onBackPressed();
            }
        });

        mIcebergToolbar.setRightTogglerIcon(R.drawable.ic_dots_vertical, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMoreMenu.performClick();
            }
        });
    }

    /**
     * Returns this so it can be chained after construction. It must be called before onCreateView,
     * which reads the value when it sets up the pager.
     */
    public GalleryDetailFragment setPosition(int position) {
        this.mSelectedPosition = position;
        return this;
    }

    private void initAndSetUI(View rootView) {
        mGalleryViewpager = (ViewPager) rootView.findViewById(R.id.vp_gallery);
        mGalleryViewpager.setAdapter(new GalleryAdapter(getActivity().getApplicationContext()));
        // Passing false jumps straight to the page without a smooth-scroll animation.
        mGalleryViewpager.setCurrentItem(mSelectedPosition, false);

        mGalleryViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mSelectedPosition = position;
                // Closes any open menu popup before its adapter is swapped for the new page.
                mMoreMenu.onDetachedFromWindow();
                selectAdapter();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * For a null or empty gallery nothing changes, so photoId stays null and the spinner keeps no
     * adapter. Example: stored id 42 and a moment with user.id "42" gives deleteAdapter; user.id
     * "17" gives reportAdapter. TextUtils.equals also returns true when both values are null.
     */
    private void selectAdapter() {
        if(mFullGallery != null && !mFullGallery.isEmpty()) {
            photoId = mFullGallery.get(mSelectedPosition).id;
            mMoreMenu.setAdapter(TextUtils
                    .equals(mFullGallery.get(mSelectedPosition).user.id, String.valueOf(mUserId)) ? deleteAdapter : reportAdapter);
        }
    }

    /**
     * Holds the four views of one pager page. A new holder is built in each instantiateItem call
     * and views are not reused.
     */
    private class ViewHolder {
        public TouchImageView mTouchImageView;
        public ImageView mCreatorAva;
        public TextView mCreatorName;
        public TextView mDescription;

        public ViewHolder(View rootView) {
            mTouchImageView = (TouchImageView) rootView.findViewById(R.id.iv_scalable_item);
            mCreatorAva = (ImageView) rootView.findViewById(R.id.iv_creator_ava);
            mCreatorName = (TextView) rootView.findViewById(R.id.txt_meeting_creator_name);
            mDescription = (TextView) rootView.findViewById(R.id.txt_meeting_description);
        }
    }

    private class GalleryAdapter extends PagerAdapter {
        /**
         * Built with half of App.mDeviceWidth, read once when the adapter is created.
         */
        private final Transformation cropPosterTransformation = new ResizeTransformation(App.mDeviceWidth / 2);

        private LayoutInflater mLayoutInflater;
        private Context mContext;

        public GalleryAdapter(Context context) {
            this.mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Indexes the list directly; ViewPager asks only for positions below getCount.
         */
        private KeyMoments getItem(int position) {
            return mFullGallery.get(position);
        }

        @Override
        public int getCount() {
            return mFullGallery.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // A fresh page view is inflated for every position. It is added to the container by
            // hand and returned as the page's key object.
            final View item = mLayoutInflater.inflate(R.layout.item_gallery_detail, null);
            final KeyMoments keyMoment = getItem(position);

            final ViewHolder viewHolder = new ViewHolder(item);
            Picasso.with(mContext)
                    .load(keyMoment.files.original)
                    .transform(cropPosterTransformation)
                    .placeholder(R.drawable.default_avatar_on_fail_load)
                    .into(viewHolder.mTouchImageView);

            // On a successful load, the view's background is cleared so only the rounded avatar
            // shows; on failure the placeholder stays.
            Picasso.with(mContext)
                    .load(keyMoment.user.avatar)
                    .placeholder(R.drawable.default_avatar_on_fail_load)
                    .transform(new RoundedTransformation(imageSize, 0))
                    .into(viewHolder.mCreatorAva, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.mCreatorAva.setBackgroundResource(0);
                        }

                        @Override
                        public void onError() {
                        }
                    });

            viewHolder.mCreatorName.setText(String.valueOf(keyMoment.user.nickname));
            viewHolder.mDescription.setText(String.valueOf(keyMoment.name));

            // The view itself is the key, which is why isViewFromObject compares by equality and
            // destroyItem casts the key back to a View.
            container.addView(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    private void showReportViolationDialog() {
        violationMessageType = "offensiveMaterial";

        View content;
        content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_report_violation, null);

        final Button explicit = (Button) content.findViewById(R.id.btn_dialog_report_violation_explicit);
        final Button illegal = (Button) content.findViewById(R.id.btn_dialog_report_violation_illegal);
        final Button copyright = (Button) content.findViewById(R.id.btn_dialog_report_violation_copyright);
        final EditText violationMessage = (EditText) content.findViewById(R.id.et_dialog_report_violation);
        final TextView charsLeft = (TextView) content.findViewById(R.id.tv_characters_left);

        TextView readTerms = (TextView) content.findViewById(R.id.tv_read_terms);

        readTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PrivacyAndPolicyActivity.class);
                intent.putExtra(PrivacyAndPolicyActivity.SHOW_TYPE, PrivacyAndPolicyActivity.TERMS_AND_CONDIONS);

                startActivity(intent);
            }
        });

        // The counter is recomputed after every edit as the limit minus the current length; for
        // example, typing 10 characters shows 230.
        final int CHARACTER_LIMIT = 240;
        String text = String.format(getString(R.string.characters_left), CHARACTER_LIMIT);
        charsLeft.setText(text);

        violationMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int charactersLeft = CHARACTER_LIMIT - editable.length();
                String text = String.format(getString(R.string.characters_left), charactersLeft);
                charsLeft.setText(text);
            }
        });

        // The three buttons act as a radio group: the tapped one gets the positive background, the
        // other two turn neutral, and it stores its subtype.
        explicit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                explicit.setBackgroundResource(R.drawable.dialog_btn_positive);
                illegal.setBackgroundResource(R.drawable.dialog_btn_neutral);
                copyright.setBackgroundResource(R.drawable.dialog_btn_neutral);

                violationMessageType = "offensiveMaterial";
            }
        });

        illegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                explicit.setBackgroundResource(R.drawable.dialog_btn_neutral);
                illegal.setBackgroundResource(R.drawable.dialog_btn_positive);
                copyright.setBackgroundResource(R.drawable.dialog_btn_neutral);

                violationMessageType = "illegalOrThreatening";
            }
        });

        copyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                explicit.setBackgroundResource(R.drawable.dialog_btn_neutral);
                illegal.setBackgroundResource(R.drawable.dialog_btn_neutral);
                copyright.setBackgroundResource(R.drawable.dialog_btn_positive);

                violationMessageType = "trademarkCopyright";
            }
        });

        IcebergDialog dialog = new IcebergDialog();
        dialog.setTitle(R.string.dialog_title_event_report_violation);
        dialog.setMessageContent(content);
        dialog.setVerticalButtonsOrientation(false);
        // The "nevermind" action is the positive button, and the report action is bound to the
        // negative button.
        dialog.setPositiveButton(R.string.dialog_button_nevermind);
        dialog.setNegativeButton(R.string.dialog_button_report, new IcebergDialog.OnActionClickListener() {
            @Override
            public void onActionClick() {
                // An empty message sends nothing and opens a notice dialog instead.
                if (!TextUtils.isEmpty(violationMessage.getText().toString())){
                    reportViolation(violationMessageType, violationMessage.getText().toString());
                    // The analytics event is recorded as soon as the request starts, before any
                    // response arrives.
                    Analytics.trackEvent("Event", "Reported Event", mKeyMomentsActivity.getEvent().city.label);
                } else {
                    IcebergDialog dialog = new IcebergDialog();
                    dialog.setTitle(R.string.dialog_title_notice);
                    dialog.setMessage(R.string.dialog_report_violation_empty_message);
                    dialog.setVerticalButtonsOrientation(true);
                    dialog.setPositiveButton(R.string.dialog_button_gotit);
                    dialog.show(getFragmentManager());
                }
            }
        });
        dialog.show(getFragmentManager());
    }

    /**
     * Sends a report whose type is "event" and whose ref is the activity's event id; the message
     * and subtype come from the dialog.
     */
    private void reportViolation(String violationMessageType, String message) {
        // Progress is shown with a normal post but hidden with postSticky, so a subscriber that
        // registers later still receives the hide event.
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String eventId = String.valueOf(mKeyMomentsActivity.getEvent().id);


        // The access token travels as the t query parameter; an empty string is used when none is
        // stored.
        String tokenUrl = "/user-reports/?t=" + StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        Map<String, String> defaultVolleyHeaders = VolleyRequestData.getDefaultVolleyHeaders();

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service-host.example/mobile-api", tokenUrl,
                Request.Method.POST, defaultVolleyHeaders, SignOutJsonObject.class);


        volleyRequestData.putAttribute("type", "event");
        volleyRequestData.putAttribute("ref", eventId);
        volleyRequestData.putAttribute("message", message);
        volleyRequestData.putAttribute("subtype", violationMessageType);

        Context context = getContext();
        // A new client is created for each request.
        UniversalRestClient mRestClient = new UniversalRestClient(context);

        mRestClient.setVolleyRequestData(volleyRequestData);
        mRestClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T responseObject) {
                // Any successful response shows the thank-you dialog; its content is not
                // inspected.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));


                IcebergDialog dialog = new IcebergDialog();
                dialog.setTitle(R.string.dialog_title_thank_you);
                dialog.setMessage(R.string.dialog_report_violation_success);
                dialog.setVerticalButtonsOrientation(true);
                dialog.setPositiveButton(R.string.dialog_button_gotit);
                dialog.show(mKeyMomentsActivity.getSupportFragmentManager());
            }

            @Override
            public void onResponseErrorListener(String errorMessage, String errorStatusCode, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // The error is passed to Utils.exceptionParser only while the activity reference
                // is non-null.
                if (null != mKeyMomentsActivity) {
                    Utils.exceptionParser(mKeyMomentsActivity, errorMessage);
                }
            }
        });

        mRestClient.exec();

    }

    /**
     * The event id comes from App.lastCard rather than from the activity. Example: event 12 and
     * photoId "abc" give the path /events/12/key-moments/abc/?t= followed by the token.
     */
    private void deletePhoto() {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String eventId = String.valueOf(App.lastCard.getEvent().id);
        String photoIdUrl = photoId;
        String tokenUrl = "/?t=" + StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service-host.example/mobile-api",
                "/events/" + eventId + "/key-moments/" + photoIdUrl + tokenUrl,
                Request.Method.DELETE,
                VolleyRequestData.getDefaultVolleyHeaders(),
                Object.class);

        final UniversalRestClient mRestClient = new UniversalRestClient(getContext());

        mRestClient.setVolleyRequestData(volleyRequestData);
        mRestClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T responseObject) {
                // The moment at the current position is removed from both the public and the
                // private list, since it may belong to either one. Progress is then hidden, the
                // same moment is posted in UpdateKeyMomentsList, and onBackPressed leaves the
                // detail view.
                if (null != mKeyMomentsActivity) {

                    mKeyMomentsActivity.getPublicMoments().remove(mFullGallery.get(mSelectedPosition));
                    mKeyMomentsActivity.getPrivateMoments().remove(mFullGallery.get(mSelectedPosition));
                    EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                    EventBus.getDefault().post(new UpdateKeyMomentsList(mFullGallery.get(mSelectedPosition)));
                    mKeyMomentsActivity.onBackPressed();
                }
            }

            @Override
            public void onResponseErrorListener(String errorMessage, String errorStatusCode, String message) {
                // The progress indicator is hidden before the error is parsed, so it is cleared
                // even when the activity reference is null.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                if (null != mKeyMomentsActivity) {
                    Utils.exceptionParser(mKeyMomentsActivity, errorMessage);
                }
            }
        });
        mRestClient.exec();
    }
}
