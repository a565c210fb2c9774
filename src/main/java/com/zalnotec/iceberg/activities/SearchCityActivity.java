/*
 * Lists cities from the server with a live text filter, then hands the picked city either back to
 * the caller or into stored preferences. The list starts empty and is replaced when the cities
 * reply arrives, and the current search text is applied again at that point, so typing done during
 * loading still counts. Outside edit mode an extra header row stands for Earth. Clicking it yields
 * a null item, which the click handler turns into the fixed Earth id, label and photo. Every pick
 * ends in pickCity, which finishes the activity with RESULT_OK.
 */
package com.zalnotec.iceberg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.CitiesListAdapter;
import com.zalnotec.iceberg.constants.Consts;
import com.zalnotec.iceberg.constants.Events;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.net.requestor.beans.CitiesJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergToolbar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

// City picker: in feed mode stores the city in prefs (Earth = all cities); in edit mode (EDIT_MODE_KEY) returns it.
public class SearchCityActivity extends IcebergFragmentActivity {

    /**
     * Id and photo stored for the Earth header pick, because that row has no city object behind
     * it.
     */
    private static final String EARTH_ID = "-9999";
    private static final String EARTH_PHOTO = "https://www.meetup-city.example/assets/images/cities/earth.jpg";

    /**
     * Set once from the intent. It decides both whether the Earth header exists and where the pick
     * goes.
     */
    private boolean editMode;
    private ListView lvCities;
    private EditText etSearch;
    /**
     * Replaced by loadCities, which is why the text watcher reads this field on each change
     * instead of holding on to one adapter.
     */
    private CitiesListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_city);
        editMode = getIntent().getBooleanExtra("EDIT_MODE_KEY", false);

        IcebergToolbar toolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
        toolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(R.string.search_city_title, Gravity.CENTER_VERTICAL);

        lvCities = (ListView) findViewById(R.id.lv_search_city);
        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        if (!editMode) {
            View earth = getLayoutInflater().inflate(R.layout.city_list_item, lvCities, false);
            ((TextView) earth.findViewById(R.id.tv_city_label)).setText(Consts.EARTH);
            lvCities.addHeaderView(earth);
        }
        // Starts empty, so until the reply arrives the list shows only the Earth header in feed
        // mode, or nothing in edit mode.
        adapter = new CitiesListAdapter(this, new ArrayList<CitiesJsonObject.Data.Result>());
        lvCities.setAdapter(adapter);
        lvCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition accounts for the header offset. The header row gives null, and
                // city rows map to adapter items; for example, with the header present, position 1
                // is the first city.
                CitiesJsonObject.Data.Result city = (CitiesJsonObject.Data.Result) parent.getItemAtPosition(position);
                if (city == null)
                    pickCity(EARTH_ID, Consts.EARTH, EARTH_PHOTO);
                else
                    pickCity(String.valueOf(city.id), city.label, city.photo);
            }
        });

        etSearch = (EditText) findViewById(R.id.et_search_city);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit; before the reply arrives, this runs on the empty list.
                adapter.filter(s.toString());
            }
        });

        loadCities();
    }

    private void loadCities() {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        String accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/mobile-api",
                "/cities/?t=" + accessToken, Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(), CitiesJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                CitiesJsonObject cities = (CitiesJsonObject) response;
                // A new adapter is set instead of updating the old one. The Earth header survives
                // because it belongs to the list view, not to the adapter.
                adapter = new CitiesListAdapter(SearchCityActivity.this, new ArrayList<>(cities.data.result));
                lvCities.setAdapter(adapter);
                // Applies again any text typed while loading, which until now had filtered only
                // the empty adapter.
                adapter.filter(etSearch.getText().toString());
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // On failure the list keeps its current contents and the activity stays open.
                Utils.exceptionParser(SearchCityActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }

    private void pickCity(String id, String label, String photo) {
        // Edit mode returns only the id and label; the photo is used only in feed mode.
        if (editMode) {
            Intent result = new Intent();
            result.putExtra("USER_CITY_ID_KEY", id);
            result.putExtra("USER_CITY_DESCRIPTION_KEY", label);
            setResult(RESULT_OK, result);
        } else {
            // Feed mode writes the id, name and photo to preferences and returns RESULT_OK with no
            // data intent.
            StorageManager.putInPreference(Extras.EXTRA_CITY_ID, id);
            StorageManager.putInPreference(Extras.EXTRA_CITY_NAME, label);
            StorageManager.putInPreference("search_city_photo", photo);
            // The chosen label, Earth included, is logged as the selected city.
            Analytics.trackEvent(Events.EVENT_FEED, Events.CITY_SELECTED, label);
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onResume() {
        // Logged on every resume, including a return from another screen.
        Analytics.trackPageView(Pages.EVENT_FEED_SELECT_CITY);
        super.onResume();
    }
}
