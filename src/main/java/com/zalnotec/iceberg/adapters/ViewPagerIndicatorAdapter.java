/*
 * Draws a row of square dot views in a LinearLayout, one per page, and moves a single active
 * highlight between them. The constructor clears the layout and adds numberOfItems dots with dot 0
 * active, and setCurrent swaps backgrounds between the last active dot and the new one, tracking
 * it in mCurrentActiveIndex.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnotec.iceberg.R;

public class ViewPagerIndicatorAdapter {

    private int mActive;
    private int mInActive;
    private LinearLayout mTarget;

    private int mCurrentActiveIndex = 0;

    public ViewPagerIndicatorAdapter(Context c, LinearLayout target, int activeRes, int inactiveRes, int sizeRes,int numberOfItems) {
        this.mActive = activeRes;
        this.mInActive = inactiveRes;
        this.mTarget = target;
        int sizeActive = c.getResources().getDimensionPixelSize(sizeRes);
        int border = c.getResources().getDimensionPixelSize(R.dimen.book_details_event_dots_margin_between);

        // Each dot gets half the spacing on left and right so neighbours end up a full gap apart,
        // e.g. 8px gives 4px per side; the bottom margin is 0.
        border = (int) (border / 2f);
        mTarget.removeAllViews();
        for (int i = 0; i < numberOfItems; i++) {
            View bullet = new View(c);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeActive, sizeActive);
            params.setMargins(border, border, border, 0);
            bullet.setLayoutParams(params);
            if (i == mCurrentActiveIndex) {
                bullet.setBackgroundResource(activeRes);
            } else {
                bullet.setBackgroundResource(inactiveRes);
            }
            // The tag records each dot's position.
            bullet.setTag(i);

            mTarget.addView(bullet);
        }
    }

    public void setCurrent(int i) {
        // There must be at least one dot and i must be in range, since getChildAt returns null
        // outside the children and the call then throws.
        mTarget.getChildAt(mCurrentActiveIndex).setBackgroundResource(mInActive);
        mTarget.getChildAt(i).setBackgroundResource(mActive);
        mCurrentActiveIndex = i;
    }
}
