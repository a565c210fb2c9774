/*
 * Lists past chat lines with one opponent. The user can either pick one, which returns its id to
 * the caller, or check several and delete them on the server. The list data is history, a list
 * shared with ChatlineHistoryAdapter: openChatLine clears and refills it in place, then tells the
 * adapter to redraw. Edit mode, toggled by switchMode, swaps the normal action bar for a custom
 * one showing a selection count and a delete button. Selections are tracked in three places that
 * switchMode resets together.
 */
package com.zalnotec.iceberg.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.ChatlineHistoryAdapter;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.net.requestor.beans.OverallChatlineJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.TypeFaceSpan;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ChatLineHistoryActivity extends IcebergFragmentActivity {
    private ActionBar actionBar;
    private View customActionBar;
    private View vSelect;
    private TextView actionBarTitle;
    private ChatlineHistoryAdapter adapter;
    private List<OverallChatlineJsonObject.Data.Chatline> history;
    /**
     * Holds the server ids of the checked chat lines; adapter.selectedItems holds their list
     * positions and overallSelectedItems holds their count. All three are changed together.
     */
    private List<Integer> selectedItems = new ArrayList<Integer>();
    private boolean isInEditMode = false;
    /**
     * Set after a successful delete; onStop turns it into the activity result.
     */
    private boolean hasChanged = false;
    private int overallSelectedItems;
    private int opponentId;
    
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatline_history);
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        final SpannableString spannableTitle = new SpannableString(getString(R.string.chatline_history_title));
        spannableTitle.setSpan(new TypeFaceSpan(this, "ProximaNova-Regular.otf"), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannableTitle);
        actionBar.setIcon(R.drawable.ic_profile);
        customActionBar = findViewById(R.id.actionbar_history);
        actionBarTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.iv_accept).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchMode();
            }
        });
        
        findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteChatLines();
            }
        });
        
        vSelect = findViewById(R.id.ll_history_select);
        vSelect.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                switchMode();
            }
        });
        history = new ArrayList<OverallChatlineJsonObject.Data.Chatline>();
        adapter = new ChatlineHistoryAdapter(this, history);
        ListView lvHistory = (ListView) findViewById(R.id.lv_chatline_history);
        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode, a tap toggles the row's check box and updates all three selection
                // records. Otherwise the tapped chat line's id is returned in a RESULT_OK intent
                // and the screen closes.
                OverallChatlineJsonObject.Data.Chatline chat = adapter.getItem(position);
                if(isInEditMode) {
                    CheckBox check = (CheckBox) view.findViewById(R.id.cb_chatline_history);
                    check.setChecked(!check.isChecked());
                    if(check.isChecked()) {
                        overallSelectedItems++;
                        selectedItems.add(chat.id);
                        if(adapter != null && adapter.selectedItems != null) {
                            adapter.selectedItems.add(position);
                        }
                    } else {
                        overallSelectedItems--;
                        // The casts to Integer choose List.remove(Object), which removes the
                        // matching value; without them, remove(int) would treat the id or position
                        // as an index.
                        selectedItems.remove((Integer)chat.id);
                        if(adapter != null && adapter.selectedItems != null) {
                            adapter.selectedItems.remove((Integer)position);
                        }
                    }
                    updateSelectedQuantity();
                }else {
                    Intent chatIntent = new Intent();
                    chatIntent.putExtra(Extras.EXTRA_CHATLINE_ID, chat.id);
                    setResult(RESULT_OK, chatIntent);
                    finish();
                }
            }
        });
        lvHistory.setAdapter(adapter);
        // The launching intent must carry extras, because the result of getExtras is used without
        // a check.
        opponentId = getIntent().getExtras().getInt(Extras.EXTRA_CHATLINE_OPONENT_ID);
        openChatLine(opponentId);
    }
    
    @Override
    protected void onStop() {
        if(hasChanged) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onStop();
    }
    
    private void switchMode() {
        // Entering edit mode hides the system action bar and the select row and shows the custom
        // bar. Leaving it resets the count, both id and position lists and the title, so the next
        // edit starts with nothing checked.
        isInEditMode = !isInEditMode;
        if(isInEditMode) {
            actionBar.hide();
            vSelect.setVisibility(View.GONE);
            customActionBar.setVisibility(View.VISIBLE);
        } else {
            actionBar.show();
            vSelect.setVisibility(View.VISIBLE);
            customActionBar.setVisibility(View.GONE);
            overallSelectedItems = 0;
            selectedItems.clear();
            if(adapter != null && adapter.selectedItems != null) {
                adapter.selectedItems.clear();
            }
            updateSelectedQuantity();
        }
        adapter.setEditMode(isInEditMode);
    }
    
    private void updateSelectedQuantity() {
        // Formats the current count into the selected-title string resource.
        actionBarTitle.setText(String.format(getResources().getString(R.string.chatline_history_title_selected), overallSelectedItems));
    }
    
    private void openChatLine(int oponentId){
        // The progress indicator is shown with a plain post, while both callbacks hide it with
        // postSticky.
        EventBus.getDefault().post(new ShowProgressEvent(true));
        String userPath = StorageManager.getFromPreference(AppPreferences.ID, 0) + "/";
        String opponentPath = oponentId + "/";
        String accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");
        // The path is the stored user id, then the opponent id, each followed by a slash, then the
        // token as the t query parameter. For example, user 7 and opponent 12 give
        // /chatlines/7/12/?t= followed by the token. A missing stored id falls back to 0.
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.booking-service.example/api", "/chatlines/" + userPath + opponentPath + "?t=" + accessToken,
                Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(), OverallChatlineJsonObject.class);
        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {

            public <T extends ResponseObject> void onResponseListener(T response) {
                List<OverallChatlineJsonObject.Data.Chatline> chatlines = ((OverallChatlineJsonObject) response).data.chatLines;
                // history is the adapter's own list, so it is cleared and refilled rather than
                // replaced.
                history.clear();
                if (!chatlines.isEmpty()) {
                    // the first chat line is left out while it is still active
                    if(chatlines.get(0).endedBy == 0 && chatlines.get(0).expired == 0) {
                        chatlines.remove(0);
                    }
                    history.addAll(chatlines);
                }
                adapter.notifyDataSetChanged();
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
            };

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // On failure the list keeps its previous rows, and the error text is passed to
                // Utils.exceptionParser.
                Utils.exceptionParser(ChatLineHistoryActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }
    
    private void deleteChatLines() {
        // Nothing is sent when nothing is checked. Selections can exist only in edit mode, because
        // leaving it clears them.
        if(!selectedItems.isEmpty()) {
            EventBus.getDefault().post(new ShowProgressEvent(true));
            // Dropping the leading slash leaves "delete/", so the request path is
            // /chatlines/delete/ followed by the token parameter.
            String deletePath = "/delete/".substring(1);
            String accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");
            VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.booking-service.example/api", "/chatlines/" + deletePath + "?t=" + accessToken, Request.Method.POST,
                    VolleyRequestData.getDefaultVolleyHeaders(), null);
            // putAttribute is called once for each checked id, always under the same chatLines[]
            // key.
            for (Integer integer : selectedItems) {
                volleyRequestData.putAttribute("chatLines[]", String.valueOf(integer));
            }
            UniversalRestClient restClient = new UniversalRestClient(this);
            restClient.setVolleyRequestData(volleyRequestData);
            restClient.setVolleyResponseListener(new VolleyResponseListener() {
    
                @Override
                public <T extends ResponseObject> void onResponseListener(T response) {
                    // A non-empty selection means the screen was in edit mode, so this toggle
                    // leaves edit mode and clears every selection before the list is reloaded from
                    // the server.
                    switchMode();
                    EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                    openChatLine(opponentId);
                    hasChanged = true;
                    // set now: a result set in onStop comes after a back press has finished the screen
                    setResult(RESULT_OK);
                };
    
                @Override
                public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                    EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                    Utils.exceptionParser(ChatLineHistoryActivity.this, exceptionInfo);
                }
            });
            restClient.exec();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackPageView(Pages.CHATLINE_HISTORY);
    }
}
