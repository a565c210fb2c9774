/*
 * A vertical list built in code. Each comment becomes a row with a round avatar, nickname,
 * formatted time and message, and rows are separated by tagged one-pixel dividers. addComment adds
 * server comments, with a divider after every row except the last. addLocalUserComment appends the
 * user's own comment, built from stored preferences and the current time, and first adds a divider
 * if the last child is not one. A row with a positive user id opens that user's profile, which
 * needs the activity and city id to be set first.
 */
package com.zalnotec.iceberg.fragments.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.cards.EventHeader;
import com.zalnotec.iceberg.fragments.utils.CircleTransform;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import java.util.Date;
import java.util.Locale;

// The comments of an event, one row each (avatar, nickname, time, message); a row opens its author's profile
public class CommentsView extends LinearLayout {

    /**
     * Tag that marks divider views, so addLocalUserComment can tell whether the last child is a
     * divider.
     */
    private static final String DIVIDER = "divider";

    /**
     * Must be set before a row is tapped; while it is null, taps do nothing.
     */
    private FragmentActivity mFragmentActivity;
    /**
     * Passed on to the profile request; it stays 0 until setCityId is called.
     */
    private int mCityId;

    public CommentsView(Context context) {
        this(context, null);
    }

    public CommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setFragmentActivity(FragmentActivity fragmentActivity) {
        mFragmentActivity = fragmentActivity;
    }

    public void setCityId(int cityId) {
        mCityId = cityId;
    }

    public void clear() {
        // Removes rows and dividers alike.
        removeAllViews();
    }

    public void addComment(CityEventsJsonObject.Data.Events.Comment comment, boolean isLast) {
        if (comment.user != null) {
            addRow(comment.user.id, comment.user.avatar, comment.user.nickname, comment.message, comment.createdOn);
        } else {
            // A comment with no user gets id -1 and no avatar or nickname, so its row shows the
            // default avatar and cannot be clicked.
            addRow(-1, null, null, comment.message, comment.createdOn);
        }
        // Callers mark the final comment so that no divider follows it; a later local comment then
        // adds the missing divider.
        if (!isLast) {
            addDivider();
        }
    }

    // the comment the user has just posted
    public void addLocalUserComment(String message) {
        // Adds a divider only when rows exist and the last child is not already a divider, so an
        // empty view gets none.
        if (getChildCount() > 0 && !DIVIDER.equals(getChildAt(getChildCount() - 1).getTag())) {
            addDivider();
        }
        // A stored id of -1 leaves the row unclickable. The timestamp uses yyyy-MM-dd kk:mm:ss,
        // where kk counts hours from 1 to 24, so midnight shows as 24.
        addRow(StorageManager.getFromPreference(AppPreferences.ID, -1),
                StorageManager.getFromPreference(AppPreferences.AVATAR, ""),
                StorageManager.getFromPreference(AppPreferences.NICKNAME, ""),
                message, Converter.parseDate(new Date(), "yyyy-MM-dd kk:mm:ss", Locale.US));
    }

    private int dp(float value) {
        return Converter.convertDpToPixel(value, getContext());
    }

    private void addRow(final int userId, String avatar, String nickname, String message, String createdOn) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setPadding(0, dp(8), 0, dp(8));

        ImageView avatarView = new ImageView(context);
        row.addView(avatarView, new LayoutParams(dp(40), dp(40)));
        // A null or empty avatar shows the default image directly. Otherwise that image is the
        // placeholder while Picasso loads the avatar and crops it to a circle.
        if (TextUtils.isEmpty(avatar)) {
            avatarView.setImageResource(R.drawable.default_avatar_on_fail_load);
        } else {
            Picasso.with(context).load(avatar).placeholder(R.drawable.default_avatar_on_fail_load)
                    .transform(new CircleTransform()).into(avatarView);
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the text column take all the space left beside the 40dp
        // avatar.
        LayoutParams textsParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textsParams.leftMargin = dp(12);
        row.addView(texts, textsParams);

        TextView nicknameView = new ProximaNovaTextViewSemibold(context);
        nicknameView.setText(nickname);
        texts.addView(nicknameView);
        TextView timeView = new ProximaNovaTextViewRegular(context);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeView.setTextColor(Color.GRAY);
        // An empty time leaves the time line blank instead of trying to format it.
        if (!TextUtils.isEmpty(createdOn)) {
            timeView.setText(Converter.convertIcebergDateToString(createdOn));
        }
        texts.addView(timeView);
        TextView messageView = new ProximaNovaTextViewRegular(context);
        messageView.setText(message);
        texts.addView(messageView);

        // Only positive ids get a click listener, so rows with -1 do nothing when tapped.
        if (userId > 0) {
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFragmentActivity != null) {
                        // mCityId is read at tap time, so the profile request uses the latest
                        // setCityId value.
                        EventHeader.getUserProfile(String.valueOf(userId), false, mFragmentActivity, mCityId, "");
                    }
                }
            });
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void addDivider() {
        View divider = new View(getContext());
        divider.setTag(DIVIDER);
        divider.setBackgroundColor(Color.parseColor("#1f000000"));
        // The divider is one pixel tall and spans the full width.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }
}
