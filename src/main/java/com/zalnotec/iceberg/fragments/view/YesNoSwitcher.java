/*
 * Lays out two tappable labels side by side and keeps one of them highlighted according to a
 * single boolean. A tap goes through setState with notify set, so the listener hears only user
 * taps that actually flip the value, while setOn and setOff change the state silently. update
 * repaints both labels from mOn after every change.
 */
package com.zalnotec.iceberg.fragments.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.utils.Converter;

// Two-part "Yes | No" switch; tapping a part selects it and reports the change
public class YesNoSwitcher extends LinearLayout {

    /**
     * Called only after a tap that changes the state; on is true when Yes became selected.
     */
    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private final TextView mYes;
    private final TextView mNo;
    /**
     * Starts false, so a new switcher shows No selected until setOn is called.
     */
    private boolean mOn;
    private OnToggleChanged mOnToggleChanged;

    public YesNoSwitcher(Context context) {
        this(context, null);
    }

    public YesNoSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Yes is added first, so it sits on the left of the horizontal row.
        mYes = addPart(R.string.view_switcher_yes, true);
        mNo = addPart(R.string.view_switcher_no, false);
        // Needed once both parts exist, since the labels get their colours only from update.
        update();
    }

    private TextView addPart(int textRes, final boolean on) {
        TextView part = new TextView(getContext());
        part.setText(textRes);
        part.setGravity(Gravity.CENTER);
        // 12dp to each side and half that, 6dp, above and below.
        int padding = Converter.convertDpToPixel(12, getContext());
        part.setPadding(padding, padding / 2, padding, padding / 2);
        part.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each part selects its own value; tapping the part already selected changes
                // nothing and calls no listener.
                setState(on, true);
            }
        });
        addView(part, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return part;
    }

    public void setOn() {
        setState(true, false);
    }

    public void setOff() {
        setState(false, false);
    }

    public void setOnToggleChanged(OnToggleChanged onToggleChanged) {
        mOnToggleChanged = onToggleChanged;
    }

    private void setState(boolean on, boolean notify) {
        // Taken before mOn is overwritten; it is what keeps repeated taps on the same part from
        // notifying.
        boolean changed = on != mOn;
        mOn = on;
        update();
        if (notify && changed && mOnToggleChanged != null) {
            mOnToggleChanged.onToggle(on);
        }
    }

    private void update() {
        int green = ContextCompat.getColor(getContext(), R.color.iceberg_green);
        mYes.setSelected(mOn);
        mNo.setSelected(!mOn);
        mYes.setBackgroundColor(mOn ? green : Color.TRANSPARENT);
        mYes.setTextColor(mOn ? Color.WHITE : Color.GRAY);
        // The No part turns gray, not green, when selected.
        mNo.setBackgroundColor(mOn ? Color.TRANSPARENT : Color.GRAY);
        mNo.setTextColor(mOn ? Color.GRAY : Color.WHITE);
    }
}
