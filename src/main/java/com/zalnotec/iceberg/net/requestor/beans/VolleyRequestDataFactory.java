/*
 * Fills a VolleyRequestData with the form attributes for each kind of call: sign-up, native and
 * social sign-in, city events, comment creation, profile update, logout, meeting creation and
 * event lookup. Every method first calls cleanAttributes, so a reused request object carries
 * nothing over from its previous call, and then puts its keys in a fixed order. The sign-up and
 * both sign-in methods also derive an accessKey from the email and the current second, and send
 * that same second as timestamp. They add app and device details from android.os.Build and the
 * registration id stored under GCM_REGISTER_ID.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.MD5;

public class VolleyRequestDataFactory {

    //////////////fill data with method////////////////////

    public static void fillSignUpData(VolleyRequestData volleyRequestData, String email, String password, String firstName, String lastName) {
        //gets current timestamp
        long currTime =  VolleyRequestData.getCurrentTimestamp();
        //clear all attributes befor set new ones
        volleyRequestData.cleanAttributes();
        //sets up values
        volleyRequestData.putAttribute("email", email);
        volleyRequestData.putAttribute("firstName",firstName);
        volleyRequestData.putAttribute("lastName",lastName);
        volleyRequestData.putAttribute("password",password);
        volleyRequestData.putAttribute("accessKey",MD5.getMd5(email + currTime +
                "ACCESS_KEY_SALT"));
        volleyRequestData.putAttribute("timestamp",currTime + "");
        // loginType is fixed to iceberg here, as in the native sign-in, while the social sign-in
        // takes it from the caller.
        volleyRequestData.putAttribute("loginType","iceberg");
        volleyRequestData.putAttribute("appName","iceberg");
        volleyRequestData.putAttribute("appVersion","1.0");
        // Falls back to an empty string when no registration id has been stored.
        volleyRequestData.putAttribute("deviceToken", App.appPreferences.getString(AppPreferences.GCM_REGISTER_ID,""));
        // deviceName is the manufacturer string and deviceModel is the model string, both taken
        // from android.os.Build.
        volleyRequestData.putAttribute("deviceName",android.os.Build.MANUFACTURER);
        volleyRequestData.putAttribute("devicePlatform","android");
        volleyRequestData.putAttribute("deviceModel",android.os.Build.MODEL);
        //sets version depends phone version
        volleyRequestData.putAttribute("deviceVersion",  (android.os.Build.VERSION.RELEASE) + "");
    }

    public static void fillNativeSignInData(VolleyRequestData volleyRequestData,String userEmail, String password) {
        // Uses the same seconds formula as VolleyRequestData.getCurrentTimestamp, computed inline.
        long currTime = System.currentTimeMillis() / 1000L;

        volleyRequestData.cleanAttributes();

        volleyRequestData.putAttribute("loginType","iceberg");
        volleyRequestData.putAttribute("email",userEmail);
        volleyRequestData.putAttribute("password",password);
        // Built like the sign-up key: MD5 over userEmail, currTime and the salt, paired with the
        // same currTime in timestamp.
        volleyRequestData.putAttribute("accessKey",MD5.getMd5(userEmail + currTime +
                "ACCESS_KEY_SALT"));
        volleyRequestData.putAttribute("timestamp",currTime + "");
        volleyRequestData.putAttribute("appName","iceberg");
        volleyRequestData.putAttribute("appVersion","1.0");
        volleyRequestData.putAttribute("deviceToken", App.appPreferences.getString(AppPreferences.GCM_REGISTER_ID,""));
        volleyRequestData.putAttribute("deviceName",android.os.Build.MANUFACTURER);
        volleyRequestData.putAttribute("devicePlatform","android");
        volleyRequestData.putAttribute("deviceModel",android.os.Build.MODEL);
        volleyRequestData.putAttribute("deviceVersion",  (android.os.Build.VERSION.RELEASE) + "");
    }

    /**
     * No password is sent here. loginType comes from the caller, and the first name, last name and
     * avatar are sent instead.
     */
    public static void fillSocialSignInData(VolleyRequestData volleyRequestData, String userEmail, String firstName, String lastName, String avatar, String loginType) {
        long currTime = System.currentTimeMillis() / 1000L;

        volleyRequestData.cleanAttributes();

        volleyRequestData.putAttribute("loginType",loginType);
        volleyRequestData.putAttribute("email",userEmail);
        volleyRequestData.putAttribute("firstName",firstName);
        volleyRequestData.putAttribute("lastName",lastName);
        volleyRequestData.putAttribute("avatar",avatar);
        // Same accessKey scheme as the other sign-in paths, keyed on userEmail.
        volleyRequestData.putAttribute("accessKey",MD5.getMd5(userEmail + currTime +
                "ACCESS_KEY_SALT"));
        volleyRequestData.putAttribute("timestamp",currTime + "");
        volleyRequestData.putAttribute("appName","iceberg");
        volleyRequestData.putAttribute("appVersion","1.0");
        volleyRequestData.putAttribute("deviceToken", App.appPreferences.getString(AppPreferences.GCM_REGISTER_ID,""));
        volleyRequestData.putAttribute("deviceName",android.os.Build.MANUFACTURER);
        volleyRequestData.putAttribute("devicePlatform","android");
        volleyRequestData.putAttribute("deviceModel",android.os.Build.MODEL);
        volleyRequestData.putAttribute("deviceVersion",  (android.os.Build.VERSION.RELEASE) + "");
    }

    // paged = page
    public static void fillCityEventsData(VolleyRequestData volleyRequestData, String access_tokken, String cityId, String limit, String paged) {
        //clear all attriburtes
        volleyRequestData.cleanAttributes();
        // t is always put, even when null. city, limit and page are added only when they are not
        // null. For example, cityId null with limit 10 and paged 2 yields the attributes t, limit
        // and page.
        volleyRequestData.putAttribute("t", access_tokken);
        if(cityId != null){
            volleyRequestData.putAttribute("city", cityId);
        }
        if(limit != null){
            volleyRequestData.putAttribute("limit", limit);
        }
        if(paged != null){
            volleyRequestData.putAttribute("page", paged);
        }
    }

    public static void fillCommentCreateData(VolleyRequestData volleyRequestData, String access_token, String message) {
        // Clearing first leaves message as the only attribute.
        volleyRequestData.cleanAttributes();
        volleyRequestData.putAttribute("message", message);
    }

    public static void fillUserUpdateData(VolleyRequestData volleyRequestData, String nickname, String firstName,
                                          String lastName, String nationality, String status, String privacyProfile,
                                          String privacyLocation, String city) {
        //clear all attr
        volleyRequestData.cleanAttributes();
        //putting in new attr
        volleyRequestData.putAttribute("nickname", nickname);
        volleyRequestData.putAttribute("firstName", firstName);
        volleyRequestData.putAttribute("lastName", lastName);
        volleyRequestData.putAttribute("nationality", nationality);
        // The status argument is sent under the key held in AppPreferences.ABOUT, not under a key
        // named status.
        volleyRequestData.putAttribute(AppPreferences.ABOUT, status);
        volleyRequestData.putAttribute("privacyProfile", privacyProfile);
        volleyRequestData.putAttribute("privacyLocation", privacyLocation);
        // Every value is put as given, with no null filtering, unlike in fillCityEventsData.
        volleyRequestData.putAttribute("city", city);
    }

    public static void fillUserLogoutData(VolleyRequestData volleyRequestData, String acceces_tokken) {
        //clear all attr
        volleyRequestData.cleanAttributes();
        // The token goes under t, the same key that the city events and event lookup calls use.
        volleyRequestData.putAttribute("t", acceces_tokken);
    }

    public static void fillCreateMeetingData(VolleyRequestData volleyRequestData, String description, String date, String time,
                                             String location, String lat, String lng, String privacy, String approval, String city){
        //clear all attr
        volleyRequestData.cleanAttributes();
        // Nine attributes are put in this order; lat and lng arrive as strings and are passed on
        // unparsed.
        volleyRequestData.putAttribute("description",description);
        volleyRequestData.putAttribute("date",date);
        volleyRequestData.putAttribute("time",time);
        volleyRequestData.putAttribute("location",location);
        volleyRequestData.putAttribute("lat",lat);
        volleyRequestData.putAttribute("lng",lng);
        volleyRequestData.putAttribute("privacy",privacy);
        volleyRequestData.putAttribute("approval",approval);
        volleyRequestData.putAttribute("city",city);
    }

    public static void fillGetEventByIdJsonObjectData(VolleyRequestData volleyRequestData, String acceces_token){
        volleyRequestData.cleanAttributes();
        // Leaves t as the only attribute.
        volleyRequestData.putAttribute("t",acceces_token);
    }
}
