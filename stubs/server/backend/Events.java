// Stands in for the app's backend (test code, not part of the app): events, comments, key moments, ratings, reports.
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import backend.Model.*;

import static backend.Store.err;
import static backend.Store.o;
import static backend.Store.ok;
import static backend.Store.past;

final class Events {

    static final int PAGE_SIZE = 10;
    private static final Comparator<Event> BY_DATE = new Comparator<Event>() {
        @Override
        public int compare(Event a, Event b) {
            return a.at.compareTo(b.at);
        }
    };

    private final Store s;

    Events(Store s) {
        this.s = s;
    }

    /** GET /events/?city=&page= : today's and later events of a city (none or -9999 = all), a page at a time. */
    Object list(Request r) {
        User v = s.me(r);
        String cityParam = r.get("city");
        City city = null;
        if (cityParam != null && !cityParam.isEmpty() && !cityParam.equals("-9999")) {
            city = s.cities.get(number(cityParam, 0));
            if (city == null)
                throw err("not-found", "City not found.");
        }
        LocalDateTime from = LocalDate.now().atStartOfDay();
        List<Event> found = new ArrayList<>();
        for (Event e : s.events.values())
            if (!e.cancelled && (city == null || e.city == city) && !e.at.isBefore(from) && !v.blocks.contains(e.host.id))
                found.add(e);
        found.sort(BY_DATE);
        int pages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, number(r.get("page"), 1));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++)
            out.add(s.event(found.get(i), v));
        // the app stops paging when totalRows equals the page number, so it carries the page count
        return ok(o("city", city == null ? s.earth() : s.city(city), "events", out,
                "meta", o("totalRows", pages, "page", String.valueOf(page))));
    }

    /** POST /events/ (multipart, optional file part "image"). */
    Object create(Request r) {
        User u = s.me(r);
        String description = r.text("description"), location = r.text("location"), privacy = r.text("privacy");
        if (description == null || description.isEmpty() || location == null || location.isEmpty())
            throw err("save-failed", "Description and location are required.");
        if (description.length() > 140)
            throw err("message-too-long", "Message too long.");
        City city = s.cities.get(number(r.get("city"), 0));
        if (city == null)
            throw err("not-found", "City not found.");
        if (!Arrays.asList("public", "passport", "member").contains(privacy))
            throw err("save-failed", "Unknown visibility.");
        Event e = new Event();
        try {
            String[] time = r.get("time").split(":");
            e.at = LocalDate.parse(r.get("date")).atTime(Integer.parseInt(time[0]) % 24, Integer.parseInt(time[1]));
            e.lat = Double.parseDouble(r.get("lat"));
            e.lng = Double.parseDouble(r.get("lng"));
        } catch (RuntimeException ex) {
            throw err("save-failed", "Invalid date, time or location.");
        }
        if (!e.at.isAfter(LocalDateTime.now()))
            throw err("save-failed", "The event must start in the future.");
        e.id = s.id();
        e.host = u;
        e.city = city;
        e.description = description;
        e.location = location;
        e.privacy = privacy;
        e.approval = "1".equals(r.get("approval")) ? 1 : 0;
        if (r.files.containsKey("image"))
            e.image = s.saveImage(r.files.get("image"), r.fileNames.get("image"));
        s.events.put(e.id, e);
        return ok(o("eventId", String.valueOf(e.id)));
    }

    /** GET /events/{id}/ */
    Object get(Request r) {
        return ok(s.event(s.event(r.id(1)), s.me(r)));
    }

    /** DELETE /events/{id}/ : the host cancels; participants and requesters are told. */
    Object cancel(Request r) {
        User u = s.me(r);
        Event e = hosted(r, u);
        if (past(e))
            throw err("save-failed", "A past event can't be cancelled.");
        e.cancelled = true;
        List<User> told = new ArrayList<>(e.participants);
        told.addAll(e.pending);
        for (User p : told)
            s.notify(p, u, "event_cancelled", u.nickname + " cancelled \"" + e.description + "\"", e, null);
        return ok(null);
    }

    /** POST /events/{id}/comments/ (message) */
    Object comment(Request r) {
        User u = s.me(r);
        Event e = s.event(r.id(1));
        String message = r.text("message");
        if (message == null || message.isEmpty())
            throw err("save-failed", "Empty comment.");
        if (message.length() > 500)
            throw err("message-too-long", "Message too long.");
        if (e.approval == 1 && !"all".equals(e.commenting) && e.host != u && !e.participants.contains(u))
            throw err("user-unavailable", "Comments are open to participants only.");
        Comment c = new Comment();
        c.user = u;
        c.message = message;
        c.createdOn = LocalDateTime.now().format(Store.DT);
        e.comments.add(c);
        s.notify(e.host, u, "event_comment_posted", u.nickname + " commented on \"" + e.description + "\"", e, null);
        return ok(null);
    }

    /** POST|DELETE /events/{id}/join/{me}/ : join (approval events: ask to join) or leave / withdraw. */
    Object join(Request r) {
        User u = s.self(r, 3);
        Event e = s.event(r.id(1));
        if (r.method.equals("POST")) {
            if (e.host == u || e.participants.contains(u) || e.pending.contains(u))
                throw err("event-already-joined", "event-already-joined");
            if (past(e))
                throw err("save-failed", "The event has already started.");
            if (e.host.blocks.contains(u.id))
                throw err("user-unavailable", "User unavailable");
            e.left.remove(u.id);
            if (e.approval == 1) {
                e.pending.add(u);
                s.notify(e.host, u, "participant_pending", u.nickname + " asks to join \"" + e.description + "\"", e, null);
            } else {
                e.participants.add(u);
                s.notify(e.host, u, "participant_joined", u.nickname + " joined \"" + e.description + "\"", e, null);
            }
        } else {
            if (!e.participants.remove(u) && !e.pending.remove(u))
                throw err("not-found", "You haven't joined this event.");
            e.left.add(u.id);
            s.notify(e.host, u, "participant_cancelled", u.nickname + " left \"" + e.description + "\"", e, null);
        }
        return ok(null);
    }

    /** POST /events/{id}/participant/{pid}/accept|reject/ : the host answers a request to join. */
    Object answer(Request r) {
        User u = s.me(r);
        Event e = hosted(r, u);
        User p = s.user(r.id(3));
        if (!e.pending.remove(p))
            throw err("not-found", "No such request to join.");
        if (r.seg.get(4).equals("accept")) {
            e.participants.add(p);
            s.notify(p, u, "participant_joined", u.nickname + " accepted you to \"" + e.description + "\"", e, null);
        }
        return ok(null);
    }

    /** POST /events/{id}/privacy/approval/ (approval=true|false, once) or /privacy/commenting/ (privacy=all|approved). */
    Object privacy(Request r) {
        Event e = hosted(r, s.me(r));
        if (r.seg.get(3).equals("approval")) {
            if (e.approvalChanged)
                throw err("save-failed", "The approval setting can be changed only once.");
            e.approval = "true".equals(r.get("approval")) ? 1 : 0;
            e.approvalChanged = true;
            if (e.approval == 0) {
                e.participants.addAll(e.pending);
                e.pending.clear();
            }
        } else if ("all".equals(r.get("privacy")) || "approved".equals(r.get("privacy"))) {
            e.commenting = "all".equals(r.get("privacy")) ? "all" : "private";
        } else {
            throw err("save-failed", "Unknown commenting setting.");
        }
        return ok(null);
    }

    /** POST /events/{id}/key-moments/ (multipart name, privacy + file part "photo"): 3 public and 3 private each. */
    Object addMoment(Request r) {
        User u = s.me(r);
        Event e = s.event(r.id(1));
        if (e.host != u && !e.participants.contains(u))
            throw err("not-found", "Only the event's people can add key moments.");
        if (!Store.past(e))
            throw err("save-failed", "Key moments can be added once the event has started.");
        String privacy = "private".equals(r.get("privacy")) ? "private" : "public";
        int mine = 0;
        for (KeyMoment k : e.moments)
            if (k.user == u && k.privacy.equals(privacy))
                mine++;
        if (mine >= 3)
            throw err("save-failed", "You have already added 3 " + privacy + " key moments.");
        byte[] photo = r.files.get("photo");
        if (photo == null || photo.length == 0)
            throw err("save-failed", "No photo received.");
        KeyMoment k = new KeyMoment();
        k.id = s.id();
        k.user = u;
        k.name = r.text("name") == null ? "" : r.text("name");
        k.privacy = privacy;
        k.url = s.saveImage(photo, r.fileNames.get("photo"));
        e.moments.add(0, k);
        return ok(s.keyMoment(k));
    }

    /** DELETE /events/{id}/key-moments/{photoId}/ : by its author or the host. */
    Object deleteMoment(Request r) {
        User u = s.me(r);
        Event e = s.event(r.id(1));
        for (KeyMoment k : e.moments)
            if (k.id == r.id(3)) {
                if (k.user != u && e.host != u)
                    throw err("different-users", "Different users.");
                e.moments.remove(k);
                return ok(null);
            }
        throw err("not-found", "Key moment not found.");
    }

    /** POST /events/{id}/ratings/{userId}/ (five marks 1..5) : one rating per rater, rated person and event. */
    Object rate(Request r) {
        User u = s.me(r);
        Event e = s.event(r.id(1));
        User rated = s.user(r.id(3));
        boolean raterIn = e.host == u || e.participants.contains(u), ratedIn = e.host == rated || e.participants.contains(rated);
        if (!raterIn || !ratedIn || rated == u)
            throw err("different-users", "Only the event's people rate each other.");
        if (!past(e))
            throw err("save-failed", "Ratings open when the event starts.");
        if (!e.rated.containsKey(u.id))
            e.rated.put(u.id, new HashSet<Integer>());
        if (e.rated.get(u.id).contains(rated.id))
            throw err("save-failed", "You have already rated " + rated.nickname + ".");
        int[] marks = new int[5];
        String[] names = {"attended", "likability", "creativity", "presence", "recommendability"};
        for (int i = 0; i < 5; i++) {
            marks[i] = number(r.get(names[i]), 0);
            if (marks[i] < 1 || marks[i] > 5)
                throw err("save-failed", "Every mark must be from 1 to 5.");
        }
        rated.ratings.add(marks);
        e.rated.get(u.id).add(rated.id);
        return ok(s.profile(rated, u));
    }

    /** POST /user-reports/ (type event|user, ref, message, subtype) */
    Object report(Request r) {
        User u = s.me(r);
        String type = r.get("type");
        int ref = number(r.get("ref"), 0);
        if ("event".equals(type))
            s.event(ref);
        else if ("user".equals(type))
            s.user(ref);
        else
            throw err("save-failed", "Unknown report type.");
        s.reports.add(o("by", u.id, "type", type, "ref", ref, "message", r.get("message"), "subtype", r.get("subtype")));
        return ok(null);
    }

    /** GET /users/{me}/events/ : proposed, joined, pending (all upcoming) and previous. */
    Object mine(Request r) {
        User u = s.self(r, 1);
        List<Event> all = new ArrayList<>(s.events.values());
        all.sort(BY_DATE);
        List<Object> proposed = new ArrayList<>(), joined = new ArrayList<>(), pending = new ArrayList<>(),
                previous = new ArrayList<>();
        for (Event e : all) {
            if (e.cancelled)
                continue;
            Map<String, Object> json = s.event(e, u);
            if (past(e)) {
                if (e.host == u || e.participants.contains(u))
                    previous.add(0, json);
            } else if (e.host == u) {
                proposed.add(json);
            } else if (e.participants.contains(u)) {
                joined.add(json);
            } else if (e.pending.contains(u)) {
                pending.add(json);
            }
        }
        int total = proposed.size() + joined.size() + pending.size() + previous.size();
        return ok(o("result", o("meta", o("totalRows", total, "page", 1, "limit", total, "totalPages", 1),
                "events", o("previous", previous, "proposed", proposed, "joined", joined, "pending", pending))));
    }

    private Event hosted(Request r, User u) {
        Event e = s.event(r.id(1));
        if (e.host != u)
            throw err("different-users", "Only the host can do this.");
        return e;
    }

    static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
