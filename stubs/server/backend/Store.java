// Stands in for the app's backend (test code, not part of the app): state, seed, tokens and reply shapes.
package backend;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import backend.Model.*;

final class Store {

    /** A reply {"error":true,"tag":...,"message":...}; tags are those the app's ServerExceptionCollection knows. */
    static class ApiError extends RuntimeException {
        final String tag;

        ApiError(String tag, String message) {
            super(message);
            this.tag = tag;
        }
    }

    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final List<String> RANKS = Arrays.asList("public", "member", "passport", "network");

    final String base;
    private int nextId = 1000;
    final Map<Integer, City> cities = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<Integer, Event> events = new LinkedHashMap<>();
    final Map<Integer, ChatLine> chatLines = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final Map<Integer, Property> properties = new LinkedHashMap<>();
    final Map<Integer, Booking> bookings = new LinkedHashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, String> downpayment;
    final List<SearchImage> searchImages;

    Store(String base, String seedJson) {
        this.base = base;
        Seed seed = new Gson().fromJson(seedJson.replace("{base}", base), Seed.class);
        for (City c : seed.cities)
            cities.put(c.id, c);
        for (User u : seed.users)
            addUser(u);
        for (SeedEvent s : seed.events) {
            Event e = new Event();
            e.host = byEmail(s.host);
            e.city = cities.get(s.city);
            e.description = s.description;
            e.location = s.location;
            e.lat = s.lat;
            e.lng = s.lng;
            e.privacy = s.privacy;
            e.approval = s.approval;
            e.image = s.image;
            e.at = LocalDate.now().plusDays(s.inDays).atTime(LocalTime.parse(s.time));
            if (s.participants != null)
                for (String p : s.participants)
                    e.participants.add(byEmail(p));
            if (s.pending != null)
                for (String p : s.pending)
                    e.pending.add(byEmail(p));
            if (s.moments != null)
                for (String url : s.moments) {
                    KeyMoment k = new KeyMoment();
                    k.id = id();
                    k.user = e.host;
                    k.name = "";
                    k.privacy = "public";
                    k.url = url;
                    e.moments.add(k);
                }
            e.id = id();
            events.put(e.id, e);
        }
        for (Property p : seed.properties)
            properties.put(p.id, p);
        downpayment = seed.downpayment;
        for (SeedBooking s : seed.bookings) {
            Booking b = new Booking();
            b.user = byEmail(s.user);
            b.property = properties.get(s.property);
            for (Room room : b.property.rooms)
                if (room.id == s.room)
                    b.room = room;
            b.arrival = LocalDate.now().plusDays(s.inDays);
            b.departure = b.arrival.plusDays(s.nights);
            b.guests = s.guests;
            Stays.price(b, downpayment);
            b.id = id();
            bookings.put(b.id, b);
        }
        searchImages = seed.imageSearch;
    }

    int id() {
        return ++nextId;
    }

    static ApiError err(String tag, String message) {
        return new ApiError(tag, message);
    }

    User addUser(User u) {
        u.id = id();
        if (u.nickname == null || u.nickname.isEmpty())
            u.nickname = u.firstName;
        if (u.avatar == null || u.avatar.isEmpty())
            u.avatar = base + "/images/avatars/default.png";
        u.createdOn = LocalDateTime.now().format(DT);
        for (String s : Model.SETTINGS)
            u.settings.put(s, 1);
        users.put(u.id, u);
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u);
        return t;
    }

    /** The user of the ?t= token; an ended or unknown token is "User not found." (the app signs out on it). */
    User me(Request r) {
        String t = r.get("t");
        if (t == null || t.isEmpty())
            throw err("access-token-missing", "Acccess token missing.");
        User u = tokens.get(t);
        if (u == null)
            throw err("user-not-found", "User not found.");
        return u;
    }

    /** The token's user, who must be the user named at path segment index. */
    User self(Request r, int index) {
        User u = me(r);
        if (r.id(index) != u.id)
            throw err("different-users", "Different users.");
        return u;
    }

    User user(int id) {
        User u = users.get(id);
        if (u == null)
            throw err("user-not-found", "User not found.");
        return u;
    }

    Event event(int id) {
        Event e = events.get(id);
        if (e == null || e.cancelled)
            throw err("not-found", "Event not found");
        return e;
    }

    ChatLine chatLine(int id, User u) {
        ChatLine c = chatLines.get(id);
        if (c == null || c.deletedBy.contains(u.id))
            throw err("chat-line-not-found", "Chat Line not found.");
        if (!c.has(u))
            throw err("not-participant-of-chat-line", "User is not participant of given chat line.");
        return c;
    }

    /** Keeps an uploaded picture; it is served at the returned URL. */
    String saveImage(byte[] data, String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String path = "/images/uploads/" + id() + (dot > 0 ? name.substring(dot).toLowerCase(Locale.US) : ".jpg");
        images.put(path, data);
        return base + path;
    }

    static boolean past(Event e) {
        return e.at.isBefore(LocalDateTime.now());
    }

    static int rank(String privacy) {
        return Math.max(0, RANKS.indexOf(privacy));
    }

    /** Creates a notification unless its receiver switched that kind off. */
    void notify(User to, User actor, String type, String message, Event e, ChatLine c) {
        Integer on = to.settings.get(type);
        if (to == actor || on == null || on == 0)
            return;
        Note n = new Note();
        n.id = id();
        n.to = to;
        n.actor = actor;
        n.type = type;
        n.message = message;
        if (e != null) {
            n.eventId = e.id;
            n.eventCity = e.city.label;
        }
        if (c != null) {
            n.chatLineId = c.id;
            n.requestMessage = c.requestMessage;
        }
        notes.add(n);
    }

    // ---- reply shapes (the properties the app's beans declare) ----

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object data) {
        return data == null ? o("error", false) : o("error", false, "data", data);
    }

    Map<String, Object> city(City c) {
        if (c == null)
            return o("id", 0, "label", "");
        return o("id", c.id, "label", c.label, "photo", c.photo,
                "weather", o("temperature", c.weather.temperature, "weather", c.weather.weather));
    }

    Map<String, Object> earth() {
        return o("id", -9999, "label", "Earth", "photo", base + "/images/cities/earth.jpg",
                "weather", o("temperature", "N/A", "weather", "N/A"));
    }

    static String sq(User u) {
        if (u.ratings.isEmpty())
            return "false";
        double sum = 0;
        for (int[] r : u.ratings)
            for (int m : r)
                sum += m;
        return String.format(Locale.US, "%.2f", sum / (u.ratings.size() * 5));
    }

    int count(User u, boolean hosted) {
        int n = 0;
        for (Event e : events.values())
            if (!e.cancelled && (hosted ? e.host == u : e.participants.contains(u)))
                n++;
        return n;
    }

    /** An event's host or participant: {id, nickname, avatar, sq, privacyProfile, city}. */
    Map<String, Object> person(User u) {
        return o("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "sq", sq(u),
                "privacyProfile", u.privacyProfile, "city", city(cities.get(u.city)));
    }

    Map<String, Object> chatUser(User u) {
        return o("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "city", o("id", String.valueOf(u.city)));
    }

    Map<String, Object> keyMoment(KeyMoment k) {
        return o("id", String.valueOf(k.id), "name", k.name, "privacy", k.privacy,
                "files", o("gallery", k.url, "original", k.url, "thumbnail", k.url),
                "user", o("id", String.valueOf(k.user.id), "avatar", k.user.avatar, "nickname", k.user.nickname));
    }

    /** CityEventsJsonObject.Data.Events as the viewer v sees it. */
    Map<String, Object> event(Event e, User v) {
        List<Object> participants = new ArrayList<>(), pending = new ArrayList<>(), moments = new ArrayList<>(),
                comments = new ArrayList<>(), rated = new ArrayList<>();
        for (User u : e.participants)
            participants.add(withBlocked(person(u), v, u));
        for (User u : e.pending)
            pending.add(withBlocked(person(u), v, u));
        for (KeyMoment k : e.moments)
            moments.add(keyMoment(k));
        for (Comment c : e.comments)
            comments.add(o("message", c.message, "createdOn", c.createdOn, "user", person(c.user)));
        if (e.rated.containsKey(v.id))
            for (Integer id : e.rated.get(v.id))
                rated.add(String.valueOf(id));
        Map<String, Object> m = o("id", e.id, "description", e.description, "datetime", e.at.format(DT),
                "location", e.location, "lat", e.lat, "lng", e.lng, "privacy", e.privacy, "approval", e.approval,
                "approvalChanged", e.approvalChanged, "commenting", e.commenting,
                "shareUrl", base + "/share/events/" + e.id + "/", "isInPast", past(e),
                "isWaitingForApproval", e.pending.contains(v), "hasUnjoined", e.left.contains(v.id),
                "city", city(e.city), "user", person(e.host), "participants", participants,
                "pendingParticipants", pending, "ratedParticipants", rated, "keyMoments", moments, "comments", comments);
        if (e.image != null)
            m.put("mainImage", o("files", o("original", e.image)));
        return m;
    }

    private static Map<String, Object> withBlocked(Map<String, Object> person, User viewer, User u) {
        person.put("blocked", viewer.blocks.contains(u.id));
        return person;
    }

    /** SignInJsonObject.Data / SignUpJsonObject.Data. */
    Map<String, Object> account(User u, String token) {
        return o("id", u.id, "accessToken", token, "email", u.email, "firstName", u.firstName,
                "lastName", u.lastName, "nickname", u.nickname, "avatar", u.avatar, "sq", sq(u), "about", u.about,
                "privacyProfile", u.privacyProfile, "privacyLocation", u.privacyLocation,
                "privacyAcceptingChatLineRequests", u.accepting, "membership", u.membership,
                "nationality", u.nationality, "hosted", String.valueOf(count(u, true)),
                "joined", String.valueOf(count(u, false)), "city", city(cities.get(u.city)));
    }

    /** UpdateProfileJsonObject.Data. */
    Map<String, Object> ownProfile(User u) {
        int unviewed = 0;
        for (Note n : notes)
            if (n.to == u && !n.dismissed)
                unviewed++;
        return o("id", String.valueOf(u.id), "firstName", u.firstName, "lastName", u.lastName,
                "nickname", u.nickname, "gender", u.gender, "nationality", u.nationality, "email", u.email,
                "membership", u.membership, "presence", presence(u), "presenceSetting", "auto",
                "createdOn", u.createdOn, "about", u.about, "premium", false, "sq", sq(u), "userStatus", "active",
                "privacyProfile", u.privacyProfile, "privacyLocation", u.privacyLocation, "avatar", u.avatar,
                "privacyAcceptingChatLineRequests", u.accepting, "loginType", u.loginType, "isMeetAdmin", false,
                "adminStatus", "none", "unviewedNotificationsCount", unviewed,
                "unviewedChatLinesNotificationsCount", 0, "city", city(cities.get(u.city)));
    }

    String presence(User u) {
        return tokens.containsValue(u) ? "online" : "offline";
    }

    /** UserProfileJsonObject.Data of user u as the viewer v sees it. */
    Map<String, Object> profile(User u, User v) {
        boolean hidden = u != v && rank(u.privacyProfile) > rank(v.membership);
        boolean locationHidden = u != v && ("private".equals(u.privacyLocation) || rank(u.privacyLocation) > rank(v.membership));
        City c = cities.get(u.city);
        double[] avg = new double[5];
        for (int[] r : u.ratings)
            for (int i = 0; i < 5; i++)
                avg[i] += r[i] / (double) u.ratings.size();
        ChatLine last = null;
        for (ChatLine cl : chatLines.values())
            if (u != v && cl.has(u) && cl.has(v) && !cl.deletedBy.contains(v.id))
                last = cl;
        Map<String, Object> chat = o("status", "none");
        if (last != null)
            chat = o("id", last.id, "sender", chatUser(last.sender), "receiver", chatUser(last.receiver),
                    "status", last.status, "endedBy", last.endedBy, "expired", last.expired() ? 1 : 0);
        return o("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "about", u.about,
                "location", locationHidden || c == null ? "" : c.label, "gender", u.gender,
                "hosted", String.valueOf(count(u, true)), "nationality", u.nationality, "presence", presence(u),
                "locationHidden", locationHidden, "privacyAcceptingChatLineRequests", u.accepting, "premium", false,
                "property", "", "joined", String.valueOf(count(u, false)), "sq", sq(u), "profileHidden", hidden,
                "averageRatings", o("attended", avg[0] / 5, "likability", avg[1], "creativity", avg[2],
                        "presence", avg[3], "recommendability", avg[4]),
                "relations", o("blocked", u.blocks.contains(v.id), "blocking", v.blocks.contains(u.id),
                        "ignored", u.ignores.contains(v.id), "ignoring", v.ignores.contains(u.id)),
                "city", city(c), "chatLine", chat);
    }

    Map<String, Object> note(Note n) {
        return o("id", n.id, "type", n.type, "message", n.message,
                "ref", o("userId", n.actor.id, "nickname", n.actor.nickname, "chatLineId", n.chatLineId,
                        "eventId", n.eventId, "requestMessage", n.requestMessage),
                "additionalData", o("userAvatar", n.actor.avatar, "eventCity", n.eventCity));
    }
}
