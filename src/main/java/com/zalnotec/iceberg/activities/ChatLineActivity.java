/*
 * Shows one chat line between the signed-in user and one opponent: it loads the chat line from the
 * REST API, renders its messages through ChatAdapter, sends new messages and ends the chat line on
 * request. onCreate reads the opponent and chat line ids from saved state or intent extras, then
 * openChatLine(int) fetches the user's chat lines with that opponent and picks the one to show. A
 * closed chat line gets its messages once and a closed UI; an open one gets an open UI and a
 * CheckMessagesTask that polls getMessages every 4 seconds from the newest message id it has seen.
 * The fields isClosed, currentChatLineId and the static checkTask are shared by these paths, and
 * progress is signalled by posting ShowProgressEvent on EventBus.
 */
package com.zalnotec.iceberg.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.ChatAdapter;
import com.zalnotec.iceberg.constants.Events;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.ShowUserInfoDialogEvent;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.CircleTransform;
import com.zalnotec.iceberg.fragments.view.ProximalNovaEditText;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.UserQuickInfoDialog;
import com.zalnotec.iceberg.net.requestor.beans.ConcreteChatlineJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.OverallChatlineJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.PeriodicChatlineJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.TypeFaceSpan;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Polling follows the lifecycle: onPause always stops it, and onResume restarts it only after
 * restartCheck has run once, so a fresh activity waits for openChatLine to choose a chat line
 * first.
 */
public class ChatLineActivity extends IcebergFragmentActivity {

    /**
     * At most one polling task is referenced here. It is static, so all instances of this activity
     * share it. startCheck, restartCheck and stopCheck are the only methods that assign it.
     */
    private static  CheckMessagesTask checkTask;

    private TextView tvRemainingTime;
    private TextView btnEndChatLine;
    private TextView tvChatlineTime;
    private ImageView ivAvatarOpponent;
    private ProximalNovaEditText etInput;
    private ChatAdapter mChatAdapter;
    private View vEdit;
    private View mBadge;
    private String opponentAvatar;
    private String opponentName;
    private int opponentId;
    /**
     * A value of 0 means no chat line has been chosen yet. openChatLine's response replaces it
     * with the first returned chat line's id when it is 0 or not in the list.
     */
    private int currentChatLineId;
    /**
     * True when the shown chat line was ended by someone or has expired. onResume reads it to
     * decide whether to restart polling, setUpTime reads it to hide the countdown, and
     * playAnimation reads it to pick grey or blue images.
     */
    private boolean isClosed;

    private ScrollView baseScroll;

    /**
     * Menu id for the History action, matched in onMenuItemSelected.
     */
    private final int MENU_ITEM_HISTORY = 27;
    /**
     * Request code for the history screen, matched in onActivityResult.
     */
    private final int REQUEST_CHATLINE_HISTORY = 91;
    /**
     * Taken from the extras and passed on to the adapter, the badge view and the user info dialog.
     */
    private boolean mShowBadge;
    /**
     * Set only by restartCheck, so onResume cannot start polling before the first successful
     * openChatLine.
     */
    private boolean shouldResume = false;

    /**
     * Receives the event that getUserInfo posts after loading a profile and shows the quick info
     * dialog on the main thread.
     */
    public void onEventMainThread(ShowUserInfoDialogEvent event) {
        UserQuickInfoDialog userQuickInfoDialog = new UserQuickInfoDialog(event.getUserProfileJsonObject(), this);
        userQuickInfoDialog.setShowBadge(event.isShowBadge(), event.getCity());
        userQuickInfoDialog.show(getSupportFragmentManager(), "");
    }

    public int getCurrentChatLineId() {
        return currentChatLineId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The History item is always shown as an action-bar icon and is handled by
        // MENU_ITEM_HISTORY in onMenuItemSelected.
        MenuItem menuItem = menu.add(Menu.NONE, MENU_ITEM_HISTORY, Menu.NONE,
                "History")
                .setIcon(R.drawable.ic_history);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {

            // Opens the history for this opponent. Its result can switch the shown chat line
            // through onActivityResult.
            case MENU_ITEM_HISTORY:

                Intent historyIntent = new Intent(ChatLineActivity.this,
                        ChatLineHistoryActivity.class);
                historyIntent.putExtra(Extras.EXTRA_CHATLINE_OPONENT_ID, opponentId);
                startActivityForResult(historyIntent, REQUEST_CHATLINE_HISTORY);
                break;

            // The Up arrow goes through onBackPressed, so it also returns RESULT_OK.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatline);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString s = new SpannableString(getString(R.string.chatline_title));
        s.setSpan(new TypeFaceSpan(this, "ProximaNova-Regular.otf"),
                0,
                s.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
        actionBar.setIcon(R.drawable.ic_profile);
        Bundle bundle;
        // The saved bundle is used only if it holds the avatar key that onSaveInstanceState
        // writes; otherwise the launch extras are read.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString(Extras.EXTRA_CHATLINE_OPONENT_AVATAR) != null) {
                bundle = savedInstanceState;
            } else {
                bundle = getIntent().getExtras();
            }
        } else {
            bundle = getIntent().getExtras();
        }
        // Absent int keys read as 0, so a launch without a chat line id leaves currentChatLineId
        // at 0 and openChatLine shows the first chat line.
        opponentId = bundle.getInt(Extras.EXTRA_CHATLINE_OPONENT_ID);
        opponentAvatar = bundle.getString(Extras.EXTRA_CHATLINE_OPONENT_AVATAR);
        opponentName = bundle.getString(Extras.EXTRA_CHATLINE_OPONENT_NAME);
        currentChatLineId = bundle.getInt(Extras.EXTRA_CHATLINE_ID);
        mShowBadge = bundle.getBoolean(Extras.EXTRA_CHATLINE_SHOW_BADGE, false);

        // The response handler of this request uses mChatAdapter, tvRemainingTime, btnEndChatLine
        // and vEdit, which are assigned further down in this method.
        openChatLine(opponentId);
        baseScroll = (ScrollView) findViewById(R.id.sv_chatline);
        ImageView ivAvatar = (ImageView) findViewById(R.id.iv_chatline_avatar_you);
        ivAvatarOpponent = (ImageView) findViewById(R.id.iv_chatline_avatar_oponent);
        // Both avatars load with a placeholder, are cropped to fill the view and are drawn as
        // circles by CircleTransform. The user's own avatar URI comes from stored preferences.
        Picasso.with(this)
                .load(Uri.parse(StorageManager.getFromPreference(AppPreferences.AVATAR, "")))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_avatar_on_fail_load)
                .transform(new CircleTransform())
                .into(ivAvatar);

        Picasso.with(this)
                .load(Uri.parse(opponentAvatar))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_avatar_on_fail_load)
                .transform(new CircleTransform())
                .into(ivAvatarOpponent);
        // Tapping the opponent's avatar starts getUserInfo, whose reply opens the quick info
        // dialog through EventBus.
        ivAvatarOpponent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getUserInfo(opponentId);
            }
        });

        TextView tvNameOpponent = (TextView) findViewById(R.id.tv_chatline_name_opponent);
        tvNameOpponent.setText(opponentName);

        btnEndChatLine = (TextView) findViewById(R.id.btn_chatline_end);
        // Ending a chat line needs confirmation. Only the positive button calls endChatLine; the
        // negative one just closes the dialog.
        btnEndChatLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                IcebergDialog dialog = new IcebergDialog();
                dialog.setVerticalButtonsOrientation(false);
                dialog.setTitle(R.string.dialog_notice_title);
                dialog.setMessage(R.string.dialog_end_chat_line_message);
                dialog.setPositiveButton(R.string.dialog_button_yes, new IcebergDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick() {
                        endChatLine();
                    }
                });
                dialog.setNegativeButton(R.string.dialog_button_nevermind);
                dialog.show(getSupportFragmentManager());
            }
        });
        vEdit = findViewById(R.id.ll_chatline_edit);

        etInput = (ProximalNovaEditText) findViewById(R.id.et_chatline_mess);
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends on the keyboard's Done action or on a hardware Enter key-down. The event
                // is consumed even when the text is empty and nothing is sent.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // -1 marks an empty adapter, and sendMessage then leaves out the "from"
                    // attribute. Otherwise the id of the newest displayed message is sent.
                    final int lastId = (mChatAdapter.getLastItem() == null) ? -1 : mChatAdapter.getLastItem().id;
                    if (!etInput.getText().toString().equals("")) {
                        sendMessage(etInput.getText().toString(), lastId);
                    }
                    return true;
                }
                return false;
            }
        });

        // The adapter starts empty. Messages are added later by scrollDown and sendMessage, and
        // their views are placed in the layout given to setTarget.
        mChatAdapter = new ChatAdapter(this, new ArrayList<ConcreteChatlineJsonObject.Data.Message>(), opponentAvatar, mShowBadge);
        mChatAdapter.setTarget((LinearLayout) findViewById(R.id.ll_chatline_chats));

        // Tapping the screen background dismisses the keyboard.
        findViewById(R.id.ll_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
            }
        });

        tvRemainingTime = (TextView) findViewById(R.id.tv_chatline_remaining);

        mBadge = findViewById(R.id.iv_badge);
        mBadge.setVisibility(mShowBadge ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The avatar key doubles as the marker that tells
        // onCreate to prefer this bundle over the intent.
        outState.putInt(Extras.EXTRA_CHATLINE_ID, currentChatLineId);
        outState.putInt(Extras.EXTRA_CHATLINE_OPONENT_ID, opponentId);
        outState.putString(Extras.EXTRA_CHATLINE_OPONENT_AVATAR, opponentAvatar);
        outState.putString(Extras.EXTRA_CHATLINE_OPONENT_NAME, opponentName);
        outState.putBoolean(Extras.EXTRA_CHATLINE_SHOW_BADGE, mShowBadge);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is not in the foreground.
        stopCheck();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling resumes from the newest shown message, or from the start (-1) when the adapter
        // is empty but a chat line is known. startCheck does nothing if a live task still exists.
        if (shouldResume) {
            if (!isClosed) {
                if (mChatAdapter != null && mChatAdapter.getCount() > 0) {
                    startCheck(mChatAdapter.getLastItem().id);
                } else if (mChatAdapter != null && currentChatLineId != 0) {
                    startCheck(-1);
                }
            }
        }
        Analytics.trackPageView(Pages.CHATLINE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the history screen returns OK, the returned chat line id is adopted if present,
        // otherwise the current one is kept, and the chat line list is reloaded. Any other result
        // leaves the screen as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHATLINE_HISTORY:
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this);
                    }
                    Bundle bundle = data == null ? null : data.getExtras();
                    if (bundle != null) {
                        currentChatLineId = bundle.getInt(Extras.EXTRA_CHATLINE_ID, currentChatLineId);
                    }
                    openChatLine(opponentId);
                    break;
            }
        }

    }

    /**
     * GETs /chatlines/{ownId}/{opponentId}/ with the access token as the "t" query parameter. The
     * own id comes from preferences and defaults to 0.
     */
    private void openChatLine(int oponentId) {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        String userIdPart = String.valueOf(StorageManager.getFromPreference(AppPreferences.ID, 0)) + "/";
        String oponentIdPart = String.valueOf(oponentId) + "/";
        String requestUrl =
                new StringBuilder()
                        .append("/chatlines/")
                        .append(userIdPart)
                        .append(oponentIdPart)
                        .append("?t=")
                        .append(StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, ""))
                        .toString();

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/api", requestUrl,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                OverallChatlineJsonObject.class);
        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                // The adapter is cleared first, so a reload after returning from history does not
                // duplicate messages.
                mChatAdapter.clear();
                OverallChatlineJsonObject chatLines = (OverallChatlineJsonObject) response;
                if (chatLines.data.chatLines.isEmpty()) {
                    // no chat line with this person is left (e.g. all deleted in the history): nothing to show
                    EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                    onBackPressed();
                    return;
                }
                final OverallChatlineJsonObject.Data.Chatline currentChatLine;
                if (currentChatLineId != 0) {
                    OverallChatlineJsonObject.Data.Chatline tempChatLine = null;
                    for (int i = 0; i < chatLines.data.chatLines.size(); i++) {
                        if (chatLines.data.chatLines.get(i).id == currentChatLineId) {
                            tempChatLine = chatLines.data.chatLines.get(i);
                            break;
                        }
                    }
                    if (tempChatLine != null) {
                        currentChatLine = tempChatLine;
                    } else {
                        currentChatLine = chatLines.data.chatLines.get(0);
                        currentChatLineId = currentChatLine.id;
                    }
                } else {
                    currentChatLine = chatLines.data.chatLines.get(0);
                    currentChatLineId = currentChatLine.id;
                }
                // endedBy holds a user id (closeExpired compares it with the own id), and expired
                // is a flag; a nonzero value in either marks the chat line as closed.
                isClosed = (currentChatLine.endedBy != 0 || currentChatLine.expired != 0);
                // Must come after isClosed is set, because setUpTime hides the countdown for
                // closed chat lines.
                setUpTime(currentChatLine.expiresOn, currentChatLine.createdOn);
                if (isClosed) {
                    // A closed chat line gets its whole message list once (-1 means no "from") and
                    // no polling. The closed UI is applied whether this fetch succeeds or fails.
                    getMessages(-1, new VolleyResponseListener() {
                        @Override
                        public <T extends ResponseObject> void onResponseListener(T response) {
                            ConcreteChatlineJsonObject.Data resp = ((ConcreteChatlineJsonObject) response).data;
                            mChatAdapter.resetLastAnimatedView();
                            scrollDown(resp.messages);
                            EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                            closeExpired(currentChatLine);

                        }

                        @Override
                        public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                            closeExpired(currentChatLine);
                            EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                        }
                    }, true);
                } else {
                    // An open chat line gets the open UI, then polling from the start with
                    // progress shown for the first request only.
                    openChatLine();
                    startCheck(-1, true);
                }
                // This sticky hide is posted in both branches. The closed branch posts it again
                // when its message fetch finishes.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // Failure of the list request shows the parsed error and leaves the screen without
                // a chat line chosen.
                Utils.exceptionParser(ChatLineActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }

    /**
     * POSTs /chatlines/{id}/messages/ and forwards the reply to the given listener, showing and
     * hiding progress around the call when showProgress is set. Both the polling task and the
     * closed-chat-line path use it.
     */
    private void getMessages(int lastMessageId, final VolleyResponseListener listener, final boolean showProgress) {
        if (showProgress)
            EventBus.getDefault().post(new ShowProgressEvent(true));
        // Reads the field once, so the URL uses the chat line current at call time.
        int currentChatLineId = this.currentChatLineId;
        String requestUrl =
                new StringBuilder()
                        .append("/chatlines/")
                        .append(currentChatLineId)
                        .append("/")
                        .append("messages/")
                        .append("?t=")
                        .append(StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, ""))
                        .toString();
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/api", requestUrl,
                Request.Method.POST,
                VolleyRequestData.getDefaultVolleyHeaders(),
                ConcreteChatlineJsonObject.class);
        // -1 asks for the full list; any other value is sent as "from", the id of the newest
        // message the caller already has.
        if (lastMessageId != -1) {
            volleyRequestData.putAttribute("from", String.valueOf(lastMessageId));
        }
        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                if (showProgress) {
                    EventBus.getDefault().post(new ShowProgressEvent(false));
                }
                if (listener != null) {
                    listener.onResponseListener(response);
                }
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                if (showProgress) {
                    EventBus.getDefault().post(new ShowProgressEvent(false));
                }
                if (listener != null) {
                    // Only exceptionInfo reaches the caller; tag and message are replaced with
                    // empty strings.
                    listener.onResponseErrorListener(exceptionInfo, "", "");
                }
            }
        });
        restClient.exec();
    }

    /**
     * Polling is stopped before the send and restarted from the newest message after the reply, so
     * a poll and the send reply are not both adding messages during the request.
     */
    private void sendMessage(String message, int lastMessageId) {
        Log.d("", "Sending message");
        EventBus.getDefault().post(new ShowProgressEvent(true));
        stopCheck();
        int currentChatLineId = this.currentChatLineId;
        String requestUrl =
                new StringBuilder()
                        .append("/chatlines/")
                        .append(currentChatLineId)
                        .append("/")
                        .append("message/")
                        .append("?t=")
                        .append(StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, ""))
                        .toString();
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/api", requestUrl,
                Request.Method.POST,
                VolleyRequestData.getDefaultVolleyHeaders(),
                PeriodicChatlineJsonObject.class);
        if (lastMessageId != -1) {
            volleyRequestData.putAttribute("from", String.valueOf(lastMessageId));
        }
        // The text is sent as the "message" attribute. The reply is parsed as
        // PeriodicChatlineJsonObject, and its data is added to the adapter.
        volleyRequestData.putAttribute("message", message);
        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {

                mChatAdapter.addMessages(((PeriodicChatlineJsonObject) response).data);
                // The 100 ms delays let the new message views be laid out before scrolling to the
                // bottom and before the newest id is read for the restart.
                baseScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        baseScroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 100);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mChatAdapter != null && mChatAdapter.getCount() > 0) {
                            restartCheck(mChatAdapter.getLastItem().id);
                        } else if (mChatAdapter != null && ChatLineActivity.this.currentChatLineId != 0) {
                            restartCheck(-1);
                        }
                    }
                }, 100);
                // The input is cleared only on success, so text from a failed send stays in the
                // field.
                etInput.setText("");
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                if (mChatAdapter != null && mChatAdapter.getCount() > 0) {
                    restartCheck(mChatAdapter.getLastItem().id);
                } else if (mChatAdapter != null && ChatLineActivity.this.currentChatLineId != 0) {
                    restartCheck(-1);
                }
                Utils.exceptionParser(ChatLineActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }


    /**
     * POSTs /chatlines/{id}/end/ with no response class. On success the chat line is closed in the
     * UI, attributed to the stored nickname (default "You"), and the analytics event is tracked.
     */
    private void endChatLine() {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        int currentChatLineId = this.currentChatLineId;
        String requestUrl =
                new StringBuilder()
                        .append("/chatlines/")
                        .append(currentChatLineId)
                        .append("/")
                        .append("end/")
                        .append("?t=")
                        .append(StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, ""))
                        .toString();
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/api", requestUrl,
                Request.Method.POST,
                VolleyRequestData.getDefaultVolleyHeaders(),
                null);
        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                closeChatLine(StorageManager.getFromPreference(AppPreferences.NICKNAME, "You"));
                Analytics.trackEvent(Events.CHATLINE, Events.CHATLINE_CLOSED, null);
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(ChatLineActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }


    /**
     * GETs /profiles/{id}/ from the mobile API base. The result is posted as a
     * ShowUserInfoDialogEvent that carries the badge flag and the profile's city label, and
     * onEventMainThread turns it into the dialog.
     */
    private void getUserInfo(int id) {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        final String functionName = "/profiles/" + id + "/";
        String url = functionName + "?t=" + StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/mobile-api", url,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                UserProfileJsonObject.class);
        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                UserProfileJsonObject userProfileJsonObject = (UserProfileJsonObject) response;
                ShowUserInfoDialogEvent event = new ShowUserInfoDialogEvent(userProfileJsonObject);
                event.setShowBadge(mShowBadge, userProfileJsonObject.data.city.label);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(ChatLineActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }

    /**
     * Parses server timestamps as UTC "yyyy-MM-dd HH:mm:ss". If either timestamp fails to parse,
     * the method returns before any text is set.
     */
    private void setUpTime(String expiresOn, String createdOn) {
        tvChatlineTime = (TextView) findViewById(R.id.tv_chatline_date);
        Date created;
        Date expired;
        SimpleDateFormat filter =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        filter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            created = filter.parse(createdOn);
            expired = filter.parse(expiresOn);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        // Closed chat lines hide the countdown; open ones show the text from getRemainingTime.
        if(isClosed) {
            tvRemainingTime.setVisibility(View.INVISIBLE);
        } else {
            tvRemainingTime.setText(getRemainingTime(expired));
        }
        // These formatters use the device's default time zone and locale, so the creation time
        // shows as local time, for example in the form "MMM dd, EEE @ hh:mm a".
        String createdOnDay =
                new SimpleDateFormat("MMM dd, EEE").format(created);
        String createdOnTime =
                new SimpleDateFormat("hh:mm a").format(created);
        tvChatlineTime.setText(createdOnDay + " @ " + createdOnTime);
    }

    /**
     * Splits the time left into whole days and leftover whole hours; minutes are dropped. Example:
     * 90,000,000 ms is 1 day and 1 hour, giving "1 day & 1 hour remaining". With 30 minutes left,
     * both parts are 0 and only " remaining" is returned.
     */
    private String getRemainingTime(Date expires) {
        StringBuilder remaining = new StringBuilder();
        final long remainingMilis = expires.getTime() - System.currentTimeMillis();
        long expiresDays = remainingMilis / (24 * 60 * 60 * 1000);
        long expiresHours = (remainingMilis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        if (expiresDays != 0) {
            remaining.append(expiresDays);
            remaining.append(expiresDays > 1 ? " days" : " day");
        }
        if (expiresHours != 0) {
            if (expiresDays != 0) {
                remaining.append(" & ");
            }
            remaining.append(expiresHours + " ");
            remaining.append(expiresHours > 1 ? "hours" : "hour");
        }
        remaining.append(" remaining");
        return remaining.toString();
    }

    /**
     * Uses the input field's window token, which is valid whichever view has focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
    }

    /**
     * Holds the last connector animation, so playAnimation can skip while one is still started or
     * running instead of stacking animations.
     */
    private volatile AnimatorSet animatorSet;

    public void playAnimation() {
        if (animatorSet == null || (!animatorSet.isRunning() && !animatorSet.isStarted())) {
            findViewById(R.id.ll_adnimation).setVisibility(View.VISIBLE);
            final ImageView ivRightLine = (ImageView) findViewById(R.id.iv_chatline_line_right);
            final ImageView ivLeftLine = (ImageView) findViewById(R.id.iv_chatline_line_left);
            ImageView ivIcon = (ImageView) findViewById(R.id.iv_chatline_icon);
            // Grey dotted lines with the ended icon for closed chat lines; blue lines with the
            // phone icon for open ones.
            if (isClosed) {
                ivRightLine.setImageResource(R.drawable.img_dotted_grey);
                ivLeftLine.setImageResource(R.drawable.img_dotted_grey);
                ivIcon.setImageResource(R.drawable.ic_x_ended);
            } else {
                ivRightLine.setImageResource(R.drawable.img_dotted_blue);
                ivLeftLine.setImageResource(R.drawable.img_dotted_blue);
                ivIcon.setImageResource(R.drawable.ic_phone);
            }
            // Each line starts one width outside its layout position and slides back to it.
            // Example: a left line at x=100 with width 80 animates from 20 to 100, and a right
            // line at 300 animates from 380 to 300.
            float xLeftStart = ivLeftLine.getX() - ivLeftLine.getWidth();
            float xLeftEnd = ivLeftLine.getX();
            float[] xLeft = new float[]{xLeftStart, xLeftEnd};
            float xRightStart = ivRightLine.getX() + ivRightLine.getWidth();
            float xRightEnd = ivRightLine.getX();
            float[] xRight = new float[]{xRightStart, xRightEnd};

            ValueAnimator xLeftAnim = ObjectAnimator.ofFloat(ivLeftLine, "x", xLeft);
            ValueAnimator xRightAnim = ObjectAnimator.ofFloat(ivRightLine, "x", xRight);

            xLeftAnim.setInterpolator(new OvershootInterpolator());
            xRightAnim.setInterpolator(new OvershootInterpolator());

            ValueAnimator alphaAnim = ObjectAnimator.ofFloat(ivIcon, "alpha", 0F, 1F);
            // The icon fade and both slides run together for 1500 ms; the slides use an overshoot
            // curve.
            animatorSet = new AnimatorSet();
            animatorSet.setDuration(1500);
            animatorSet.play(alphaAnim).with(xLeftAnim).with(xRightAnim);
            animatorSet.start();
        }
    }

    /**
     * Works out whose name goes with the closed state: the stored nickname when endedBy is the own
     * id, the opponent's name when someone else ended it, and null when the chat line merely
     * expired.
     */
    private void closeExpired(OverallChatlineJsonObject.Data.Chatline currentChat) {
        String reason = null;
        if (currentChat.endedBy != 0) {
            if (currentChat.endedBy == StorageManager.getFromPreference(AppPreferences.ID, -1)) {
                reason = StorageManager.getFromPreference(AppPreferences.NICKNAME, "You");
            } else {
                reason = opponentName;
            }
        }
        closeChatLine(reason);
    }

    /**
     * Applies the closed state. It stops polling, hands the ender's name to the adapter, hides the
     * countdown and input, and disables the end button while relabelling it as ended.
     */
    private void closeChatLine(String user) {
        stopCheck();
        mChatAdapter.close(user);
        tvRemainingTime.setVisibility(View.INVISIBLE);
        boolean shouldAnimate = false;
        // The fade-in runs only if the button was enabled or hidden. A button already showing the
        // ended state is not animated again.
        if (btnEndChatLine.isEnabled() || btnEndChatLine.getVisibility() == View.INVISIBLE) {
            btnEndChatLine.setVisibility(View.INVISIBLE);
            shouldAnimate = true;
        }

        btnEndChatLine.setEnabled(false);
        btnEndChatLine.setTextColor(getResources().getColor(R.color.chatline_endchatline_button_disabled));
        btnEndChatLine.setText(R.string.chatline_endchatline_ended);
        if (shouldAnimate) {
            Animation animation = new AlphaAnimation(0F, 1F);
            animation.setDuration(400);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    btnEndChatLine.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {/*NO-OP*/}

                @Override
                public void onAnimationRepeat(Animation animation) {/*NO-OP*/}
            });
            btnEndChatLine.startAnimation(animation);
        }
        vEdit.setVisibility(View.GONE);
        hideSoftKeyboard();
        // isClosed is set before playAnimation, so the animation uses the ended images.
        isClosed = true;
        playAnimation();
    }

    /**
     * Mirror of closeChatLine for an open chat line. The end button fades in only if it was
     * disabled or hidden before, and the input row is shown.
     */
    private void openChatLine() {
        tvRemainingTime.setVisibility(View.VISIBLE);
        boolean shouldAnimate = false;
        if (!btnEndChatLine.isEnabled() || btnEndChatLine.getVisibility() == View.INVISIBLE) {
            btnEndChatLine.setVisibility(View.INVISIBLE);
            shouldAnimate = true;
        }
        btnEndChatLine.setEnabled(true);
        btnEndChatLine.setTextColor(getResources().getColor(R.color.chatline_endchatline_button));
        btnEndChatLine.setText(R.string.chatline_endchatine);
        if (shouldAnimate) {
            Animation animation = new AlphaAnimation(0F, 1F);
            animation.setDuration(400);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    btnEndChatLine.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {/*NO-OP*/}

                @Override
                public void onAnimationRepeat(Animation animation) {/*NO-OP*/}
            });
            btnEndChatLine.startAnimation(animation);
        }
        vEdit.setVisibility(View.VISIBLE);
        isClosed = false;
        playAnimation();
    }

    private void startCheck(int lastId) {
        startCheck(lastId, false);
    }

    /**
     * Starts a task only when none exists or the current one is cancelled. The callers in onResume
     * use it so they do not replace a live task.
     */
    private void startCheck(int lastId, boolean showProgress) {
        if (checkTask == null || checkTask.isCancelled()) {
            restartCheck(lastId, showProgress);
        }
    }

    private void restartCheck(int lastId) {
        restartCheck(lastId, false);
    }

    /**
     * Always replaces any task. showProgress makes only the first request of the new task show
     * progress.
     */
    private void restartCheck(int lastId, boolean showProgress) {
        stopCheck();
        checkTask = new CheckMessagesTask(lastId);
        if (showProgress) {
            checkTask.showProgressFirst();
        }
        checkTask.execute();
        // From here on onResume may restart polling.
        shouldResume = true;
    }

    private void stopCheck() {
        if (checkTask != null) {
            if (!checkTask.isCancelled()) {
                // cancel(true) interrupts the background thread, which wakes it from wait or sleep
                // in doInBackground. Setting the field to null lets startCheck create a new task.
                checkTask.cancel(true);
            }
            checkTask = null;
        }
    }

    private void scrollDown(List<ConcreteChatlineJsonObject.Data.Message> mess) {
        int sizeBefore = mChatAdapter.getCount();
        LinearLayout base = (LinearLayout) baseScroll.getChildAt(0);
        View lastChild = base.getChildAt(base.getChildCount() - 2);
        if (lastChild != null) {
            Rect scrollBounds = new Rect();
            baseScroll.getHitRect(scrollBounds);
            if (!lastChild.getLocalVisibleRect(scrollBounds)
                    && sizeBefore == 0) {
            }
        }
        // Messages are always added. The delayed scroll to the bottom runs only when there were
        // new ones, so an empty poll leaves the user's scroll position alone.
        boolean needScroll = !mess.isEmpty();
        mChatAdapter.addMessages(mess);
        if (needScroll) {
            baseScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    baseScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 100);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving always reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Polls for new messages on a background thread. Each round issues one getMessages request,
     * blocks until its callback sets answered, then sleeps 4 seconds, so only one request is in
     * flight at a time. The loop ends when the task is cancelled by stopCheck or by a request
     * error.
     */
    private class CheckMessagesTask extends AsyncTask<Integer, ConcreteChatlineJsonObject, Void> {

        private final int CHECK_INTERVAL = 4000;

        private int lastMessageId;
        /**
         * When set, the next request shows progress. The first reply clears it, so later polls run
         * silently.
         */
        private boolean coldStart = false;
        private boolean answered;

        public CheckMessagesTask(int lastId) {
            lastMessageId = lastId;
        }

        public void showProgressFirst() {
            coldStart = true;
        }

        @Override
        protected Void doInBackground(final Integer... integers) {
            while (!isCancelled()) {
                getMessages(lastMessageId, new VolleyResponseListener() {
                    @Override
                    public <T extends ResponseObject> void onResponseListener(T response) {
                        // Cleared on any reply, so later rounds never show progress.
                        coldStart = false;

                        if (!isCancelled()) {
                            ConcreteChatlineJsonObject check = (ConcreteChatlineJsonObject) response;
                            // Called directly from this callback rather than through
                            // publishProgress, so it runs on the thread that delivers the
                            // response.
                            onProgressUpdate(check);
                            // Example: a batch with ids 40, 41, 42 makes the next round send
                            // from=42. An empty batch keeps the previous id.
                            if (!check.data.messages.isEmpty()) {
                                lastMessageId = check.data.messages.get(check.data.messages.size() - 1).id;
                            }
                        }
                        // Locks the same monitor the loop waits on. Setting answered before notify
                        // lets the loop's check on answered catch a reply that arrived before wait
                        // began.
                        synchronized (CheckMessagesTask.this) {
                            answered = true;
                            CheckMessagesTask.this.notify();
                        }
                    }

                    @Override
                    public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                        coldStart = false;
                        Utils.exceptionParser(ChatLineActivity.this, exceptionInfo);
                        // A failed poll cancels the task, so the loop exits after this round's
                        // wait instead of sleeping.
                        cancel(true);
                        synchronized (CheckMessagesTask.this) {
                            answered = true;
                            CheckMessagesTask.this.notify();
                        }
                    }
                }, coldStart);

                // Wait until the request above has answered (it may have answered already)
                synchronized (this) {
                    try {
                        while (!answered) {
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        if (!isCancelled()) {
                            e.printStackTrace();
                        }
                    }
                    // Reset so the next round waits for its own reply.
                    answered = false;
                }
                // Skips the 4000 ms pause once cancelled, so the loop ends promptly.
                if (!isCancelled()) {
                    try {
                        Thread.sleep(CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                        if (!isCancelled()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Log.d("MessageCheck", "Aborting check.");
            return null;
        }


        @Override
        protected void onProgressUpdate(ConcreteChatlineJsonObject... values) {
            ConcreteChatlineJsonObject.Data resp = values[0].data;
            // The server's chat line state comes first. If it was ended by someone, the chat line
            // is closed under the opponent's name; if it expired, it is closed with no name.
            // Either way closeChatLine stops this task. Otherwise the batch is appended unless the
            // task was cancelled meanwhile.
            if (resp.chatLine.endedBy != 0) {
                closeChatLine(opponentName);
            } else if (resp.chatLine.expired != 0) {
                closeChatLine(null);
            } else {
                if (!isCancelled()) {
                    scrollDown(values[0].data.messages);
                }

            }
        }
    }
}
