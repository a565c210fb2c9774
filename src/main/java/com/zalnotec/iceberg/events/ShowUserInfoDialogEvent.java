/*
 * Bundles a user profile with display state: a pending flag, a badge flag and a city. The profile
 * is fixed at construction. Both flags start false unless the two-argument constructor sets
 * showBadge, and the city starts as an empty string.
 */
package com.zalnotec.iceberg.events;

import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;

public class ShowUserInfoDialogEvent {

    UserProfileJsonObject userProfileJsonObject;
    private boolean isPending;
    private boolean showBadge;
    private String city = "";

    public ShowUserInfoDialogEvent(UserProfileJsonObject userProfileJsonObject) {
        this.userProfileJsonObject = userProfileJsonObject;
    }

    public ShowUserInfoDialogEvent(UserProfileJsonObject userProfileJsonObject, boolean showBadge) {
        this.userProfileJsonObject = userProfileJsonObject;
        this.showBadge = showBadge;
    }

    public UserProfileJsonObject getUserProfileJsonObject() {
        return userProfileJsonObject;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean isPending) {
        this.isPending = isPending;
    }

    public boolean isShowBadge() {
        return showBadge;
    }

    /**
     * Sets the badge flag and the city together. The two-argument constructor sets only the flag
     * and leaves the city empty.
     */
    public void setShowBadge(boolean showBadge, String city) {
        this.showBadge = showBadge;
        this.city = city;

    }

    public String getCity() {
        return city;
    }
}
