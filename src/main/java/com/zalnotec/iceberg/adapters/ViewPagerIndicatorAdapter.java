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

    public ViewPagerIndicatorAdapter(Context c, LinearLayout target, int res_active, int res_in_active, int size,int numberOfItems) {
        this.mActive = res_active;
        this.mInActive = res_in_active;
        this.mTarget = target;
        int sizeActive = c.getResources().getDimensionPixelSize(size);
        int border = c.getResources().getDimensionPixelSize(R.dimen.book_details_event_dots_margin_between);

        border = (int) (border / 2f);
        mTarget.removeAllViews();
        for (int i = 0; i < numberOfItems; i++) {
            View bullet = new View(c);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeActive, sizeActive);
            params.setMargins(border, border, border, 0);
            bullet.setLayoutParams(params);
            if (i == mCurrentActiveIndex) {
                bullet.setBackgroundResource(res_active);
            } else {
                bullet.setBackgroundResource(res_in_active);
            }
            bullet.setTag(i);

            mTarget.addView(bullet);
        }
    }

    public void setCurrent(int i) {
        mTarget.getChildAt(mCurrentActiveIndex).setBackgroundResource(mInActive);
        mTarget.getChildAt(i).setBackgroundResource(mActive);
        mCurrentActiveIndex = i;
    }
}
