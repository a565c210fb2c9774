package com.zalnotec.iceberg.interfaces;

/** Implemented by the landing pager's fragments; called when their page is selected. */
public interface OnLandingActivityStateListener {
    /**
     * No argument is passed; each fragment learns only that its own page became selected.
     */
    void onPageChangeListener();
}
