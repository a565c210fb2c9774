package com.zalnotec.iceberg.events;

/** Asks the visible IcebergFragmentActivity to show or hide the progress dialog. */
public class ShowProgressEvent {
    private final boolean show;

    public ShowProgressEvent(boolean show) {
        // true shows the dialog; false hides it.
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
