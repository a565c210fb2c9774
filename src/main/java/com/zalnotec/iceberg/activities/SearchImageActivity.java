/*
 * Lets the user type a search phrase, sends it to the server's image-search endpoint and shows the
 * returned images in a grid. onCreate sets up three things: the toolbar back arrow, an empty
 * GoogleImagesAdapter on the grid, and a keyboard Search action on the text field. That action
 * calls search(). search() posts a progress event, builds a GET request with the encoded query and
 * the stored access token, and runs it. Both the success and error callbacks hide the progress; on
 * success the adapter's results are replaced and the grid is redrawn.
 */
package com.zalnotec.iceberg.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.GoogleImagesAdapter;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.net.requestor.beans.GoogleImagesResponse;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergToolbar;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// Image search for an event photo; tapping a result (GoogleImagesAdapter) saves it to App.mCapturedPhoto and returns RESULT_OK.
public class SearchImageActivity extends IcebergFragmentActivity {

    private EditText etSearch;
    /**
     * onCreate starts this adapter empty, and the response listener swaps in each new result set.
     */
    private GoogleImagesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_image);

        IcebergToolbar toolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
        toolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(R.string.search_image_title, Gravity.CENTER_VERTICAL);

        adapter = new GoogleImagesAdapter(this);
        // Seeds an empty result array, the same fallback the response listener uses when the
        // server returns no items.
        adapter.setSearchResults(new GoogleImagesResponse.Items[0]);
        ((GridView) findViewById(R.id.gv_search_image)).setAdapter(adapter);

        etSearch = (EditText) findViewById(R.id.et_search_image);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Search key with non-blank text runs a search. For example, "  " trims
                // to length 0 and returns false, which leaves the event to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && v.getText().toString().trim().length() > 0) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    private void search(String query) {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        // When no token is stored, an empty token is used and the request is still sent.
        String accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");
        String path = "/image-search/?q=";
        try {
            // Encodes the query for the URL, so "red car" becomes "red+car". If encoding throws,
            // path keeps only "/image-search/?q=".
            path += URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The token follows the query as the t parameter, for example
        // "/image-search/?q=red+car&t=" plus the token. The reply is parsed as a
        // GoogleImagesResponse.
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/mobile-api",
                path + "&t=" + accessToken, Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(), GoogleImagesResponse.class);

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                // Posted sticky, so the hide request also reaches a subscriber that registers
                // after it was posted.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                GoogleImagesResponse.Items[] items = ((GoogleImagesResponse) response).items;
                // A null items array becomes empty, so a search with no hits clears the earlier
                // results from the grid.
                adapter.setSearchResults(items != null ? items : new GoogleImagesResponse.Items[0]);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // Hands the raw error text to Utils.exceptionParser. The grid keeps whatever
                // results it showed before.
                Utils.exceptionParser(SearchImageActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }
}
