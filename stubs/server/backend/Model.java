// Stands in for the app's backend (test code, not part of the app): the in-memory records it keeps.
package backend;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {

    static final String[] SETTINGS = {"participant_joined", "participant_pending", "participant_cancelled",
            "event_cancelled", "event_comment_posted", "chat_line_request_received", "chat_line_message"};

    static class City {
        int id;
        String label, country, photo;
        Weather weather;

        static class Weather {
            String temperature, weather;
        }
    }

    static class User {
        int id, city;
        String email, password, firstName, lastName, nickname, avatar, about = "", nationality = "", gender = "";
        String loginType = "iceberg", membership = "member", privacyProfile = "public", privacyLocation = "public";
        String accepting = "1", createdOn;
        boolean resetRequested;
        Set<Integer> blocks = new HashSet<>(), ignores = new HashSet<>();
        Map<String, Integer> settings = new LinkedHashMap<>();
        List<int[]> ratings = new ArrayList<>();
    }

    static class Event {
        int id, approval;
        User host;
        City city;
        String description, location, privacy, commenting = "all", image;
        LocalDateTime at;
        double lat, lng;
        boolean approvalChanged, cancelled;
        List<User> participants = new ArrayList<>(), pending = new ArrayList<>();
        Set<Integer> left = new HashSet<>();
        Map<Integer, Set<Integer>> rated = new HashMap<>();
        List<Comment> comments = new ArrayList<>();
        List<KeyMoment> moments = new ArrayList<>();
    }

    static class Comment {
        User user;
        String message, createdOn;
    }

    static class KeyMoment {
        int id;
        User user;
        String name, privacy, url;
    }

    static class ChatLine {
        int id, endedBy;
        User sender, receiver;
        String status = "pending", requestMessage;
        Instant createdOn = Instant.now(), expiresOn;
        List<Message> messages = new ArrayList<>();
        Set<Integer> deletedBy = new HashSet<>();
        Map<Integer, Integer> seen = new HashMap<>();

        User other(User u) {
            return sender == u ? receiver : sender;
        }

        boolean has(User u) {
            return sender == u || receiver == u;
        }

        boolean expired() {
            return expiresOn != null && Instant.now().isAfter(expiresOn);
        }

        boolean open() {
            return "accepted".equals(status) && endedBy == 0 && !expired();
        }
    }

    static class Message {
        int id, user;
        String text;
    }

    static class Note {
        int id, chatLineId, eventId;
        User to, actor;
        String type, message, requestMessage, eventCity;
        boolean dismissed;
    }

    static class Property {
        int id, city;
        String name, type, rating, address1, country, briefIntroduction, description, directions;
        String phoneNumber, workEmail, faxNumber, generalPolicies, paymentPolicies, cancellationPolicies;
        Map<String, String> includes, freeOptions;
        List<String> images;
        List<Review> reviews;
        List<Room> rooms;
    }

    static class Room {
        int id, beds, units;
        String typeLabel, description, image, price, weekendPrice;
        boolean isPrivate;
    }

    static class Review {
        String nickname, avatar, comments, rating, createdOn;
    }

    static class Booking {
        int id, guests;
        User user;
        Property property;
        Room room;
        LocalDate arrival, departure;
        BigDecimal total, deposit;
        Map<LocalDate, BigDecimal> nights = new LinkedHashMap<>();
        String guestsJson, specialRequest, cardLast4;
    }

    static class SearchImage {
        String tags, link, thumbnail;
    }

    static class SeedEvent {
        String host, description, location, privacy, time, image;
        int city, inDays, approval;
        double lat, lng;
        List<String> participants, pending, moments;
    }

    static class SeedBooking {
        String user;
        int property, room, inDays, nights, guests;
    }

    static class Seed {
        List<City> cities;
        List<User> users;
        List<SeedEvent> events;
        List<Property> properties;
        List<SeedBooking> bookings;
        Map<String, String> downpayment;
        List<SearchImage> imageSearch;
    }
}
