// Stands in for the app's backend (test code, not part of the app): accounts, profiles, chat lines, notifications.
package backend;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Model.*;

import static backend.Store.err;
import static backend.Store.o;
import static backend.Store.ok;

final class People {

    static final Duration CHAT_LINE_LIFE = Duration.ofDays(7);
    private static final DateTimeFormatter UTC = Store.DT.withZone(ZoneOffset.UTC);

    private final Store s;

    People(Store s) {
        this.s = s;
    }

    // ---- accounts ----

    /** POST /sign-up/ (email, password, firstName, lastName, accessKey, timestamp, ...) */
    Object signUp(Request r) {
        String email = r.text("email"), password = r.get("password"), first = r.text("firstName"), last = r.text("lastName");
        if (empty(email) || empty(password) || empty(first) || empty(last))
            throw err("missing-signup-data", "Some of signup data is missing.");
        checkEmailAndKey(r, email);
        if (s.byEmail(email) != null)
            throw err("email-existing", "Given email has already been registered.");
        User u = new User();
        u.email = email;
        u.password = password;
        u.firstName = first;
        u.lastName = last;
        s.addUser(u);
        return ok(s.account(u, s.newToken(u)));
    }

    /** POST /sign-in/ : loginType iceberg (email + password) or facebook|google (found or created by e-mail). */
    Object signIn(Request r) {
        String type = r.get("loginType"), email = r.text("email");
        if ("facebook".equals(type) || "google".equals(type)) {
            checkEmailAndKey(r, email);
            User u = s.byEmail(email);
            if (u == null) {
                u = new User();
                u.email = email;
                u.firstName = empty(r.text("firstName")) ? email.substring(0, email.indexOf('@')) : r.text("firstName");
                u.lastName = r.text("lastName") == null ? "" : r.text("lastName");
                u.avatar = r.text("avatar");
                u.loginType = type;
                s.addUser(u);
            }
            return ok(s.account(u, s.newToken(u)));
        }
        if (empty(email))
            throw err("email-missing", "Missing e-mail");
        checkEmailAndKey(r, email);
        User u = s.byEmail(email);
        if (u == null || u.password == null || !u.password.equals(r.get("password")))
            throw err("invalid-username-or-password", "Invalid email or password.");
        return ok(s.account(u, s.newToken(u)));
    }

    /** POST /reset-password/ (email) */
    Object resetPassword(Request r) {
        User u = empty(r.text("email")) ? null : s.byEmail(r.text("email"));
        if (u == null)
            throw err("e-mail-does-not-exist", "E-mail does not exist.");
        u.resetRequested = true;
        return o("error", false, "message", "A new password has been sent to " + u.email + ".");
    }

    /** POST /sign-out/ : ends the token. */
    Object signOut(Request r) {
        s.me(r);
        s.tokens.remove(r.get("t"));
        return ok(null);
    }

    private void checkEmailAndKey(Request r, String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw err("invalid-email-address", "Invalid e-mail address.");
        String key = r.get("accessKey");
        if (key != null && !key.equals(md5(r.get("email") + r.get("timestamp") + "ACCESS_KEY_SALT")))
            throw err("invalid-access-ley", "Invalid access key.");
    }

    // ---- profiles and users ----

    /** GET /profiles/{id}/ */
    Object profile(Request r) {
        User v = s.me(r);
        return ok(s.profile(s.user(r.id(1)), v));
    }

    /** POST /users/{me}/ (multipart; only the fields sent change; file part "avatar"). */
    Object update(Request r) {
        User u = s.self(r, 1);
        String privacyProfile = r.text("privacyProfile"), privacyLocation = r.text("privacyLocation");
        String accepting = r.text("privacyAcceptingChatLineRequests"), city = r.text("city");
        if (privacyProfile != null && !Store.RANKS.contains(privacyProfile)
                || privacyLocation != null && !Store.RANKS.contains(privacyLocation) && !"private".equals(privacyLocation)
                || accepting != null && !accepting.equals("0") && !accepting.equals("1"))
            throw err("invalid-user-data-structure", "Invalid structure of user's data.");
        int cityId = Events.number(city, 0);
        if (cityId != 0 && !s.cities.containsKey(cityId))
            throw err("not-found", "City not found.");
        if (!empty(r.text("nickname")))
            u.nickname = r.text("nickname");
        if (!empty(r.text("firstName")))
            u.firstName = r.text("firstName");
        if (!empty(r.text("lastName")))
            u.lastName = r.text("lastName");
        if (r.text("nationality") != null)
            u.nationality = r.text("nationality");
        if (r.text("about") != null)
            u.about = r.text("about");
        if (privacyProfile != null)
            u.privacyProfile = privacyProfile;
        if (privacyLocation != null)
            u.privacyLocation = privacyLocation;
        if (accepting != null)
            u.accepting = accepting;
        if (cityId != 0)
            u.city = cityId;
        if (r.files.containsKey("avatar") && r.files.get("avatar").length > 0)
            u.avatar = s.saveImage(r.files.get("avatar"), r.fileNames.get("avatar"));
        return ok(s.ownProfile(u));
    }

    /** POST|DELETE /users/{me}/block/{id}/ ; blocking drops pending requests between the two. */
    Object block(Request r) {
        User u = s.self(r, 1), other = s.user(r.id(3));
        if (r.method.equals("POST")) {
            u.blocks.add(other.id);
            for (ChatLine c : new ArrayList<>(s.chatLines.values()))
                if (c.has(u) && c.has(other) && "pending".equals(c.status))
                    s.chatLines.remove(c.id);
        } else {
            u.blocks.remove(other.id);
        }
        return ok(null);
    }

    /** POST|DELETE /users/{me}/ignore/{id}/ : stop / start accepting chat-line requests from that user. */
    Object ignore(Request r) {
        User u = s.self(r, 1), other = s.user(r.id(3));
        if (r.method.equals("POST"))
            u.ignores.add(other.id);
        else
            u.ignores.remove(other.id);
        return ok(null);
    }

    // ---- chat-line requests and lists ----

    /** POST /users/{me}/line/{userId}/ (message) : asks for a chat line. */
    Object request(Request r) {
        User u = s.self(r, 1), to = s.user(r.id(3));
        String message = r.text("message") == null ? "" : r.text("message");
        if (to == u)
            throw err("different-users", "Different users.");
        if (message.length() > 140)
            throw err("message-too-long", "Message too long.");
        if ("0".equals(to.accepting) || to.ignores.contains(u.id) || to.blocks.contains(u.id) || u.blocks.contains(to.id))
            throw err("user-unavailable", "User unavailable");
        for (ChatLine c : s.chatLines.values())
            if (c.has(u) && c.has(to) && ("pending".equals(c.status) || c.open()))
                throw c.sender == u && "pending".equals(c.status) ? err("chat-line-request-sent", "Chat line request already sent.")
                        : err("pending-request-exists", "Already pending chat line exists.");
        ChatLine c = new ChatLine();
        c.id = s.id();
        c.sender = u;
        c.receiver = to;
        c.requestMessage = message;
        s.chatLines.put(c.id, c);
        s.notify(to, u, "chat_line_request_received", u.nickname + " asks you for a chat line", null, c);
        return ok(null);
    }

    /** POST (accept) | PUT (decline) | DELETE (withdraw my request) /users/{me}/chat-lines/{id}/ */
    Object answer(Request r) {
        User u = s.self(r, 1);
        ChatLine c = s.chatLine(r.id(3), u);
        if (r.method.equals("DELETE") ? c.sender != u : c.receiver != u)
            throw r.method.equals("DELETE") ? err("different-users", "Different users.")
                    : err("not-receiver-of-given-chat-line-request", "User is not a receiver of given chat line request.");
        if (!"pending".equals(c.status))
            throw err("chat-line-already-resolved", "Chat line already resolved from pending status.");
        if (r.method.equals("DELETE")) {
            s.chatLines.remove(c.id);
        } else if (r.method.equals("POST")) {
            c.status = "accepted";
            c.createdOn = Instant.now();
            c.expiresOn = c.createdOn.plus(CHAT_LINE_LIFE);
        } else {
            c.status = "declined";
        }
        for (Note n : s.notes)
            if (n.chatLineId == c.id && "chat_line_request_received".equals(n.type))
                n.dismissed = true;
        return ok(null);
    }

    /** DELETE /users/{me}/chatlines/all/participants/{userId}/ : hides my finished chat lines with that user. */
    Object deleteWith(Request r) {
        User u = s.self(r, 1), other = s.user(r.id(5));
        int n = 0;
        for (ChatLine c : s.chatLines.values())
            if (c.has(u) && c.has(other) && !c.open() && !"pending".equals(c.status) && c.deletedBy.add(u.id))
                n++;
        if (n == 0)
            throw err("user-chat-line-not-found", "User's chat lines not found.");
        return ok(null);
    }

    /** GET /users/{me}/active-chat-lines/ | requested-chat-lines/ | chat-lines/ | requested-chat-lines-by-user/ | blocked/ */
    Object lists(Request r) {
        User u = s.self(r, 1);
        String which = r.seg.get(2);
        List<Object> out = new ArrayList<>();
        if (which.equals("blocked")) {
            for (Integer id : u.blocks) {
                User b = s.users.get(id);
                out.add(o("id", b.id, "nickname", b.nickname, "avatar", b.avatar));
            }
            return ok(out);
        }
        Map<User, Object> previous = new LinkedHashMap<>();
        for (ChatLine c : s.chatLines.values()) {
            if (!c.has(u) || c.deletedBy.contains(u.id))
                continue;
            boolean pending = "pending".equals(c.status);
            if (which.equals("active-chat-lines") && c.open())
                out.add(o("id", c.id, "sender", s.chatUser(c.sender), "receiver", s.chatUser(c.receiver),
                        "unviewedMessages", unviewed(c, u)));
            else if (which.equals("requested-chat-lines") && pending && c.receiver == u)
                out.add(o("id", c.id, "user", s.chatUser(c.sender), "privateMessage", c.requestMessage));
            else if (which.equals("requested-chat-lines-by-user") && pending && c.sender == u)
                out.add(o("id", c.id, "receiver", s.chatUser(c.receiver)));
            else if (which.equals("chat-lines") && "accepted".equals(c.status) && !c.open())
                previous.put(c.other(u), o("id", c.id, "sender", s.chatUser(c.sender), "receiver", s.chatUser(c.receiver)));
        }
        return which.equals("chat-lines") ? ok(o("result", new ArrayList<>(previous.values()))) : ok(out);
    }

    private static int unviewed(ChatLine c, User u) {
        int seen = c.seen.containsKey(u.id) ? c.seen.get(u.id) : 0, n = 0;
        for (Message m : c.messages)
            if (m.user != u.id && m.id > seen)
                n++;
        return n;
    }

    // ---- chat lines (/api/chatlines/...) ----

    /** GET /chatlines/{me}/{opponentId}/ : our accepted chat lines, newest first. */
    Object chatLines(Request r) {
        User u = s.self(r, 1), other = s.user(r.id(2));
        List<Object> out = new ArrayList<>();
        for (ChatLine c : s.chatLines.values())
            if (c.has(u) && c.has(other) && "accepted".equals(c.status) && !c.deletedBy.contains(u.id))
                out.add(0, o("id", c.id, "endedBy", c.endedBy, "expired", c.expired() ? 1 : 0,
                        "expiresOn", UTC.format(c.expiresOn), "createdOn", UTC.format(c.createdOn)));
        return ok(o("chatLines", out));
    }

    /** POST /chatlines/{id}/messages/ (from) : messages after "from" and the chat line's state. */
    Object messages(Request r) {
        User u = s.me(r);
        ChatLine c = accepted(r, u);
        return ok(o("messages", after(c, u, r), "chatLine", o("endedBy", c.endedBy, "expired", c.expired() ? 1 : 0)));
    }

    /** POST /chatlines/{id}/message/ (message, from) : sends; answers the messages after "from". */
    Object send(Request r) {
        User u = s.me(r);
        ChatLine c = accepted(r, u);
        String text = r.text("message");
        if (empty(text))
            throw err("save-failed", "Empty message.");
        if (text.length() > 1000)
            throw err("message-too-long", "Message too long.");
        if (!c.open())
            throw err("chat-line-expired", "Chat Line expired.");
        Message m = new Message();
        m.id = s.id();
        m.user = u.id;
        m.text = text;
        c.messages.add(m);
        User other = c.other(u);
        boolean told = false;
        for (Note n : s.notes)
            told |= n.to == other && !n.dismissed && n.chatLineId == c.id && "chat_line_message".equals(n.type);
        if (!told)
            s.notify(other, u, "chat_line_message", u.nickname + " sent you a message", null, c);
        return ok(after(c, u, r));
    }

    /** POST /chatlines/{id}/end/ */
    Object end(Request r) {
        User u = s.me(r);
        ChatLine c = accepted(r, u);
        if (!c.open())
            throw err("chat-line-expired", "Chat Line expired.");
        c.endedBy = u.id;
        return ok(null);
    }

    /** POST /chatlines/delete/ (chatLines[] repeated) : hides those chat lines for me. */
    Object delete(Request r) {
        User u = s.me(r);
        List<ChatLine> chosen = new ArrayList<>();
        for (String id : r.all("chatLines[]"))
            chosen.add(s.chatLine(Events.number(id, 0), u));
        if (chosen.isEmpty())
            throw err("no-chat-lines-specified", "No chat lines specified.");
        for (ChatLine c : chosen)
            c.deletedBy.add(u.id);
        return ok(null);
    }

    private ChatLine accepted(Request r, User u) {
        ChatLine c = s.chatLine(r.id(1), u);
        if (!"accepted".equals(c.status))
            throw err("chat-line-not-found", "Chat Line not found.");
        return c;
    }

    private static List<Object> after(ChatLine c, User u, Request r) {
        int from = Events.number(r.get("from"), -1);
        List<Object> out = new ArrayList<>();
        for (Message m : c.messages)
            if (m.id > from)
                out.add(o("id", m.id, "user", m.user, "message", m.text));
        if (!c.messages.isEmpty())
            c.seen.put(u.id, c.messages.get(c.messages.size() - 1).id);
        return out;
    }

    // ---- notifications ----

    /** GET (list) | DELETE (dismiss all) | POST (save settings) /users/{me}/notifications/ */
    Object notifications(Request r) {
        User u = s.self(r, 1);
        if (r.method.equals("POST")) {
            for (String key : Model.SETTINGS)
                if (r.get(key) != null)
                    u.settings.put(key, "1".equals(r.get(key)) ? 1 : 0);
            return ok(null);
        }
        List<Object> out = new ArrayList<>();
        for (Note n : s.notes)
            if (n.to == u && !n.dismissed) {
                if (r.method.equals("DELETE"))
                    n.dismissed = true;
                else
                    out.add(0, s.note(n));
            }
        return r.method.equals("DELETE") ? ok(null) : ok(out);
    }

    /** PUT /users/{me}/notifications/{id}/ : dismisses one. */
    Object dismiss(Request r) {
        User u = s.self(r, 1);
        for (Note n : s.notes)
            if (n.id == r.id(3)) {
                if (n.to != u)
                    throw err("not-owner-of-notification", "Not owner of the notification.");
                n.dismissed = true;
                return ok(null);
            }
        throw err("notification-not-found", "Notification not found.");
    }

    /** GET /users/{me}/notifications-settings/ */
    Object settings(Request r) {
        return ok(new LinkedHashMap<>(s.self(r, 1).settings));
    }

    static boolean empty(String v) {
        return v == null || v.trim().isEmpty();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
