// Stands in for the app's backend (test code, not part of the app): cities, image search, properties, rooms, bookings.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import backend.Model.*;

import static backend.Store.err;
import static backend.Store.o;
import static backend.Store.ok;

final class Stays {

    /** Search results per page. */
    static final int PAGE_SIZE = 5;

    private final Store s;

    Stays(Store s) {
        this.s = s;
    }

    /** GET /cities/ : every city (the app filters the list itself). */
    Object cities(Request r) {
        s.me(r);
        List<Object> out = new ArrayList<>();
        for (City c : s.cities.values())
            out.add(o("id", c.id, "label", c.label, "photo", c.photo));
        return ok(o("result", out));
    }

    /** GET /active-cities/?q= : cities with stays whose name starts with q, labelled "City, Country". */
    Object activeCities(Request r) {
        String q = r.get("q") == null ? "" : r.get("q").trim().toLowerCase(Locale.US);
        List<Object> out = new ArrayList<>();
        for (City c : s.cities.values()) {
            boolean stays = false;
            for (Property p : s.properties.values())
                stays |= p.city == c.id;
            if (stays && c.label.toLowerCase(Locale.US).startsWith(q))
                out.add(o("id", c.id, "label", c.label + ", " + c.country));
        }
        return ok(out);
    }

    /** GET /image-search/?q= : the pictures whose tags hold every word of q. */
    Object imageSearch(Request r) {
        s.me(r);
        String q = r.get("q") == null ? "" : r.get("q").trim().toLowerCase(Locale.US);
        List<Object> items = new ArrayList<>();
        for (SearchImage i : s.searchImages) {
            boolean all = !q.isEmpty();
            for (String word : q.split("\\s+"))
                all &= i.tags.toLowerCase(Locale.US).contains(word);
            if (all)
                items.add(o("link", i.link, "image", o("thumbnailLink", i.thumbnail)));
        }
        return o("items", items);
    }

    /** GET /properties/?city=&arrival=&nights=&guests=&price-range=&property-types=&room-types=&ratings=&page= */
    Object search(Request r) {
        City city = s.cities.get(Events.number(r.get("city"), 0));
        LocalDate arrival = date(r.get("arrival"));
        int nights = Math.max(1, Events.number(r.get("nights"), 1)), guests = Math.max(1, Events.number(r.get("guests"), 1));
        List<Object> primary = new ArrayList<>(), secondary = new ArrayList<>();
        for (Property p : s.properties.values()) {
            if (city != null && p.city != city.id)
                continue;
            Map<String, Object> item = item(p, r.get("room-types"));
            boolean fits = item != null && matches(p, item, r) && (arrival == null || bookable(p, arrival, nights, guests));
            if (fits)
                primary.add(item);
            else if (city != null)
                secondary.add(item(p, null));
        }
        int pages = Math.max(1, (primary.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Events.number(r.get("page"), 1));
        List<Object> shown = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(primary.size(), page * PAGE_SIZE); i++)
            shown.add(primary.get(i));
        return ok(o("searchResults", o("data", o("primary", shown, "secondary", page == pages ? secondary : new ArrayList<>()),
                "meta", o("pagesCount", pages, "page", String.valueOf(page)))));
    }

    /** A search result; null when no room is of the wanted types ("dorm", "private"). */
    private Map<String, Object> item(Property p, String roomTypes) {
        BigDecimal dorm = null, priv = null;
        for (Room room : p.rooms) {
            if (roomTypes != null && !roomTypes.isEmpty() && !roomTypes.toLowerCase(Locale.US).contains(room.isPrivate ? "private" : "dorm"))
                continue;
            BigDecimal price = new BigDecimal(room.price);
            if (room.isPrivate)
                priv = priv == null || price.compareTo(priv) < 0 ? price : priv;
            else
                dorm = dorm == null || price.compareTo(dorm) < 0 ? price : dorm;
        }
        if (dorm == null && priv == null)
            return null;
        Map<String, Object> rooms = o();
        if (dorm != null)
            rooms.put("dorms", o("minPrice", dorm.setScale(2).toPlainString()));
        if (priv != null)
            rooms.put("privates", o("minPrice", priv.setScale(2).toPlainString()));
        List<Object> images = new ArrayList<>();
        for (String url : p.images)
            images.add(o("large", url, "small", url));
        return o("id", p.id, "name", p.name, "price", (dorm != null ? dorm : priv).intValue(), "rooms", rooms, "images", images);
    }

    /** price-range "min-max", property-types and ratings as comma lists (a rating means "at least"). */
    private static boolean matches(Property p, Map<String, Object> item, Request r) {
        String range = r.get("price-range"), types = r.get("property-types"), ratings = r.get("ratings");
        if (range != null && range.contains("-")) {
            String[] mm = range.split("-");
            int price = (Integer) item.get("price");
            if (price < Events.number(mm[0], 0) || mm.length > 1 && price > Events.number(mm[1], Integer.MAX_VALUE))
                return false;
        }
        if (types != null && !types.isEmpty() && !Arrays.asList(types.toLowerCase(Locale.US).split(",")).contains(p.type))
            return false;
        if (ratings != null && !ratings.isEmpty()) {
            double least = 5;
            for (String v : ratings.split(","))
                least = Math.min(least, Events.number(v, 5));
            return Double.parseDouble(p.rating) >= least;
        }
        return true;
    }

    private boolean bookable(Property p, LocalDate arrival, int nights, int guests) {
        for (Room room : p.rooms) {
            boolean free = true;
            for (int i = 0; i < nights; i++)
                free &= fits(room, arrival.plusDays(i), guests);
            if (free)
                return true;
        }
        return false;
    }

    /** GET /properties/{id}/ */
    Object property(Request r) {
        User v = s.me(r);
        Property p = property(r.id(1));
        List<Object> images = new ArrayList<>(), reviews = new ArrayList<>(), events = new ArrayList<>();
        for (String url : p.images)
            images.add(o("files", o("original", url, "small", url, "thumbnail", url)));
        for (Review rev : p.reviews)
            reviews.add(o("user", o("avatar", rev.avatar, "nickname", rev.nickname), "comments", rev.comments,
                    "rating", rev.rating, "createdOn", rev.createdOn));
        for (Event e : s.events.values())
            if (!e.cancelled && e.city.id == p.city && !Store.past(e) && events.size() < 5)
                events.add(s.event(e, v));
        return ok(o("id", p.id, "name", p.name, "briefIntroduction", p.briefIntroduction, "description", p.description,
                "directions", p.directions, "country", p.country, "city", s.city(s.cities.get(p.city)),
                "address1", p.address1, "generalPolicies", p.generalPolicies, "paymentPolicies", p.paymentPolicies,
                "cancellationPolicies", p.cancellationPolicies, "phoneNumber", p.phoneNumber, "workEmail", p.workEmail,
                "faxNumber", p.faxNumber, "attributes", o("includesMap", p.includes, "free_options", p.freeOptions),
                "images", images, "reviews", reviews, "events", events));
    }

    /** GET /properties/{id}/rooms/?arrival=&departure=&guests= : rooms free every night, price and limit per night. */
    Object rooms(Request r) {
        s.me(r);
        Property p = property(r.id(1));
        LocalDate arrival = date(r.get("arrival")), departure = date(r.get("departure"));
        checkStay(arrival, departure);
        Map<String, Object> rooms = new LinkedHashMap<>();
        for (Room room : p.rooms) {
            Map<String, Object> dates = new LinkedHashMap<>();
            boolean free = true;
            for (LocalDate d = arrival; d.isBefore(departure); d = d.plusDays(1)) {
                String price = rate(room, d).toPlainString();
                free &= limit(room, d) > 0;
                dates.put(d.toString(), o("price", price, "finalPrice", price, "limit", limit(room, d)));
            }
            if (free)
                rooms.put(String.valueOf(room.id), o("id", room.id, "typeLabel", room.typeLabel, "description", room.description,
                        "isPrivate", room.isPrivate, "dates", dates, "imageObject", imageObject(room)));
        }
        return ok(o("rooms", rooms, "downpayment", o("percentage", s.downpayment.get("percentage"),
                "serviceCharge", s.downpayment.get("serviceCharge"))));
    }

    /** POST /properties/{id}/bookings/ : checks the stay, the guests, the card and the client's price against its own. */
    Object book(Request r) {
        User u = s.me(r);
        Property p = property(r.id(1));
        LocalDate arrival = date(r.get("arrival")), departure = date(r.get("departure"));
        checkStay(arrival, departure);
        int guests = Events.number(r.get("guestsCount"), 0);
        JsonObject user = json(r.get("user")).getAsJsonObject();
        if (!user.has("id") || user.get("id").getAsInt() != u.id)
            throw err("different-users", "Different users.");
        JsonArray people = json(r.get("guests")).getAsJsonArray();
        if (guests < 1 || people.size() != guests)
            throw err("save-failed", "Please give the details of every guest.");
        for (JsonElement g : people)
            if (str(g, "firstName").isEmpty() || str(g, "lastName").isEmpty() || !str(g, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw err("save-failed", "Every guest needs a first name, a last name and an e-mail address.");
        Set<String> dates = new TreeSet<>(), wanted = new TreeSet<>();
        Room room = null;
        for (Map.Entry<String, JsonElement> day : json(r.get("bookingItems")).getAsJsonObject().entrySet()) {
            dates.add(day.getKey());
            for (JsonElement item : day.getValue().getAsJsonArray()) {
                Room chosen = room(p, item.getAsJsonObject().get("roomId").getAsInt());
                if (room != null && chosen != room)
                    throw err("save-failed", "A booking is for one room type.");
                room = chosen;
            }
        }
        for (LocalDate d = arrival; d.isBefore(departure); d = d.plusDays(1))
            wanted.add(d.toString());
        if (room == null || !dates.equals(wanted))
            throw err("save-failed", "The booked nights don't match the stay.");
        for (LocalDate d = arrival; d.isBefore(departure); d = d.plusDays(1))
            if (!fits(room, d, guests))
                throw err("save-failed", "The room is no longer available for " + d + ".");
        Booking b = new Booking();
        b.room = room;
        b.arrival = arrival;
        b.departure = departure;
        b.guests = guests;
        price(b, s.downpayment);
        BigDecimal payNow = b.deposit.add(new BigDecimal(s.downpayment.get("serviceCharge")));
        if (decimal(r.get("totalPrice")).compareTo(b.total) != 0 || decimal(r.get("downpayment")).compareTo(payNow) != 0)
            throw err("save-failed", "The price has changed: the stay costs $" + b.total.toPlainString()
                    + ", $" + payNow.toPlainString() + " payable now.");
        b.cardLast4 = checkCard(json(r.get("card")).getAsJsonObject());
        b.id = s.id();
        b.user = u;
        b.property = p;
        b.guestsJson = r.get("guests");
        b.specialRequest = r.get("specialRequest");
        s.bookings.put(b.id, b);
        return ok(o("id", String.valueOf(b.id)));
    }

    /** GET /users/{me}/bookings/ : future (not yet left) and past stays. */
    Object bookings(Request r) {
        User u = s.self(r, 1);
        List<Object> future = new ArrayList<>(), past = new ArrayList<>();
        for (Booking b : s.bookings.values())
            if (b.user == u) {
                boolean isPast = !b.departure.isAfter(LocalDate.now());
                String image = b.property.images.isEmpty() ? null : b.property.images.get(0);
                (isPast ? past : future).add(o("id", b.id, "arrival", b.arrival.toString(), "departure", b.departure.toString(),
                        "total", b.total.toPlainString(), "isInPast", isPast,
                        "property", o("name", b.property.name, "image", o("original", image))));
            }
        return ok(o("future", future, "past", past));
    }

    /** GET /users/{me}/bookings/{id}/ */
    Object booking(Request r) {
        User u = s.self(r, 1);
        Booking b = s.bookings.get(r.id(3));
        if (b == null || b.user != u)
            throw err("not-found", "Booking not found.");
        Property p = b.property;
        List<Object> items = new ArrayList<>();
        for (BigDecimal night : b.nights.values())
            items.add(o("itemPrice", night.toPlainString()));
        return ok(o("property", o("name", p.name, "address1", p.address1, "city", s.cities.get(p.city).label,
                        "country", p.country, "cancellationPolicies", p.cancellationPolicies,
                        "generalPolicies", p.generalPolicies, "paymentPolicies", p.paymentPolicies),
                "guestsCount", b.guests, "nightsCount", b.nights.size(),
                "balanceOnArrival", b.total.subtract(b.deposit).toPlainString(), "arrival", b.arrival.toString(),
                "departure", b.departure.toString(), "isInPast", !b.departure.isAfter(LocalDate.now()), "bookingItems", items,
                "distinctRooms", Arrays.asList(o("name", b.room.typeLabel, "imageObject", imageObject(b.room)))));
    }

    // ---- rooms, prices, availability ----

    private Property property(int id) {
        Property p = s.properties.get(id);
        if (p == null)
            throw err("not-found", "Property not found.");
        return p;
    }

    private static Room room(Property p, int id) {
        for (Room room : p.rooms)
            if (room.id == id)
                return room;
        throw err("save-failed", "Room not found.");
    }

    /** The night's price: per bed in a dorm, per room in a private room; Friday and Saturday may cost more. */
    static BigDecimal rate(Room room, LocalDate d) {
        boolean weekend = d.getDayOfWeek() == DayOfWeek.FRIDAY || d.getDayOfWeek() == DayOfWeek.SATURDAY;
        return new BigDecimal(weekend && room.weekendPrice != null ? room.weekendPrice : room.price).setScale(2);
    }

    /** Fills a booking's nights, total and deposit from its room, dates and guests. */
    static void price(Booking b, Map<String, String> downpayment) {
        b.total = BigDecimal.ZERO.setScale(2);
        for (LocalDate d = b.arrival; d.isBefore(b.departure); d = d.plusDays(1)) {
            BigDecimal night = rate(b.room, d).multiply(new BigDecimal(b.room.isPrivate ? 1 : b.guests));
            b.nights.put(d, night);
            b.total = b.total.add(night);
        }
        b.deposit = b.total.multiply(new BigDecimal(downpayment.get("percentage"))).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }

    /** Free beds (dorm), or the room's capacity while one of its rooms is free (private). */
    private int limit(Room room, LocalDate d) {
        int used = 0;
        for (Booking b : s.bookings.values())
            if (b.room == room && !d.isBefore(b.arrival) && d.isBefore(b.departure))
                used += room.isPrivate ? 1 : b.guests;
        return room.isPrivate ? (used < room.units ? room.beds : 0) : room.beds * room.units - used;
    }

    private boolean fits(Room room, LocalDate d, int guests) {
        return limit(room, d) >= guests;
    }

    private static Map<String, Object> imageObject(Room room) {
        return o("files", o("original", room.image == null ? new ArrayList<>() : Arrays.asList(room.image)));
    }

    private static void checkStay(LocalDate arrival, LocalDate departure) {
        if (arrival == null || departure == null || !departure.isAfter(arrival))
            throw err("save-failed", "Please choose the arrival and departure dates.");
        if (arrival.isBefore(LocalDate.now()))
            throw err("save-failed", "The arrival date has passed.");
    }

    /** Card holder, a number passing the Luhn check, an expiry not past and a 3-4 digit code; answers the last 4 digits. */
    private static String checkCard(JsonObject card) {
        String number = str(card, "cardNumber").replace(" ", ""), code = str(card, "securityCode");
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = Character.digit(number.charAt(number.length() - 1 - i), 10);
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0)
            throw err("save-failed", "The card was declined: invalid card number.");
        int month = Events.number(str(card, "expiryMonth"), 0), year = Events.number(str(card, "expiryYear"), 0);
        if (month < 1 || month > 12 || year < 0 || YearMonth.of(year < 100 ? 2000 + year : year, month).isBefore(YearMonth.now()))
            throw err("save-failed", "The card was declined: invalid or past expiry date.");
        if (!code.matches("\\d{3,4}") || str(card, "cardHolder").isEmpty())
            throw err("save-failed", "The card was declined: check the name and the security code.");
        return number.substring(number.length() - 4);
    }

    private static JsonElement json(String text) {
        try {
            return JsonParser.parseString(text == null ? "" : text);
        } catch (RuntimeException e) {
            throw err("invalid-user-data-structure", "Invalid structure of user's data.");
        }
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.isJsonObject() ? o.getAsJsonObject().get(key) : null;
        return v == null || v.isJsonNull() ? "" : v.getAsString().trim();
    }

    private static BigDecimal decimal(String v) {
        try {
            return new BigDecimal(v.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ONE.negate();
        }
    }

    static LocalDate date(String v) {
        try {
            return LocalDate.parse(v.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
