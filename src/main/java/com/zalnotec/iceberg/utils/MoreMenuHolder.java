/*
 * Holds one menu entry: a title, the click listener to run for it, and an enabled flag. The flag
 * starts true and can be changed after creation.
 */
package com.zalnotec.iceberg.utils;

import android.view.View;

public class MoreMenuHolder {
    private String mTitle;
    private boolean isEnable = true;

    public String getTitle() {
        return mTitle;
    }

    public View.OnClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    private View.OnClickListener mOnItemClickListener;

    public MoreMenuHolder(String title, View.OnClickListener onItemClickListener) {
        this.mTitle = title;
        this.mOnItemClickListener = onItemClickListener;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }
}
