package com.zalnotec.iceberg.events;

/** Posted when the user blocks someone, so lists can hide that user. */
public class UserBlockedEvent {
    /**
     * This is the id of the blocked user, not of the user doing the blocking.
     */
    private final int userId;
    private final String userAvatar;

    public UserBlockedEvent(int userId, String userAvatar) {
        this.userId = userId;
        this.userAvatar = userAvatar;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserAvatar() {
        return userAvatar;
    }
}
