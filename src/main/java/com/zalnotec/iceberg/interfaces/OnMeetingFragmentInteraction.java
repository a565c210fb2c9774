package com.zalnotec.iceberg.interfaces;

/** Implemented by the Meet and Book fragments to refresh their header image. */
public interface OnMeetingFragmentInteraction {
    /**
     * No image is passed; each fragment picks its header image itself.
     */
    void setKenBurnsViewBackground();
}
