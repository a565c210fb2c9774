/*
 * Holds one image path, which is fixed, plus a selection flag and the id of the event the image is
 * meant for, which can both change.
 */
package com.zalnotec.iceberg.fragments.cards;

/** A gallery image offered for upload to an event. */
public class UploadPhotoItem {
    private final String imagePath;
    private boolean selected;
    /**
     * Stays 0 until setEventId is called.
     */
    private int eventId;

    public UploadPhotoItem(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }
}
