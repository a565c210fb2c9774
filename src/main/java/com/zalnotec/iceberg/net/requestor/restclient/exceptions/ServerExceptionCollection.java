/*
 * Turns error tags sent by the server into messages for display. A static map from tag to text is
 * built on the first lookup and shared by every instance. getExceptionMesage reads that map and
 * falls back to a generic text for any tag it does not hold. The two constants repeat map texts,
 * so callers can compare a returned message against them.
 */
package com.zalnotec.iceberg.net.requestor.restclient.exceptions;

import java.util.HashMap;

public class ServerExceptionCollection {
    /**
     * This is static, so it is filled once and then shared across all instances. It stays null
     * until the first lookup.
     */
    private static HashMap<String, String> map;
    /**
     * This matches the value mapped from "user-not-found", and USER_NOT_PREMIUM matches
     * "user-not-premium", so each constant and its map entry must change together.
     */
    public static final String USER_NOT_FOUND = "User not found.";
    public static final String USER_NOT_PREMIUM = "Given user is not a premium user";

    /**
     * Swipes message from server for appropriate message for displaying.
     * <p/>
     * We are getting null for all input values that are not in HashMap.
     * We use "Internal server error" in such case.
     *
     * @param error error tag received from server.
     * @return formated error message depending of {@code String} param.
     */
    public <T> String getExceptionMesage(T error) {
        // The map is built lazily, only when a message is first asked for.
        if (map == null) {
            fillMapData();
        }
        // The key type is generic, so any object can be passed, but every key is a String. A
        // non-String argument finds nothing; for example, an Integer 404 yields "Internal Server
        // Error".
        String excMessage = map.get(error);
        // Unknown tags and empty texts both fall back to the generic message, so the result is
        // never null.
        if (excMessage == null || excMessage.equals(""))
            excMessage = "Internal Server Error";
        return excMessage;
    }

    /**
     * Fills HashMap object with things needed.
     */
    private static void fillMapData() {
        // Each call creates a fresh map, replacing any earlier one. Keys are the server's tags and
        // values are the display texts.
        map = new HashMap<>();

        map.put("invalid-username-or-password", "Invalid email or password.");
        map.put("welcome-email-failed", "Welcome e-mail failed to send.");
        map.put("invalid-email-address", "Invalid e-mail address.");
        map.put("invalid-access-token", "Invalid user identifier.");
        map.put("user-not-found", "User not found.");
        map.put("invalid-user-data-structure", "Invalid structure of user's data.");
        map.put("invalid-access-ley", "Invalid access key.");
        map.put("access-token-missing", "Acccess token missing.");
        map.put("invalid-signup-data-missing", "Invalid signup data (no data received).");
        map.put("missing-signup-data", "Some of signup data is missing.");
        map.put("save-failed", "Saving of user failed.");
        map.put("email-missing", "Missing e-mail");
        map.put("email-existing", "Given email has already been registered.");
        map.put("invalid-gender", "Invalid gender.");
        map.put("notification-not-found", "Notification not found.");
        map.put("not-owner-of-notification", "Not owner of the notification.");
        map.put("different-users", "Different users.");
        map.put("chat-line-request-sent", "Chat line request already sent.");
        map.put("chat-line-already-resolved", "Chat line already resolved from pending status.");
        map.put("not-receiver-of-given-chat-line-request", "User is not a receiver of given chat line request.");
        map.put("not-participant-of-chat-line", "User is not participant of given chat line.");
        map.put("user-chat-line-not-found", "User's chat lines not found.");
        map.put("user-unavailable", "User unavailable");
        map.put("pending-request-exists", "Already pending chat line exists.");
        map.put("user-not-premium", "Given user is not a premium user");
        map.put("chat-line-not-found", "Chat Line not found.");

        map.put("chat-line-expired", "Chat Line expired.");
        map.put("user-already-premium", "User already premium.");
        map.put("invalid-presence-setting", "Invalid presence setting");
        map.put("chat-lines-not-found", "Chat lines not found.");
        map.put("premium-application-missing", "Premium application missing");
        map.put("invalid-payment-plan-type", "Invalid payment plan type.");
        map.put("message-too-long", "Message too long.");
        map.put("no-chat-lines-specified", "No chat lines specified.");

        // The value here is the tag text itself, so this tag is displayed as
        // "event-already-joined".
        map.put("event-already-joined", "event-already-joined");
        // The generic "not-found" tag is shown as an event message.
        map.put("not-found", "Event not found");
    }
}
