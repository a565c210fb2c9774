package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.Arrays;
import java.util.List;

/**
 * Reply for a city's event feed: the city, one page of events and the paging info.
 */
public class CityEventsJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public City city;
        public List<Events> events;
        public Meta meta;

        public static class Meta extends ResponseObject {
            public int totalRows;
            public String page;
        }

        //one event of the feed
        public static class Events extends ResponseObject {
            public int id;
            public String description;
            public String datetime;
            public String location;
            public double lat;
            public double lng;
            public String privacy;
            public int approval;
            public boolean approvalChanged;
            public String commenting;
            public String shareUrl;
            public boolean isInPast;
            public boolean isWaitingForApproval;
            public boolean hasUnjoined;
            public City city;
            public User user;
            public MainImage mainImage;
            /**
             * These arrays stay null when the reply omits them, and the helpers below read null as
             * empty.
             */
            public Participant[] participants;
            public Participant[] pendingParticipants;
            public List<String> ratedParticipants;
            public KeyMoments[] keyMoments;
            public Comment[] comments;

            /**
             * Appends p by copying the chosen array one slot longer, so a null array becomes [p].
             * Duplicates are not checked.
             */
            public void addParticipant(Participant p, boolean pending) {
                Participant[] list = pending ? pendingParticipants : participants;
                list = list == null ? new Participant[1] : Arrays.copyOf(list, list.length + 1);
                list[list.length - 1] = p;
                if (pending)
                    pendingParticipants = list;
                else
                    participants = list;
            }

            /**
             * Searches the chosen array in order and returns the first match. It returns null when
             * the array is null or has no such id.
             */
            public Participant getParticipantById(int id, boolean pending) {
                Participant[] list = pending ? pendingParticipants : participants;
                if (list != null)
                    for (Participant p : list)
                        if (p.id == id)
                            return p;
                return null;
            }

            //number of participants the current user has blocked
            public int hasBlockedParticipant() {
                int count = 0;
                // Counts blocked entries across both arrays, so a participant listed in both is
                // counted twice.
                for (Participant[] list : new Participant[][]{participants, pendingParticipants})
                    if (list != null)
                        for (Participant p : list)
                            if (p.blocked)
                                count++;
                return count;
            }

            public boolean hasStartedOrPassed() {
                // isInPast short-circuits, so datetime is parsed only when the server says the
                // event is still ahead. The start instant itself counts as started (<=).
                return isInPast || Converter.getIcebergDate(datetime).getTime() <= System.currentTimeMillis();
            }

            public boolean isCommnetingAllowed() {
                // Only the exact value "all" allows comments; null or any other value means no.
                return "all".equals(commenting);
            }

            public boolean isParticipantRated(int userId) {
                // The ids are held as strings, so the int is compared by its decimal text, e.g. 42
                // -> "42".
                return ratedParticipants != null && ratedParticipants.contains(String.valueOf(userId));
            }

            public static class User extends ResponseObject {
                public int id;
                public String nickname;
                public String avatar;
                public String sq;
                public String privacyProfile;
                public City city;
            }

            public static class MainImage extends ResponseObject {
                public Files files;

                public static class Files extends ResponseObject {
                    public String original;
                }
            }

            public static class Participant extends ResponseObject {
                public int id;
                public String nickname;
                public String avatar;
                public String sq;
                public String privacyProfile;
                public boolean blocked;
                public City city;
            }

            public static class Comment extends ResponseObject {
                public String message;
                public String createdOn;
                public User user;
            }
        }
    }
}
