package com.zalnotec.iceberg.fragments.cards;

import android.content.Context;
import android.location.Address;
import android.support.v4.app.FragmentActivity;

import com.zalnotec.iceberg.activities.BookDetailsActivity;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.fragments.utils.GeoAddressator;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.PropertyDetailsJsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Card model built from a property-details response. It keeps a Context that its Map and event
 * headers also use, and setContext moves all of them to a new activity.
 */
public class Property {

    private int id;
    private String name;
    private List<PreviewImage> previewImages;
    private String intro;
    private String description;
    private String directions;
    private List<String> amenities;
    private List<EventHeader> eventHeaderList;
    private Map location;
    private List<Review> reviews;
    private PrivacyPolicies policies;
    private Contacts contacts;
    private Context mContext;

    /**
     * data and its images, attributes maps, events, city and reviews must be non-null. If there
     * are any events, c must be a FragmentActivity because of the cast below.
     */
    public Property(PropertyDetailsJsonObject propertJson, Context c) {
        mContext = c;
        policies = new PrivacyPolicies(propertJson.data);
        contacts = new Contacts(propertJson.data);
        id = propertJson.data.id;
        name = propertJson.data.name;
        previewImages = new ArrayList<>();
        for (PropertyDetailsJsonObject.Data.Image img : propertJson.data.images) {
            previewImages.add(new PreviewImage(img.files));
        }
        intro = propertJson.data.briefIntroduction;
        description = propertJson.data.description;
        directions = propertJson.data.directions;
        amenities = new ArrayList<>();
        // Included items come first, then free options, each in its map's iteration order;
        // duplicates are kept.
        amenities.addAll(new ArrayList<>(propertJson.data.attributes.includesMap.values()));
        amenities.addAll(new ArrayList<>(propertJson.data.attributes.free_options.values()));
        eventHeaderList = new ArrayList<>();
        for (CityEventsJsonObject.Data.Events event : propertJson.data.events) {
            eventHeaderList.add(new EventHeader((FragmentActivity) c, event));
        }
        location = new Map(propertJson.data.country, propertJson.data.city.label, propertJson.data.address1, mContext);
        reviews = new ArrayList<>();
        for (PropertyDetailsJsonObject.Data.Review rev : propertJson.data.reviews) {
            reviews.add(new Review(rev));
        }
        policies = new PrivacyPolicies(propertJson.data);
        contacts = new Contacts(propertJson.data);
    }

    public int getId() {
        return id;
    }

    /**
     * PrivacyPolicies, Review and Contacts are inner classes, so each holds its Property and needs
     * one to be constructed.
     */
    public class PrivacyPolicies {
        public String general;
        public String payment;
        public String cancelletion;

        public PrivacyPolicies(PropertyDetailsJsonObject.Data data) {
            general = data.generalPolicies;
            payment = data.paymentPolicies;
            cancelletion = data.cancellationPolicies;
        }
    }

    public PrivacyPolicies getPolicies() {
        return policies;
    }

    public Contacts getContacts() {
        return contacts;
    }

    public String getName() {
        return name;
    }

    public List<PreviewImage> getPreviewImages() {
        return previewImages;
    }

    public String getIntro() {
        return intro;
    }

    public String getDescription() {
        return description;
    }

    public String getDirections() {
        return directions;
    }

    public List<String> getAmenities() {
        return amenities;
    }

    public List<EventHeader> getEventHeaderList() {
        return eventHeaderList;
    }

    public Map getLocation() {
        return location;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    /**
     * location is always set by the constructor, so it is non-null here.
     */
    public void setContext(BookDetailsActivity context) {
        mContext = context;
        location.mContext = context;
        for (EventHeader eventHeader : eventHeaderList) {
            eventHeader.setContext(context);
        }
    }

    public static class PreviewImage {

        public String original;
        public String small;
        public String thumb;

        public PreviewImage(PropertyDetailsJsonObject.Data.Image.File file) {
            original = file.original;
            small = file.small;
            thumb = file.thumbnail;
        }

        public PreviewImage(String orig, String small, String thumb) {
            this.original = orig;
            this.small = small;
            this.thumb = thumb;
        }

    }

    /**
     * Inside Property this name hides java.util.Map. latitude and longitude stay -1 until the
     * first geocoding result fills them.
     */
    public static class Map {
        public interface OnLocationCalculatedListener {
            void onLocationCalculated();
        }
        public String address1;
        public String city;
        public String country;
        public double latitude = -1;
        public double longitude = -1;
        private Context mContext;

        public Map(String country, String city, String address1, Context c) {
            this.address1 = address1;
            this.city = city;
            this.country = country;
            mContext = c;
        }

        /**
         * The listener fires only when at least one address comes back, using the first match; on
         * a null or empty result it is never called. Null parts appear as "null" in the query
         * string.
         */
        public void prepareLocationOnGoogleMaps(final OnLocationCalculatedListener l) {
            final String address1 = this.address1;
            final String city = this.city;
            String country = this.country;
            GeoAddressator geoAddressator = new GeoAddressator(mContext);
            geoAddressator.setOnGeoAddressatorListener(new GeoAddressator.OnGeoAddressatorListener() {
                @Override
                public void onGetAddress(ArrayList<Address> address) {
                    if (address != null && address.size() > 0) {
                        Address location = address.get(0);
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        l.onLocationCalculated();
                    }
                }
            });
            geoAddressator.getAddress(address1 + ", " + city + ", " + country);
        }

        /**
         * Same "street, city, country" format as the geocoding query, e.g. "5 Main St, Oslo,
         * Norway".
         */
        public String getFullAddress() {
            return address1 + ", " + city + ", " + country;
        }
    }

    public class Review {
        public String userAvatar;
        public String userName;
        public String userComment;
        public double rating;
        private Date createdOn;

        public Review(PropertyDetailsJsonObject.Data.Review rev) {
            userAvatar = rev.user.avatar;
            userName = rev.user.nickname;
            userComment = rev.comments;
            // If rev.rating is text, a malformed value throws NumberFormatException here.
            rating = (new BigDecimal(rev.rating)).doubleValue();
            createdOn = Converter.getIcebergDate(rev.createdOn);
        }

        public Date getRawDate() {
            return createdOn;
        }

        public String getFormattedDate() {
            // Abbreviated month, two-digit day and four-digit year, in the device locale.
            return Converter.parseDate(createdOn, "MMM dd, yyyy", Locale.getDefault());
        }
    }

    public class Contacts {
        public String phone;
        public String email;
        public String fax;

        public Contacts(PropertyDetailsJsonObject.Data data) {
            phone = data.phoneNumber;
            email = data.workEmail;
            fax = data.faxNumber;
        }
    }

}
