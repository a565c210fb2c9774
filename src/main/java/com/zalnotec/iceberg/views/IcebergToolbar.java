/*
 * Builds the toolbar entirely in code. It holds a 48dp left toggler with a red count badge on its
 * corner, two stacked titles filling the space up to a right-aligned row of three togglers, and
 * setters for icons, listeners, visibility and title text. Screens configure it through these
 * setters and call resetToolbar when they take over. resetToolbar restores the plain title, an
 * empty but visible right toggler and hidden extra togglers. The background found at construction
 * is kept so that collapse mode can remove it and later put it back.
 */
package com.zalnotec.iceberg.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.utils.TypeFaceProvider;

// The app's toolbar: left toggler with a notification badge, a title (or the meeting title) and three right togglers
public class IcebergToolbar extends RelativeLayout {

    private final ImageView mLeftToggler;
    private final ImageView mRightToggler;
    private final ImageView mSecondRightToggler;
    private final ImageView mThirdRightToggler;
    private final TextView mTitle;
    private final TextView mMeetingTitle;
    private final TextView mBadge;
    /**
     * Holds the background that came from the layout attributes, read before anything else is set,
     * so that leaving collapse mode can restore it.
     */
    private final Drawable mBackground;

    public IcebergToolbar(Context context) {
        this(context, null);
    }

    public IcebergToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackground = getBackground();
        setMinimumHeight(dp(56));
        int size = dp(48);

        mLeftToggler = createToggler();
        // The left toggler needs an id because RelativeLayout rules refer to views by id: the
        // titles sit RIGHT_OF it and the badge is aligned to its edges.
        mLeftToggler.setId(View.generateViewId());
        LayoutParams leftParams = new LayoutParams(size, size);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(mLeftToggler, leftParams);

        // right togglers, from left to right: third, second, right
        LinearLayout rightContainer = new LinearLayout(context);
        // The container needs an id because both titles are placed LEFT_OF it.
        rightContainer.setId(View.generateViewId());
        mThirdRightToggler = createToggler();
        mSecondRightToggler = createToggler();
        mRightToggler = createToggler();
        rightContainer.addView(mThirdRightToggler, size, size);
        rightContainer.addView(mSecondRightToggler, size, size);
        rightContainer.addView(mRightToggler, size, size);
        // Only the rightmost toggler shows at first. The other two take no width while GONE, so
        // the row shrinks and the titles get that space.
        mSecondRightToggler.setVisibility(GONE);
        mThirdRightToggler.setVisibility(GONE);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightContainer, rightParams);

        Typeface semibold = TypeFaceProvider.getTypeFace(context, "fonts/ProximaNova-Semibold.otf");
        // Both titles occupy the same slot between the togglers. setMeetingFragmentMode keeps only
        // one visible, and the meeting title is larger and bold.
        mTitle = createTitle(mLeftToggler, rightContainer, 20, semibold);
        mMeetingTitle = createTitle(mLeftToggler, rightContainer, 24, Typeface.create(semibold, Typeface.BOLD));
        mMeetingTitle.setVisibility(GONE);

        mBadge = new TextView(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.RED);
        mBadge.setBackground(circle);
        mBadge.setTextColor(Color.WHITE);
        mBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        mBadge.setGravity(Gravity.CENTER);
        // A 16dp minimum keeps a one-digit count in a circle; longer counts stretch it into an
        // oval.
        mBadge.setMinWidth(dp(16));
        mBadge.setMinHeight(dp(16));
        mBadge.setVisibility(GONE);
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Aligning the badge's top and right edges with the left toggler puts it over the
        // toggler's top-right corner. It is added last, so it draws above the toggler.
        badgeParams.addRule(ALIGN_TOP, mLeftToggler.getId());
        badgeParams.addRule(ALIGN_RIGHT, mLeftToggler.getId());
        addView(mBadge, badgeParams);
    }

    private int dp(float value) {
        return Converter.convertDpToPixel(value, getContext());
    }

    private ImageView createToggler() {
        ImageView toggler = new IconButton(getContext());
        toggler.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = dp(12);
        // The bottom padding (16dp) is larger than the top (4dp) to leave room for the word
        // IconButton draws under the icon. In a 48dp toggler this leaves an icon area 24dp wide
        // and 28dp tall.
        toggler.setPadding(padding, dp(4), padding, dp(16)); // its word goes under the icon
        return toggler;
    }

    /**
     * Width is MATCH_PARENT between the two anchors, so the title uses exactly the space the
     * togglers leave and ends with an ellipsis when longer.
     */
    private TextView createTitle(View left, View right, int textSizeSp, Typeface typeface) {
        TextView title = new TextView(getContext());
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        title.setTypeface(typeface);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RIGHT_OF, left.getId());
        params.addRule(LEFT_OF, right.getId());
        params.addRule(CENTER_VERTICAL);
        addView(title, params);
        return title;
    }

    /**
     * Sets icon and listener together. A 0 icon and a null listener, as resetToolbar passes, clear
     * the toggler, and IconButton also drops its word for icon 0.
     */
    private static void setToggler(ImageView toggler, int iconRes, View.OnClickListener listener) {
        toggler.setImageResource(iconRes);
        toggler.setOnClickListener(listener);
    }

    public void setLeftTogglerIcon(int iconRes) {
        mLeftToggler.setImageResource(iconRes);
    }

    public void setLeftTogglerIcon(int iconRes, View.OnClickListener listener) {
        setToggler(mLeftToggler, iconRes, listener);
    }

    /**
     * Changes only the listener and keeps the current icon.
     */
    public void setLeftTogglerIconOnClickListener(View.OnClickListener listener) {
        mLeftToggler.setOnClickListener(listener);
    }

    public void setRightTogglerIcon(int iconRes, View.OnClickListener listener) {
        setToggler(mRightToggler, iconRes, listener);
    }

    public void setSecondRightTogglerIcon(int iconRes, View.OnClickListener listener) {
        setToggler(mSecondRightToggler, iconRes, listener);
    }

    public void setThirdRightTogglerIcon(int iconRes, View.OnClickListener listener) {
        setToggler(mThirdRightToggler, iconRes, listener);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden toggler gives its width back to the titles.
     */
    public void enableRightToggler(boolean enable) {
        mRightToggler.setVisibility(enable ? VISIBLE : GONE);
    }

    public void enableSecondRightToggler(boolean enable) {
        mSecondRightToggler.setVisibility(enable ? VISIBLE : GONE);
    }

    public void enableThirdRightToggler(boolean enable) {
        mThirdRightToggler.setVisibility(enable ? VISIBLE : GONE);
    }

    public TextView getTitle() {
        return mTitle;
    }

    public TextView getMeetingTitle() {
        return mMeetingTitle;
    }

    /**
     * Both titles get the text and gravity, so switching mode later shows the same title without
     * setting it again.
     */
    public void setTitle(String title, int gravity) {
        mTitle.setText(title);
        mTitle.setGravity(gravity);
        mMeetingTitle.setText(title);
        mMeetingTitle.setGravity(gravity);
    }

    public void setTitle(int titleRes, int gravity) {
        setTitle(getContext().getString(titleRes), gravity);
    }

    // the meeting feed shows the large meeting title in place of the plain one
    public void setMeetingFragmentMode(boolean meetingMode) {
        mMeetingTitle.setVisibility(meetingMode ? VISIBLE : GONE);
        mTitle.setVisibility(meetingMode ? GONE : VISIBLE);
    }

    // over a collapsing header the toolbar is see-through; the screen fades its title in while scrolling
    public void setCollapseToolbarModeFragmentMode(boolean collapseMode) {
        if (collapseMode) {
            setBackground(null); // setBackgroundColor would turn the kept background itself transparent
        } else {
            setBackground(mBackground);
        }
    }

    // back to the plain toolbar of a new screen: plain title, right toggler empty, no extra togglers
    public void resetToolbar(boolean collapseMode) {
        setMeetingFragmentMode(false);
        setCollapseToolbarModeFragmentMode(collapseMode);
        // Alpha is reset because collapse-mode screens fade the titles while scrolling; without
        // this, a new screen could inherit a faded or invisible title.
        mTitle.setAlpha(1);
        mMeetingTitle.setAlpha(1);
        // Clearing icons and listeners keeps the previous screen's click handlers from firing on
        // the next screen.
        setToggler(mRightToggler, 0, null);
        setToggler(mSecondRightToggler, 0, null);
        setToggler(mThirdRightToggler, 0, null);
        enableRightToggler(true);
        enableSecondRightToggler(false);
        enableThirdRightToggler(false);
    }

    /**
     * Counts of zero or less hide the badge; otherwise the number is shown as is, so 3 shows "3"
     * in the red circle.
     */
    public void setNotificationCount(int count) {
        mBadge.setText(String.valueOf(count));
        mBadge.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
