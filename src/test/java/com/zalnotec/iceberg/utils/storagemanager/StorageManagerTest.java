/*
 * Stores a parsed profile reply with StorageManager and reads the preferences back key by key. The
 * checks show which keys come from field names and which from AppPreferences constants, how nested
 * numbers become floats, and that fields marked @IgnorePreferences are skipped. A second test
 * fills several keys, calls clearAllData, and checks which keys survive.
 */
package com.zalnotec.iceberg.utils.storagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.restclient.JsonResponseParser;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The session kept in the preferences: a bean stored field by field, and what signing out keeps
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void storesAProfileReplyFieldByFieldSkippingIgnoredOnes() throws Exception {
        // The test application must be the app's App class, with its preferences and both Picasso
        // instances already set when the test starts, since StorageManager writes through App.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App && App.getContext() == RuntimeEnvironment.getApplication()
                && App.appPreferences != null && App.mPicasso != null && App.mPicassoWithAuth != null);
        // as ProfileFragment.updateProfile gets it from the server
        UserProfileJsonObject profile = new JsonResponseParser().createObjectFromJson("{\"tag\":\"user\",\"error\":false,"
                + "\"data\":{\"id\":7,\"nickname\":\"Anna\",\"sq\":\"4.25\",\"locationHidden\":true,"
                + "\"averageRatings\":{\"attended\":4,\"likability\":false},"
                + "\"city\":{\"id\":99,\"label\":\"Paris\",\"weather\":{\"weather\":\"Sunny\"}},"
                + "\"relations\":{\"blocked\":true}}}", UserProfileJsonObject.class);

        StorageManager.saveObjectDataInAppPreferences(profile);

        AppPreferences prefs = App.getAppPreferences();
        // Top-level fields of the reply such as tag are stored as well as the fields of data.
        assertEquals("user", prefs.getString("tag", null));
        assertEquals(7, prefs.getInt(AppPreferences.ID, -1));
        assertEquals("Anna", prefs.getString(AppPreferences.NICKNAME, null));
        assertEquals("4.25", prefs.getString(AppPreferences.SQ, null));
        assertTrue(prefs.getBoolean("locationHidden", false));
        // nested beans two levels down, doubles as floats
        assertEquals(4f, prefs.getFloat("mAttended", -1f), 0f);
        // The JSON false given for likability is stored as 0f.
        assertEquals(0f, prefs.getFloat("mLikability", -1f), 0f);
        // @IgnorePreferences city and relations are left out
        assertNull(prefs.getString("label", null));
        assertNull(prefs.getString("weather", null));
        // The default false is returned because blocked sits under the ignored relations.
        assertFalse(prefs.getBoolean("blocked", false));
    }

    @Test
    public void clearAllDataKeepsOnlyTheKeysItNames() {
        // A key without an AppPreferences constant, given as a plain string.
        StorageManager.putInPreference("SERVICE_ACTIVITY_BACKGROUND", 3);
        StorageManager.putInPreference(AppPreferences.RATEUS_RATED, true);
        StorageManager.putInPreference(AppPreferences.RATEUS_BACKGROUND_TIMES, 5);
        StorageManager.putInPreference(AppPreferences.URL_SCHEME, "iceberg://event/12");
        StorageManager.putInPreference(AppPreferences.ACCESS_TOKEN, "token");
        StorageManager.putInPreference(AppPreferences.ID, 7);

        StorageManager.clearAllData();

        // The background counter, the rate-us flags and the URL scheme keep their values after
        // clearAllData.
        assertEquals(3, StorageManager.getFromPreference("SERVICE_ACTIVITY_BACKGROUND", 0));
        assertTrue(StorageManager.getFromPreference(AppPreferences.RATEUS_RATED, false));
        assertEquals(5, StorageManager.getFromPreference(AppPreferences.RATEUS_BACKGROUND_TIMES, 0));
        assertEquals("iceberg://event/12", StorageManager.getFromPreference(AppPreferences.URL_SCHEME, null));
        // The access token and id are removed; the -9999 default coming back shows that the id key
        // is gone.
        assertNull(StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null));
        assertEquals(-9999, StorageManager.getFromPreference(AppPreferences.ID, -9999));
    }
}
