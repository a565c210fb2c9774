/*
 * Gathers the values of a proposed event into private fields, then checks them and converts them
 * to the strings held in the public fields. checkIsAllFieldsFill is the single entry point: it
 * runs every check and calls fillList only when none fail. fillList formats the date and time,
 * splits the location into latitude and longitude, and maps privacy and approval to text. Until a
 * check passes, the public fields stay null.
 */
package com.zalnotec.iceberg.events;

import android.location.Location;

import com.zalnotec.iceberg.fragments.utils.Converter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProposeEventObject {
    /**
     * These public string fields are written only by fillList, so they hold values only after
     * checkIsAllFieldsFill has returned false.
     */
    public String approval; // 1  0
    public String city;
    public String date;   // yyyy-MM-dd
    public String description;
    public String lat;
    public String lng;
    public String location;
    public String privacy; // public  passport member
    public String time;  // kk:mm
    private final long milisDay = 1000 * 60 * 60 * 24;
    private boolean mApproval;
    private String mCity;
    private Date mDate;
    private String mDescription;
    private Location mEventLocation;
    private String mEventLocationName;
    private Date mTime;
    private int mPrivacy;


    /**
     * Stores the arguments as given; nothing is checked until checkIsAllFieldsFill runs.
     */
    public ProposeEventObject(boolean _approval,
                              String _city,
                              Date _date,
                              String _description,
                              Location _eventLocation,
                              String _eventLocationName,
                              Date _time,
                              int _privacy) {

        mApproval = _approval;
        mCity = _city;
        mDate = _date;
        mDescription = _description;
        mEventLocation = _eventLocation;
        mEventLocationName = _eventLocationName;
        mTime = _time;
        mPrivacy = _privacy;
    }

    /**
     * Runs only after every check has passed, so mEventLocation is non-null when its latitude and
     * longitude are read. Date and time are turned into text by Converter.parseDate, using the
     * patterns noted on the public fields.
     */
    private void fillList() {

        setDescription(mDescription);
        setDate(Converter.parseDate(mDate, "yyyy-MM-dd", Locale.getDefault()));
        setTime(Converter.parseDate(mTime, "kk:mm", Locale.getDefault()));
        setLocation(mEventLocationName);
        setLat(String.valueOf(mEventLocation.getLatitude()));
        setLng(String.valueOf(mEventLocation.getLongitude()));
        setPrivacy(mPrivacy);
        setApproval(mApproval);
        setCity(mCity);

    }


    private void setDescription(String description) {
        this.description = description;
    }

    private void setDate(String date) {
        this.date = date;
    }


    private void setTime(String time) {
        this.time = time;
    }

    private void setLocation(String location) {
        this.location = location;
    }

    private void setLat(String lat) {
        this.lat = lat;
    }


    private void setLng(String lng) {
        this.lng = lng;
    }

    /**
     * Maps 1, 2 and 3 to their privacy names; any other value leaves privacy unchanged, which is
     * null on the first fill.
     */
    private void setPrivacy(int privacy) {

        switch (privacy) {
            case 1:
                this.privacy = "public";
                break;
            case 2:
                this.privacy = "passport";
                break;
            case 3:
                this.privacy = "member";
                break;
        }
    }

    /**
     * Stores true as "1" and false as "0".
     */
    private void setApproval(boolean approval) {
        if (approval)
            this.approval = "1";
        else
            this.approval = "0";
    }

    private void setCity(String city) {
        this.city = city;
    }


    /**
     * Returns true when any check fails and false when all pass; only the false case fills the
     * public fields. All the checks always run, so one failure does not skip the ones after it.
     */
    public boolean checkIsAllFieldsFill() {
        boolean exception;
        exception = false;
        // One timestamp is taken here and used by both the date check and the time check, so the
        // two compare against the same instant.
        Date dateNow = Calendar.getInstance().getTime();
        float days = 0;
        if (mDate != null) {

            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(dateNow);

            Calendar eventCalendar = Calendar.getInstance();
            eventCalendar.setTime(mDate);
            // a year counted as 366 days keeps any day of a later year after every day of this one
            days = (eventCalendar.get(Calendar.YEAR) - currentCalendar.get(Calendar.YEAR)) * 366
                    + (eventCalendar.get(Calendar.DAY_OF_YEAR) - currentCalendar.get(Calendar.DAY_OF_YEAR));
            // An earlier year always fails, and so does the same year with a negative day
            // difference. Any later year passes whatever days holds. Example: the event is on day
            // 2 of next year and today is day 365, so days = 1*366 + (2 - 365) = 3.
            if (eventCalendar.get(Calendar.YEAR) < currentCalendar.get(Calendar.YEAR))
                exception = true;
            else
                if (eventCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) && days < 0)
                exception = true;
        } else
            exception = true;

        if (mTime != null) {
            // Gives the minutes since midnight now, minus those of the event time, using the Date
            // getters in the default time zone. Example: now 14:30 is 870 and the event at 14:00
            // is 840, so min = 30. A positive value means the time of day has already passed.
            long min = (dateNow.getMinutes() + (dateNow.getHours() * 60) - (mTime.getMinutes() + (mTime.getHours() * 60)));
            // Once the date checks above have passed, days <= 0 can only mean today. So a same-day
            // event fails when its time is at or before the current minute.
            if (days <= 0 && min >= 0)
                exception = true;
        } else
            exception = true;

        // mDescription must be non-null here; empty text fails the check.
        if (mDescription.equals(""))
            exception = true;
        // This check is what lets fillList read the location's coordinates.
        if (mEventLocation == null)
            exception = true;
        // The location name must be non-null. It fails when it contains either placeholder text
        // anywhere, for example "Unnamed road".
        if (searchStringExp(mEventLocationName).size() != 0)
            exception = true;

        // A failed check leaves the public fields as they were: null, or the values from an
        // earlier passing call.
        if (exception == false) {
            fillList();
        }

        return exception;
    }

    /**
     * Returns one "found ..." entry for each listed text that appears in the given string, as a
     * case-sensitive substring match. The caller looks only at whether the result is empty.
     */
    private ArrayList<String> searchStringExp(String parrentString) {
        ArrayList<String> listExp = new ArrayList();
        ArrayList<String> result = new ArrayList();
        int foundCode;


        listExp.add("Unnamed");
        listExp.add("No address found");
        for (String item : listExp) {
            foundCode = parrentString.indexOf(item);
            if (foundCode != -1)
                result.add("found " + item);
        }


        return result;
    }


    public class EventObjectException extends Exception {

        public EventObjectException(String message) {
            super(message);
        }

    }


}
