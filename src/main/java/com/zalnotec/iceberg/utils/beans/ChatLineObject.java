/*
 * Models one entry of a chat line list: a chat id, the other user's id, nickname and avatar, a
 * list type, a same-city badge flag and an extra text value. getChatLines turns any of five server
 * response types into a list of these entries. For each chat it picks the other party and works
 * out the badge through the two isUsersFromOneCity overloads, which read the current user's id and
 * city from stored preferences. compareTo ranks entries by type so that a sorted list groups them,
 * and equals matches entries by user id alone.
 */
package com.zalnotec.iceberg.utils.beans;

import android.text.TextUtils;

import com.zalnotec.iceberg.net.requestor.beans.ChatLineUser;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesActiveJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesBlockedJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesPendingJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesPreviousJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesRequestedJsonObject;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple class for marking user item in chat line view
 */
public class ChatLineObject implements Comparable {

    /**
     * Chat id; for Blocked entries it holds the blocked user's id, the same value as userId.
     */
    private int id;
    private int userId;
    private String userName;
    private String userAvatar;
    /**
     * Extra text set through setOther: the unviewed message count for Active lines and the private
     * message for Requested lines; it stays null for the other three types.
     */
    private String other;
    /**
     * True when both parties have the same city id and that id is not "0"; Blocked entries use the
     * five-argument constructor and so always get false.
     */
    private boolean isShowBadge;

    public boolean isShowBadge() {
        return isShowBadge;
    }

    public void setShowBadge(boolean b) {
        isShowBadge = b;
    }

    public enum ChatLineType {
        Active, Requested, Pending, Previous, Blocked
    }

    private ChatLineType type;

    public ChatLineObject(int id, int userID, String userName, String userAvatar, ChatLineType t) {
        this(id, userID, userName,  userAvatar, false, t);
    }

    public ChatLineObject(int id, int userID, String userName, String userAvatar, boolean isShowBadge, ChatLineType t) {
        this.id = id;
        userId = userID;
        this.userName = userName;
        this.userAvatar = userAvatar;
        this.type = t;
        this.isShowBadge = isShowBadge;
    }

    /**
     * Returns this so it can be chained onto the constructor inside getChatLines.
     */
    ChatLineObject setOther(String additional) {
        this.other = additional;
        return this;
    }

    public String getAdditional() {
        return other;
    }

    public ChatLineType getChatType() {
        return type;
    }

    public int getChatID() {
        return id;
    }

    public int getUserID() {
        return userId;
    }

    public String getUserAvatarUrl() {
        return userAvatar;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Maps a type to a sort rank; Pending ranks below Previous even though the enum lists it
     * earlier.
     */
    private int getIntFromType(ChatLineType t) {
        int result = 0;

        switch (t) {
            case Active:
                result = 5;
                break;
            case Requested:
                result = 4;
                break;
            case Previous:
                result = 3;
                break;
            case Pending:
                result = 2;
                break;
            case Blocked:
                result = 1;
                break;
        }

        return result;
    }

    @Override
    public int compareTo(Object o) {
        ChatLineObject otherLine = (ChatLineObject) o;
        // A higher rank sorts first: Active (5) against Blocked (1) gives -1, so a sorted list
        // runs Active, Requested, Previous, Pending, Blocked, and two entries of the same type
        // give 0.
        return getIntFromType(type) < getIntFromType(otherLine.type) ? 1 : (getIntFromType(type) > getIntFromType(otherLine.type) ? -1 : 0);
    }

    /**
     * Returns an empty list when the response is none of the five handled types.
     */
    public static <T extends ResponseObject> List<ChatLineObject> getChatLines(T object) {
        List<ChatLineObject> chats = new ArrayList<ChatLineObject>();

        if (object instanceof ChatLinesActiveJsonObject) {
            ChatLinesActiveJsonObject chatline = (ChatLinesActiveJsonObject) object;

            for (ChatLinesActiveJsonObject.ChatLine chat : chatline.data) {
                // The stored own ID (default 0) decides who the other party is: if the current
                // user is the receiver, the sender is shown; otherwise the receiver is shown.
                ChatLineUser oponent = (chat.receiver.id == StorageManager.getFromPreference(AppPreferences.ID, 0) ? chat.sender : chat.receiver);

                chats.add(
                        new ChatLineObject(chat.id, oponent.id, oponent.nickname, oponent.avatar, isUsersFromOneCity(chat.sender, chat.receiver), ChatLineType.Active).setOther(String.valueOf(chat.unviewedMessages))
                );
            }
        } else if (object instanceof ChatLinesRequestedJsonObject) {
            ChatLinesRequestedJsonObject chatline = (ChatLinesRequestedJsonObject) object;

            for (ChatLinesRequestedJsonObject.ChatLine chat : chatline.data) {
                // Requested and Pending items carry only one user, so the badge compares that
                // user's city with the stored own city.
                chats.add(
                        new ChatLineObject(chat.id, chat.user.id, chat.user.nickname, chat.user.avatar, isUsersFromOneCity(chat.user), ChatLineType.Requested).setOther(String.valueOf(chat.privateMessage))
                );
            }
        } else if (object instanceof ChatLinesPendingJsonObject) {
            ChatLinesPendingJsonObject chatline = (ChatLinesPendingJsonObject) object;

            for (ChatLinesPendingJsonObject.ChatLine chat : chatline.data) {
                chats.add(
                        new ChatLineObject(chat.id, chat.receiver.id, chat.receiver.nickname, chat.receiver.avatar, isUsersFromOneCity(chat.receiver), ChatLineType.Pending)
                );
            }
        } else if (object instanceof ChatLinesPreviousJsonObject) {
            ChatLinesPreviousJsonObject chatline = (ChatLinesPreviousJsonObject) object;

            for (ChatLinesPreviousJsonObject.Data.ChatLine chat : chatline.data.result) {
                ChatLineUser oponent = (chat.receiver.id == StorageManager.getFromPreference(AppPreferences.ID, 0) ? chat.sender : chat.receiver);
                chats.add(
                        new ChatLineObject(chat.id, oponent.id, oponent.nickname, oponent.avatar, isUsersFromOneCity(chat.sender, chat.receiver), ChatLineType.Previous)
                );
            }
        } else if (object instanceof ChatLinesBlockedJsonObject) {
            ChatLinesBlockedJsonObject chatline = (ChatLinesBlockedJsonObject) object;

            for (ChatLinesBlockedJsonObject.Blocked chat : chatline.data) {
                // Blocked items have no separate chat id, so the user id fills both id arguments.
                chats.add(
                        new ChatLineObject(chat.id, chat.id, chat.nickname, chat.avatar, ChatLineType.Blocked)
                );
            }
        }

        return chats;
    }

    @Override
    public boolean equals(Object o) {
        // Chat id and type are ignored, so two lines for the same user count as equal, for example
        // in List.contains.
        return userId == ((ChatLineObject)o).userId;
    }

    private static boolean isUsersFromOneCity(ChatLineUser firstUser, ChatLineUser secondUser) {
        boolean result = false;

        // A missing city on either side gives false, and city id "0" never matches, so two users
        // who both have "0" get no badge.
        if (firstUser.city != null && secondUser.city != null) {
            result = (!TextUtils.equals(firstUser.city.id, "0") && !TextUtils.equals(secondUser.city.id, "0") && TextUtils.equals(firstUser.city.id, secondUser.city.id));
        }

        return result;
    }

    private static boolean isUsersFromOneCity(ChatLineUser user) {
        boolean result = false;

        if (user.city != null) {
            // The own city id is read as an int; when it is absent the default -1 becomes the
            // string "-1" before the comparison.
            String cityID = String.valueOf(StorageManager.getFromPreference("user_city_id", -1));
            result = !TextUtils.equals(user.city.id, "0") && TextUtils.equals(user.city.id, cityID);
        }

        return result;
    }
}
