/*
 * Shows the signed-in user's profile screen: a header filled from stored preferences, a switch for
 * accepting chat-line requests, and three horizontal lists of chat lines (active with requested,
 * previous with pending, and blocked). A refresh queues five GET requests. Each reply fills its
 * own staging list on a worker thread, and the fifth completion merges all of them into the
 * adapter lists on the UI thread. It then reloads the own profile, which redraws the header and
 * starts a polling timer. The timer refetches only active and requested lines, and it is cancelled
 * on pause, on pull and around deletions. Other actions (accept, ignore, delete, cancel, unblock,
 * sign out, privacy toggle) each send one request, then trim an adapter or start a full refresh.
 */
package com.zalnotec.iceberg.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.calsatec.newsstand.MainActivity;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.ChatLineActivity;
import com.zalnotec.iceberg.activities.EditProfileActivity;
import com.zalnotec.iceberg.activities.TipActvity;
import com.zalnotec.iceberg.adapters.ChatLinesAdapter;
import com.zalnotec.iceberg.adapters.MoreMenuAdapter;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.ShowUserInfoDialogEvent;
import com.zalnotec.iceberg.events.UpdateDataInAllViewsEvent;
import com.zalnotec.iceberg.fragments.interfaces.BaseFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.RoundedTransformation;
import com.zalnotec.iceberg.fragments.view.ProximaNovaTextViewRegular;
import com.zalnotec.iceberg.fragments.view.ProximaNovaTextViewSemibold;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.RoundedDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.UserSocialQuotientDialog;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesActiveJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesBlockedJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesPendingJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesPreviousJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.ChatLinesRequestedJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.SignOutJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.UpdateProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.MoreMenuHolder;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.WebUtils;
import com.zalnotec.iceberg.utils.beans.ChatLineObject;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergSpinner;
import com.zalnotec.iceberg.views.IcebergToolbar;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileFragment extends BaseFragment {

    private IcebergToolbar mIcebergToolbar;
    /**
     * Menu with the edit-profile and log-out entries; initToolbar disables the spinner itself and
     * forwards taps on the toolbar's right icon to it through performClick.
     */
    private IcebergSpinner mMoreMenu;

    /**
     * prevChats shows previous and pending lines, activeChats shows active and requested lines,
     * and blockedChats shows blocked users; each is bound to one adapter below.
     */
    private HListView prevChats;
    private HListView blockedChats;
    private HListView activeChats;
    private PullToRefreshScrollView profileRefresh;

    private View rootView;

    private ImageView user_avatar;
    private ProximaNovaTextViewSemibold user_sq_rating_count;
    private ProximaNovaTextViewSemibold user_joined_count;
    private ProximaNovaTextViewSemibold user_hosted_count;
    private ProximaNovaTextViewRegular user_status_text;
    private View vActive;
    private View vPending;
    private View vBlocked;
    /**
     * Request codes that onActivityResult tells apart; a RESULT_OK return from either the edit
     * screen or a chat screen triggers a chat-line refresh.
     */
    private final int REQUEST_EDIT = 33729;
    private final int REQUEST_CHAT = 37178;
    /**
     * Number of replies downloadCompleted waits for before merging; it must match the number of
     * setChatLine calls in setupChatLines, or the merge runs with data from two rounds or never
     * runs at all.
     */
    private final int CHATLINES_REQUESTS_COUNT = 5;

    /**
     * Lists handed to the three adapters; the fields are never reassigned, only cleared and
     * refilled in place, and each refill is followed by notifyDataSetChanged on the matching
     * adapter.
     */
    private List<ChatLineObject> chatlinesPreviousAndPending = new ArrayList<>();
    private List<ChatLineObject> chatlinesActiveAndRequested = new ArrayList<>();
    private List<ChatLineObject> chatlinesBlocked = new ArrayList<>();

    /**
     * Staging lists, one per endpoint, each cleared and refilled by its download listener on a
     * worker thread and merged in downloadCompleted once all five replies are counted; a failed
     * request leaves its list holding the previous round's content.
     */
    private List<ChatLineObject> tmpChatlinesPrevious = new ArrayList<>();
    private List<ChatLineObject> tmpChatlinesPending = new ArrayList<>();
    private List<ChatLineObject> tmpChatlinesActive = new ArrayList<>();
    private List<ChatLineObject> tmpChatlinesRequested = new ArrayList<>();
    private List<ChatLineObject> tmpChatlinesBlocked = new ArrayList<>();

    private ChatLinesAdapter adapterBlocked;
    private ChatLinesAdapter adapterActive;
    private ChatLinesAdapter adapterP;

    /**
     * Polling timer for active and requested lines; null means no timer is running, which
     * startChatlineUpdateTimer checks so that at most one exists, and cancelChatLineUpdateTimer
     * resets it to null.
     */
    private Timer updateActiveChatlinesTask;

    private MainActivity mMainActivity;
    /**
     * Data of the last profile a successful getUserInfo loaded, serialised to JSON for the SQ
     * dialog; it stays null until the first load, and the header tap does nothing while it is
     * null.
     */
    private UserProfileJsonObject.Data mUserData;
    /**
     * Replies counted in the current refresh round; increments happen in the synchronized
     * downloadCompleted, which resets it to 0 when it reaches CHATLINES_REQUESTS_COUNT.
     */
    private int downloadsCompleted = 0;

    private TextView nickname;
    private TextView acceptingChatlinesStatusText;

    private ViewGroup acceptingChatlines;
    private View acceptingChatlinesStatusImage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment with EventBus, which finds the onEventMainThread handler below
        // by its name.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // The cast requires MainActivity as the host, otherwise it throws ClassCastException; it
        // must come before initToolbar, which reads the shared toolbar from mMainActivity.
        mMainActivity = (MainActivity) getActivity();
        initToolbar(rootView);
        // initViews also starts the first chat-line download and fills the header from
        // preferences, so data loading begins as soon as the view exists.
        initViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

    }

    /**
     * EventBus delivers UpdateDataInAllViewsEvent here on the main thread because of the
     * onEventMainThread name; the body takes no action on it.
     */
    public void onEventMainThread(UpdateDataInAllViewsEvent event) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // re-register main activity for sticky events when the result is OK
        if (resultCode == Activity.RESULT_OK && !EventBus.getDefault().isRegistered(getMainActivity()))
            EventBus.getDefault().registerSticky(getMainActivity());


        // Both request codes lead to the same refresh on RESULT_OK; any other result or code
        // leaves the lists as they are.
        switch (requestCode) {
            case REQUEST_EDIT:
                // if user changed something - refresh
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            case REQUEST_CHAT:
                if (resultCode == Activity.RESULT_OK) {
                    refresh(); //Refresh Chats
                }
            default:
                break;
        }
    }

    private void initToolbar(View rootView) {
        // The toolbar belongs to MainActivity and is shared across screens, so this fragment sets
        // its right icon and click handler each time its view is created.
        mIcebergToolbar = mMainActivity.getToolbar();
        mIcebergToolbar.setRightTogglerIcon(R.drawable.ic_dots_vertical, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the toolbar tap to the spinner so its dropdown opens from the icon.
                mMoreMenu.performClick();
            }
        });

        mMoreMenu = (IcebergSpinner) rootView.findViewById(R.id.sp_more_menu);
        mMoreMenu.setEnabled(false);
        ArrayList<MoreMenuHolder> titles = new ArrayList<>();
        titles.add(new MoreMenuHolder(getString(R.string.edit_profile_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMoreMenu.onDetachedFromWindow();
                        // Started for result with REQUEST_EDIT so a saved edit comes back through
                        // onActivityResult and triggers a refresh.
                        startActivityForResult(new Intent(getActivity(), EditProfileActivity.class), REQUEST_EDIT);
                    }
                }

        ));
        titles.add(new MoreMenuHolder(getString(R.string.profile_menu_logout),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMoreMenu.onDetachedFromWindow();
                        // Sign-out asks the server first; the local logout only happens from the
                        // dialog shown on success.
                        userLogOut();
                    }
                })
        );
        mMoreMenu.setAdapter(new MoreMenuAdapter(titles, getContext()));

    }

    private void initViews() {
        user_avatar = (ImageView) rootView.findViewById(R.id.iv_profile_user_avatar);
        user_sq_rating_count = (ProximaNovaTextViewSemibold) rootView.findViewById(R.id.tv_sq_count);
        user_joined_count = (ProximaNovaTextViewSemibold) rootView.findViewById(R.id.tv_joined_count);
        user_hosted_count = (ProximaNovaTextViewSemibold) rootView.findViewById(R.id.tv_hosted_count);
        user_status_text = (ProximaNovaTextViewRegular) rootView.findViewById(R.id.tv_profile_user_status_info);
        vActive = rootView.findViewById(R.id.ll_active_chatlines);
        vPending = rootView.findViewById(R.id.ll_pending_chatlines);
        vBlocked = rootView.findViewById(R.id.ll_blocked_chatlines);

        // Final so the dialog listeners below can inflate their dialog layouts with it.
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One divider width shared by all three horizontal lists.
        int dividerWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.profile_chats_margin);

        prevChats = (HListView) rootView.findViewById(R.id.hv_pending_chats);
        prevChats.setDividerWidth(dividerWidth);
        adapterP = new ChatLinesAdapter(getActivity(), chatlinesPreviousAndPending);
        adapterP.setEmptyView(rootView.findViewById(R.id.tv_profile_previous_empty));
        adapterP.setOnItemClickListener(new ChatLinesAdapter.OnChatLineClickListener() {
            @Override
            public void onChatLineClick(ChatLineObject chatLine, boolean specialButtonWasClicked) {
                // Without the special button, a Previous line opens its chat and a Pending line
                // shows the other user's info. With it, a Previous line is deleted by user ID and
                // a Pending request is withdrawn by chat ID. Other types do nothing here.
                if (!specialButtonWasClicked) {
                    if (chatLine.getChatType() == ChatLineObject.ChatLineType.Previous) {
                        openChatLine(chatLine);
                    } else if (chatLine.getChatType() == ChatLineObject.ChatLineType.Pending) {
                        openUserInfo(chatLine.getUserID(), chatLine.isShowBadge());
                    }
                } else {
                    if (chatLine.getChatType() == ChatLineObject.ChatLineType.Previous) {
                        deleteChatLine(chatLine.getUserID());
                    } else if (chatLine.getChatType() == ChatLineObject.ChatLineType.Pending) {
                        cancelChatLineRequest(chatLine.getChatID());
                    }
                }
            }


        });
        prevChats.setAdapter(adapterP);

        blockedChats = (HListView) rootView.findViewById(R.id.hv_blocked_chats);
        blockedChats.setDividerWidth(dividerWidth);
        adapterBlocked = new ChatLinesAdapter(getActivity(), chatlinesBlocked);
        adapterBlocked.setEmptyView(rootView.findViewById(R.id.tv_profile_blocked_empty));
        adapterBlocked.setOnItemClickListener(new ChatLinesAdapter.OnChatLineClickListener() {
            @Override
            public void onChatLineClick(final ChatLineObject chatLine, boolean specialButtonWasClicked) {
                // Polling is paused while the dialog is open; cancelling the dialog restarts it,
                // and after an unblock the delayed setupChatLines leads to getUserInfo, which also
                // restarts it.
                cancelChatLineUpdateTimer();

                final RoundedDialog roundedDialog = new RoundedDialog();
                View rootView = inflater.inflate(R.layout.dialog_user_blocked, null);

                ImageView blockedAvatar = (ImageView) rootView.findViewById(R.id.iv_blocked_avatar);
                TextView blockedName = (TextView) rootView.findViewById(R.id.tv_blocked_name);

                // Avatar drawn round through RoundedTransformation, with the default avatar as
                // placeholder while loading.
                Picasso.with(getActivity())
                        .load(Uri.parse(chatLine.getUserAvatarUrl()))
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.default_avatar_on_fail_load)
                        .transform(new RoundedTransformation(100, 0))
                        .into(blockedAvatar);

                blockedName.setText(chatLine.getUserName());

                // Only a long press is wired on the unblock button here, so a short tap does not
                // unblock.
                rootView.findViewById(R.id.tv_blocked_unblock).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        unblockUser(chatLine.getUserID());

                        // Dismissed right after sending the request; the blocked list changes only
                        // when the success reply arrives in unblockUser.
                        roundedDialog.dismiss();
                        return true;
                    }
                });
                roundedDialog.setRootView(rootView);
                roundedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        startChatlineUpdateTimer();
                    }
                });
                roundedDialog.show(getFragmentManager(), "dialog");
            }


        });
        blockedChats.setAdapter(adapterBlocked);

        activeChats = (HListView) rootView.findViewById(R.id.hv_active_chats);
        activeChats.setDividerWidth(dividerWidth);

        adapterActive = new ChatLinesAdapter(getActivity(), chatlinesActiveAndRequested);
        adapterActive.setEmptyView(rootView.findViewById(R.id.tv_profile_active_empty));
        adapterActive.setOnItemClickListener(new ChatLinesAdapter.OnChatLineClickListener() {
            @Override
            public void onChatLineClick(final ChatLineObject chatLine, boolean specialButtonWasClicked) {


                // Active lines open the chat; any other type in this list, which after a merge
                // means requested lines, opens the accept or ignore dialog instead.
                if (chatLine.getChatType() == ChatLineObject.ChatLineType.Active) {
                    openChatLine(chatLine);
                } else {
                    final IcebergDialog pendingDialog = new IcebergDialog();
                    View titleView = inflater.inflate(R.layout.dialog_chatline_request, null);

                    ImageView blockedAvatar = (ImageView) titleView.findViewById(R.id.iv_blocked_avatar);
                    TextView blockedName = (TextView) titleView.findViewById(R.id.tv_blocked_name);

                    Picasso.with(getActivity())
                            .load(Uri.parse(chatLine.getUserAvatarUrl()))
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.default_avatar_on_fail_load)
                            .transform(new RoundedTransformation(100, 0))
                            .into(blockedAvatar);

                    // Tapping the avatar inside the dialog loads and shows that user's info
                    // through openUserInfo.
                    blockedAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUserInfo(chatLine.getUserID(), chatLine.isShowBadge());
                        }
                    });
                    blockedName.setText(chatLine.getUserName());

                    pendingDialog.setTitleContent(titleView);
                    pendingDialog.setMessage(chatLine.getAdditional());

                    pendingDialog.setPositiveButton(R.string.dialog_button_accept_chatline, new IcebergDialog.OnActionClickListener() {
                        @Override
                        public void onActionClick() {
                            // Accepting sends a POST for this chat ID and, on success, reloads all
                            // lists.
                            proceedIncomingRequest(chatLine.getChatID(), true);
                        }
                    });

                    pendingDialog.setNegativeButton(R.string.dialog_button_ignore_request, new IcebergDialog.OnActionClickListener() {
                        @Override
                        public void onActionClick() {

                            // Ignoring asks again in a second dialog; only its positive button
                            // sends the PUT that declines, and the negative button has no action
                            // attached.
                            IcebergDialog dialog = new IcebergDialog();
                            dialog.setVerticalButtonsOrientation(false);
                            dialog.setTitle(R.string.dialog_title_ignore_request);

                            String message = getMainActivity().getResources().getString(R.string.dialog_message_ignore_request);
                            // String.format fills the message resource with the stored nickname,
                            // or with "user" when none is stored.
                            message = String.format(message, StorageManager.getFromPreference(App.getAppPreferences().NICKNAME, "user"));
                            dialog.setMessage(message);
                            dialog.setPositiveButton(R.string.dialog_button_ignore_yes, new IcebergDialog.OnActionClickListener() {
                                @Override
                                public void onActionClick() {
                                    proceedIncomingRequest(chatLine.getChatID(), false);
                                }
                            });

                            dialog.setNegativeButton(R.string.dialog_button_nevermind);

                            dialog.show(getFragmentManager());
                        }
                    });

                    pendingDialog.show(getFragmentManager());
                }
            }
        });
        activeChats.setAdapter(adapterActive);

        profileRefresh = (PullToRefreshScrollView) rootView.findViewById(R.id.sv_user_profile);
        profileRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> scrollViewPullToRefreshBase) {
                // A pull reloads all chat lines; the pull indicator stops only in getUserInfo's
                // callbacks, which run after all five downloads are counted and the profile reload
                // finishes.
                refresh();
            }
        });

        profileRefresh.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ScrollView> scrollViewPullToRefreshBase, PullToRefreshBase.State state, PullToRefreshBase.Mode mode) {
                // Polling stops as soon as a pull starts, so a poll reply cannot replace the
                // active list during the refresh; getUserInfo's reply or error starts polling
                // again.
                if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
                    cancelChatLineUpdateTimer();
                }
            }
        });
        nickname = (TextView) rootView.findViewById(R.id.tv_quick_name);
        acceptingChatlines = (ViewGroup) rootView.findViewById(R.id.ll_profile_accepting_chatlines);
        acceptingChatlinesStatusImage = rootView.findViewById(R.id.v_quick_status);
        acceptingChatlinesStatusText = (TextView) rootView.findViewById(R.id.tv_quick_profile_status);

        acceptingChatlines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stored "0", which is also the default when nothing is stored, means requests
                // are not accepted. Tapping then turns accepting on at once, while turning it off
                // first goes through showConfirmDialog.
                if (StorageManager.getFromPreference("privacyAcceptingChatLineRequests", "0").equals("0")) {
                    updateAcceptingChatlines(true);
                } else {
                    showConfirmDialog();
                }
            }
        });

        // must be called at least one time to download chatlines
        setupChatLines();

        // must be called in order to setup user info
        setViewInfo();

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the SQ dialog with the profile as JSON; until a profile load has set
                // mUserData, the tap does nothing.
                if (mUserData != null) {
                    Bundle args = new Bundle();
                    UserSocialQuotientDialog sqDialog = new UserSocialQuotientDialog();

                    args.putString(Extras.USER_DATA, new Gson().toJson(mUserData));
                    sqDialog.setArguments(args);

                    sqDialog.show(getFragmentManager(), "SQ");
                }

            }
        };

        // The whole quick-info header area is the tap target for the SQ dialog.
        rootView.findViewById(R.id.ll_quick_user_info_wrapper).setOnClickListener(clickListener);
    }

    private void setAcceptingChatlinesSection() {
        // Same preference and "0" default as the click handler: "0" draws the grey ignoring state,
        // and any other value draws the green accepting state.
        if (StorageManager.getFromPreference("privacyAcceptingChatLineRequests", "0").equals("0")) {
            acceptingChatlines.setBackgroundResource(R.drawable.popup_btn_unpressed_selector_grey);
            acceptingChatlinesStatusImage.setBackgroundResource(R.drawable.circle_grey);
            acceptingChatlinesStatusText.setTextColor(getResources().getColor(R.color.profile_popup_status_circle_offline));
            acceptingChatlinesStatusText.setText(R.string.profile_ignoring_chatlines);

        } else {
            acceptingChatlines.setBackgroundResource(R.drawable.dialog_btn_negative);
            acceptingChatlinesStatusImage.setBackgroundResource(R.drawable.circle_green);
            acceptingChatlinesStatusText.setTextColor(getResources().getColor(R.color.profile_popup_status_circle_online));
            acceptingChatlinesStatusText.setText(R.string.profile_accepting_chatlines);
        }
    }

    /**
     * Fills the header only from stored preferences, never from a reply directly; getUserInfo
     * calls this after its listener has run, which for the own profile has already saved the
     * reply.
     */
    private void setViewInfo() {

        // load avatar
        Picasso.with(getActivity())
                .load(Uri.parse(StorageManager.getFromPreference(App.getAppPreferences().AVATAR, "")))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_avatar_on_fail_load)
                .into(user_avatar);

        // set SQ
        String sq;
        try{
            // If this read throws, the value is read again through String.valueOf, and if that
            // throws too the count shows empty.
            sq = StorageManager.getFromPreference("sq", "N/A");
        }catch(Exception e){
            try{
                sq = String.valueOf(StorageManager.getFromPreference("sq", "N/A"));
            }catch (Exception ex){
                sq = "";
            }
        }

        // A stored "false" in any letter case is shown as N/A, the same as a missing value.
        if ("false".equalsIgnoreCase(sq)) {
            sq = "N/A";
        }
        user_sq_rating_count.setText(sq);
        // Counts may be stored as decimals; removeFloat shows them rounded, e.g. "12.0" is shown
        // as "12".
        user_joined_count.setText(removeFloat(StorageManager.getFromPreference("joined", "0")));
        user_hosted_count.setText(removeFloat(StorageManager.getFromPreference("hosted", "0")));
        user_status_text.setText(StorageManager.getFromPreference(App.getAppPreferences().ABOUT, null));
        nickname.setText(StorageManager.getFromPreference("nickname", null));

        // Making Color and text status message
        setAcceptingChatlinesSection();
    }

    /**
     * Rounds with Math.round, so "2.5" gives 3 and "2.4" gives 2. The value must parse as a float:
     * a non-numeric string makes Float.valueOf throw NumberFormatException, and null throws as
     * well. Missing preferences reach here as the "0" default.
     */
    private String removeFloat(String value) {
        Float f = Float.valueOf(value);
        int roundedFloat = Math.round(f);
        return String.valueOf(roundedFloat);
    }

    /**
     * A refresh reloads all chat lines; the profile reload and header redraw follow from
     * downloadCompleted once the round's five replies are counted.
     */
    private void refresh() {
        setupChatLines();
    }

    /**
     * Started with REQUEST_CHAT, so a RESULT_OK return refreshes the lists through
     * onActivityResult.
     */
    public void openChatLine(ChatLineObject chat) {
        Intent chatLineIntent = new Intent(getActivity(), ChatLineActivity.class);

        // here we directly pass avatar
        chatLineIntent.putExtra(Extras.EXTRA_CHATLINE_OPONENT_ID, chat.getUserID());
        chatLineIntent.putExtra(Extras.EXTRA_CHATLINE_OPONENT_AVATAR, chat.getUserAvatarUrl());
        chatLineIntent.putExtra(Extras.EXTRA_CHATLINE_OPONENT_NAME, chat.getUserName());
        chatLineIntent.putExtra(Extras.EXTRA_CHATLINE_SHOW_BADGE, chat.isShowBadge());
        startActivityForResult(chatLineIntent, REQUEST_CHAT);
    }

    /**
     * Callback that stores one endpoint's reply into its staging list; setChatLine runs it on a
     * worker thread before counting the reply.
     */
    private interface OnDownloadCompleteListener {
        <T extends ResponseObject> void onDownLoadComplete(T response);
    }

    /**
     * Callback for a loaded profile; getUserInfo runs it on a worker thread, before the UI-thread
     * header update.
     */
    private interface OnProfileInfoLoadedListener {
        <T extends ResponseObject> void onProfileInfoLoaded(T response);
    }

    /**
     * Accept and decline share the path /users/{own id}/chat-lines/{chatId}/ and differ only by
     * method: POST accepts and PUT declines. Both reload every list on success, while an error is
     * only shown and the lists stay as they were.
     */
    public void proceedIncomingRequest(int chatId, boolean accept) {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        int method;
        if (accept) {
            method = Request.Method.POST;
            Analytics.trackEvent("Chatline","Accepted",null);
        } else {
            method = Request.Method.PUT;
            Analytics.trackEvent("Chatline","Declined",null);
        }
        // The own user ID falls back to 0 when none is stored, and the access token goes in the t
        // query parameter, the same as in every request in this class.
        String actionAddon = "/users/" + StorageManager.getFromPreference(App.getAppPreferences().ID, 0);

        actionAddon += "/chat-lines/" + String.valueOf(chatId) + "/";
        // add parameters
        actionAddon += "?t=" + StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/mobile-api",
                actionAddon,
                method,
                VolleyRequestData.getDefaultVolleyHeaders(),
                null
        );

        UniversalRestClient universalRestClient = new UniversalRestClient(getActivity());

        universalRestClient.setVolleyRequestData(volleyRequestData);

        universalRestClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                // The sticky post keeps this final progress state, so subscribers that register
                // with registerSticky later, such as MainActivity in onActivityResult, still
                // receive it.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                refresh();
            }

            @Override
            public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), errorJSON);
            }
        });

        universalRestClient.exec();
    }

    /**
     * Deletes every chat line with one participant and then drops that user's items from the
     * previous/pending adapter without a full reload; polling is restarted whether the call
     * succeeds or fails.
     */
    public void deleteChatLine(final int userId) {
        //pause timer so it won't update right after deleting
        cancelChatLineUpdateTimer();
        EventBus.getDefault().post(new ShowProgressEvent(true));
        int method = Request.Method.DELETE;
        String actionAddon = "/users/" + StorageManager.getFromPreference(App.getAppPreferences().ID, 0);

        actionAddon += "/chatlines/all/participants/" + String.valueOf(userId) + "/";
        // add parameters
        actionAddon += "?t=" + StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/api",
                actionAddon,
                method,
                VolleyRequestData.getDefaultVolleyHeaders(),
                null
        );

        UniversalRestClient universalRestClient = new UniversalRestClient(getActivity());

        universalRestClient.setVolleyRequestData(volleyRequestData);

        universalRestClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // Only this adapter is touched, so the same user's items in the active or blocked
                // lists stay until the next full refresh.
                if (adapterP != null) {
                    adapterP.removeItemByUserId(userId);
                }
                // start timer again
                startChatlineUpdateTimer();
            }

            @Override
            public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), errorJSON);
                // start timer again
                startChatlineUpdateTimer();
            }
        });

        universalRestClient.exec();
    }

    /**
     * Withdraws one pending request by chat ID; success removes only that item from the
     * previous/pending adapter, and both outcomes restart polling.
     */
    public void cancelChatLineRequest(final int chatId) {
        //pause timer so it won't update right after deleting
        cancelChatLineUpdateTimer();
        EventBus.getDefault().post(new ShowProgressEvent(true));
        int method = Request.Method.DELETE;
        String actionAddon = "/users/" + StorageManager.getFromPreference(App.getAppPreferences().ID, 0);

        actionAddon += "/chat-lines/" + String.valueOf(chatId) + "/";
        // add parameters
        actionAddon += "?t=" + StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/mobile-api",
                actionAddon,
                method,
                VolleyRequestData.getDefaultVolleyHeaders(),
                null
        );

        UniversalRestClient universalRestClient = new UniversalRestClient(getActivity());

        universalRestClient.setVolleyRequestData(volleyRequestData);

        universalRestClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                if (adapterP != null) {
                    adapterP.removeItemById(chatId);
                }
                // start timer again
                startChatlineUpdateTimer();
            }

            @Override
            public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), errorJSON);
                // start timer again
                startChatlineUpdateTimer();
            }
        });

        universalRestClient.exec();
    }

    /**
     * Removes the user's item from the blocked adapter; it does nothing if initViews has not
     * created the adapter yet.
     */
    private void removeFromUnblocked(int userId) {
        if (adapterBlocked != null) {
            adapterBlocked.removeItemByUserId(userId);
        }
    }

    /**
     * Unblocks by sending DELETE to /users/{own id}/block/{userId}/; on success the user leaves
     * the blocked list at once, and a full reload of all five lists follows after a delay.
     */
    public void unblockUser(final int userId) {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        int method = Request.Method.DELETE;
        String actionAddon = "/users/" + StorageManager.getFromPreference(App.getAppPreferences().ID, 0);

        actionAddon += "/block/" + String.valueOf(userId) + "/";
        // add parameters
        actionAddon += "?t=" + StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/mobile-api",
                actionAddon,
                method,
                VolleyRequestData.getDefaultVolleyHeaders(),
                null
        );

        UniversalRestClient universalRestClient = new UniversalRestClient(getActivity());

        universalRestClient.setVolleyRequestData(volleyRequestData);

        universalRestClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                removeFromUnblocked(userId);
                // new Handler() binds to the calling thread's Looper, so this success callback
                // must arrive on a thread that has one, such as the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupChatLines();
                    }
                }, 700);
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));

            }

            @Override
            public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), errorJSON);
            }
        });

        universalRestClient.exec();
    }

    /**
     * Loads another user's profile and posts it for the info dialog. Because it goes through
     * getUserInfo, it also redraws the header from preferences, restarts polling and sets
     * mUserData to this loaded profile.
     */
    private void openUserInfo(final int userId, final boolean showBadge) {
        getUserInfo(new OnProfileInfoLoadedListener() {
            @Override
            public <T extends ResponseObject> void onProfileInfoLoaded(T response) {
                UserProfileJsonObject userProfileJsonObject = (UserProfileJsonObject) response;
                EventBus.getDefault().post(new ShowUserInfoDialogEvent(userProfileJsonObject, showBadge));
            }
        }, userId);
    }


    /**
     * Reloads the own profile, saves it and its city to preferences, and then opens the profile
     * tip, positioned from the active and pending sections, while the tip state is still unset.
     */
    private void updateProfile() {
        OnProfileInfoLoadedListener profileListener = new OnProfileInfoLoadedListener() {

            @Override
            public <T extends ResponseObject> void onProfileInfoLoaded(T response) {
                UserProfileJsonObject userProfileJsonObject = (UserProfileJsonObject) response;
                StorageManager.saveObjectDataInAppPreferences(response);

                // save last selected city
                StorageManager.saveUserCityData(userProfileJsonObject.data.city);

                final View active = rootView.findViewById(R.id.ll_active_chatlines);
                final View pending = rootView.findViewById(R.id.ll_pending_chatlines);
                // Screen positions are only valid after layout, so they are read on the next
                // global layout pass; the listener removes itself first so it runs only once.
                ViewTreeObserver viewTreeObserver = active.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        active.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int[] location = new int[2];
                        active.getLocationOnScreen(location);

                        int[] locationPending = new int[2];
                        pending.getLocationOnScreen(locationPending);

                        // no tip once the screen has left (the layout may come after it)
                        if (getActivity() != null && !StorageManager.getTipState(getMainActivity(), AppPreferences.TIP_PROFILE)) {
                            Intent intent = new Intent(getMainActivity(), TipActvity.class);
                            intent.putExtra(Extras.TIP_TYPE, TipActvity.TIP_PROFILE);
                            // The tip gets the active section's top Y as LOCATION_Y and the
                            // pending section's top Y as BOTTOM; e.g. sections whose tops are at
                            // 400 and 900 px on screen pass 400 and 900.
                            intent.putExtra(Extras.LOCATION_Y, location[1]);
                            intent.putExtra(Extras.BOTTOM, locationPending[1]);
                            startActivity(intent);

                            // Stored right after launching, so later profile reloads do not open
                            // the tip again.
                            StorageManager.storeTipState(getMainActivity(), AppPreferences.TIP_PROFILE, true);
                        }
                    }
                });

            }

        };

        getUserInfo(profileListener, StorageManager.getFromPreference(App.getAppPreferences().ID, 0));
    }


    //this method waits for the all downloads to be complete in order to show the result
    private synchronized void downloadCompleted(final boolean shouldUpdateProfile) {
        // Each reply of a round lands here once. Counts 1 to 4 only increment; the fifth resets to
        // 0 and merges. The count does not tell rounds apart, so replies from two overlapping
        // refreshes add to the same count.
        downloadsCompleted++;

        if (downloadsCompleted == CHATLINES_REQUESTS_COUNT) {

            // previous chatlines may also contain active ones, so the previous list
            // is filtered below to exclude active chatlines

            downloadsCompleted = 0;

            // no matter what list of active chatlines is - we must remove them also from previous
            for (ChatLineObject chatLineToRemove : tmpChatlinesActive) {
                // List.remove(Object) drops the first element equal to each active line, as
                // ChatLineObject.equals decides; e.g. previous [A, B, C] with active [B] leaves
                // [A, C].
                tmpChatlinesPrevious.remove(chatLineToRemove);
            }


            // Only merges while attached; a round that completes after the fragment left its
            // activity updates neither the lists nor the profile, and its staging lists wait for
            // the next round.
            if (getActivity() != null) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // the lists behind the adapters change on the UI thread only
                                chatlinesActiveAndRequested.clear();
                                chatlinesActiveAndRequested.addAll(tmpChatlinesActive);
                                chatlinesActiveAndRequested.addAll(tmpChatlinesRequested);

                                chatlinesPreviousAndPending.clear();
                                chatlinesPreviousAndPending.addAll(tmpChatlinesPrevious);
                                chatlinesPreviousAndPending.addAll(tmpChatlinesPending);

                                chatlinesBlocked.clear();
                                chatlinesBlocked.addAll(tmpChatlinesBlocked);

                                // Both merged lists use ChatLineObject's natural order, so active
                                // and requested lines, and previous and pending lines, are mixed
                                // by that order; blocked lines keep server order.
                                Collections.sort(chatlinesPreviousAndPending);
                                Collections.sort(chatlinesActiveAndRequested);

                                adapterActive.notifyDataSetChanged();
                                adapterP.notifyDataSetChanged();
                                adapterBlocked.notifyDataSetChanged();

                                EventBus.getDefault().postSticky(new ShowProgressEvent(false));


                                // Every setChatLine call in setupChatLines passes true, so each
                                // completed round ends with a profile reload.
                                if (shouldUpdateProfile) {
                                    // now update profile
                                    updateProfile();
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Queues five GETs, one per list (active, requested, previous, pending, blocked), without
     * waiting between them. Replies may arrive in any order; each one fills its own staging list
     * and counts toward downloadCompleted.
     */
    private void setupChatLines() {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        setChatLine(ChatLinesActiveJsonObject.class, "/active-chat-lines/",
                new OnDownloadCompleteListener() {

                    @Override
                    public <T extends ResponseObject> void onDownLoadComplete(T response) {
                        tmpChatlinesActive.clear();
                        tmpChatlinesActive.addAll(ChatLineObject.getChatLines(response));
                    }
                }, true
        );

        setChatLine(ChatLinesRequestedJsonObject.class, "/requested-chat-lines/",
                new OnDownloadCompleteListener() {
                    @Override
                    public <T extends ResponseObject> void onDownLoadComplete(T response) {
                        tmpChatlinesRequested.clear();
                        tmpChatlinesRequested.addAll(ChatLineObject.getChatLines(response));
                    }
                }, true
        );

        setChatLine(ChatLinesPreviousJsonObject.class, "/chat-lines/",
                new OnDownloadCompleteListener() {

                    @Override
                    public <T extends ResponseObject> void onDownLoadComplete(T response) {
                        tmpChatlinesPrevious.clear();
                        tmpChatlinesPrevious.addAll(ChatLineObject.getChatLines(response));
                    }
                }, true
        );

        setChatLine(ChatLinesPendingJsonObject.class, "/requested-chat-lines-by-user/",
                new OnDownloadCompleteListener() {

                    @Override
                    public <T extends ResponseObject> void onDownLoadComplete(T response) {
                        tmpChatlinesPending.clear();
                        tmpChatlinesPending.addAll(ChatLineObject.getChatLines(response));
                    }
                }, true
        );

        setChatLine(ChatLinesBlockedJsonObject.class, "/blocked/",
                new OnDownloadCompleteListener() {

                    @Override
                    public <T extends ResponseObject> void onDownLoadComplete(T response) {
                        tmpChatlinesBlocked.clear();
                        tmpChatlinesBlocked.addAll(ChatLineObject.getChatLines(response));
                    }
                }, true
        );
    }

    /**
     * Wraps one endpoint. A success stages the reply on a new worker thread and then counts it. A
     * failure counts it directly, so the round still reaches five and merges using that list's
     * content from before.
     */
    private void setChatLine(Class chatClass, String addonPrefix, final OnDownloadCompleteListener downloadListener, final boolean shouldUpdateProfile) {
        downloadChatlines(chatClass, addonPrefix, new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(final T response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadListener != null) {
                            downloadListener.onDownLoadComplete(response);
                        }

                        // Counted only after the staging list is filled, so the fifth count never
                        // merges a list that is still being written.
                        downloadCompleted(shouldUpdateProfile);
                    }
                }).start();
            }

            @Override
            public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                downloadCompleted(shouldUpdateProfile);
                // if not called yet show error
                if (downloadsCompleted == 0) {
                    Utils.exceptionParser(getMainActivity(), errorJSON);
                }
            }
        });
    }

    /**
     * Builds /users/{own id}{addonPrefix}?t={token} as a GET; chatClass is given as the request's
     * response class, which is the type the listener's response is later handled as.
     */
    private void downloadChatlines(Class chatClass, String addonPrefix, VolleyResponseListener listener) {
        String apiAction = "/users/" + StorageManager.getFromPreference(App.getAppPreferences().ID, 0);
        apiAction += addonPrefix;
        apiAction += "?t=" + StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/mobile-api",
                apiAction,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                chatClass
        );

        UniversalRestClient universalRestClient = new UniversalRestClient(getActivity());

        universalRestClient.setVolleyRequestData(volleyRequestData);

        universalRestClient.setVolleyResponseListener(listener);

        universalRestClient.exec();
    }

    /**
     * Fetches a profile by ID and hands it to profileListener on a worker thread. Then, on the UI
     * thread, it ends the pull indicator and progress, redraws the header, restarts polling and
     * keeps the data for the SQ dialog. Errors end the same indicators and also restart polling.
     */
    private void getUserInfo(final OnProfileInfoLoadedListener profileListener, int id) {
        // start progress
        EventBus.getDefault().post(new ShowProgressEvent(true));
        String apiAction = "/profiles/" + id + "/";
        apiAction += "?t=" + StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/mobile-api",
                apiAction,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                UserProfileJsonObject.class
        );

        // the chat lines may finish downloading after the screen left: the profile still loads into the kept activity
        UniversalRestClient universalRestClient = new UniversalRestClient(getMainActivity());

        universalRestClient.setVolleyRequestData(volleyRequestData);

        universalRestClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(final T response) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (profileListener != null) {
                            profileListener.onProfileInfoLoaded(response);
                        }

                        getMainActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only ends the pull animation when a pull started this
                                        // chain, so a refresh from a button or onActivityResult
                                        // leaves the widget alone.
                                        if (profileRefresh.isRefreshing()) {
                                            profileRefresh.onRefreshComplete();
                                        }
                                        // stop progress
                                        EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                                        // the screen may have left before the reply: then it has nothing to show
                                        if (getActivity() != null) {
                                            setViewInfo();
                                        }

                                        // The polling timer starts here after each profile load;
                                        // startChatlineUpdateTimer itself does nothing unless the
                                        // fragment is resumed and no timer exists.
                                        startChatlineUpdateTimer();

                                        // Set after the header redraw; the SQ dialog reads it on
                                        // tap.
                                        mUserData = ((UserProfileJsonObject) response).data;

                                    }
                                }
                        );
                    }
                }).start();
            }

            @Override
            public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                if (profileRefresh.isRefreshing()) {
                    profileRefresh.onRefreshComplete();
                }
                // stop progress
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), errorJSON);

                // start timer even when error
                startChatlineUpdateTimer();
            }
        });

        universalRestClient.exec();
    }

    /**
     * Local logout happens only after the server confirms sign-out, through the OK button of a
     * dialog that cannot be cancelled; on error only the error is shown and no logout happens
     * here.
     */
    private void userLogOut() {
        // start progress
        EventBus.getDefault().post(new ShowProgressEvent(true));

        // With no stored token this stays null, and the concatenation below appends the text
        // "null".
        String usersAccessToken = StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, null);

        String apiAddon = "/sign-out/";
        apiAddon += "?t=" + usersAccessToken;

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/mobile-api",
                apiAddon,
                Request.Method.POST,
                VolleyRequestData.getDefaultVolleyHeaders(),
                SignOutJsonObject.class
        );

        UniversalRestClient universalRestClient = new UniversalRestClient(getActivity());

        universalRestClient.setVolleyRequestData(volleyRequestData);

        universalRestClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(final T response) {

                // stop progress
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                IcebergDialog errorDialog = new IcebergDialog();

                errorDialog.setTitle(R.string.dialog_title_signed_out);
                errorDialog.setMessage(R.string.dialog_message_signed_out);

                errorDialog.setCancelable(false);
                errorDialog.setPositiveButton(R.string.dialog_button_ok, new IcebergDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick() {

                        WebUtils.logOut(getMainActivity());
                    }
                });

                errorDialog.show(getMainActivity().getSupportFragmentManager());
            }

            @Override
            public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                // stop progress
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), errorJSON);
            }
        });

        universalRestClient.exec();
    }

    /**
     * Sends the new flag as "1" or "0" and then stores the value the server returns, not the
     * requested one, so the section shows the server's state.
     */
    private void updateAcceptingChatlines(boolean accepting) {

        int userId = StorageManager.getFromPreference(App.getAppPreferences().ID, -1);

        // -1 is the fallback for a missing user ID; then neither a request nor a progress
        // indicator is started.
        if (userId == -1) {
            return;
        }
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String usersAccessToken = StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, null);

        String apiAddon = "/users/" + userId + "/";
        apiAddon += "?t=" + usersAccessToken;

        final VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/mobile-api",
                apiAddon,
                Request.Method.POST,
                VolleyRequestData.getEmptyVolleyHeaders(),
                UpdateProfileJsonObject.class
        );

        // The flag travels as a request attribute under the same key that the preferences and the
        // click handler use.
        volleyRequestData.putAttribute("privacyAcceptingChatLineRequests", accepting ? "1" : "0");

        UniversalRestClient universalRestClient = new UniversalRestClient(getActivity());

        universalRestClient.setVolleyRequestData(volleyRequestData);

        universalRestClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(final T response) {
                UpdateProfileJsonObject result = (UpdateProfileJsonObject) response;
                // save privacy changed to prefs
                StorageManager.putInPreference("privacyAcceptingChatLineRequests", result.data.privacyAcceptingChatLineRequests);
                // update profile bar (none once the screen has left before the reply)
                if (getActivity() != null) {
                    // Only the accepting section is redrawn; the rest of the header keeps its
                    // values.
                    setAcceptingChatlinesSection();
                }
                // stop progress
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));

            }

            @Override
            public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                Utils.exceptionParser(getMainActivity(), errorJSON);
                // stop progress
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
            }
        });

        universalRestClient.execWithFile(null);
    }

    /**
     * Each resume restarts the polling that onPause stopped, and tracks a profile page view.
     */
    @Override
    public void onResume() {
        super.onResume();

        startChatlineUpdateTimer();
        Analytics.trackPageView(Pages.PROFILE);
    }

    /**
     * Polls only while resumed and when no timer exists. The first run comes 10 s after
     * scheduling, then runs repeat 7 s apart with fixed delay. Timer uses one thread, and each run
     * blocks until its chain replies, so two poll chains never overlap.
     */
    private void startChatlineUpdateTimer() {
        // a reply that comes after onPause starts no timer: onResume starts it again
        if (updateActiveChatlinesTask == null && isResumed()) {
            updateActiveChatlinesTask = new Timer("Update chat lines");
            updateActiveChatlinesTask.schedule(new TimerTask() {
                // Lock shared by this task's runs and the reply callbacks each run starts.
                Object lock = new Object();
                boolean replied; // set under the lock, so a reply that comes before the wait is not lost

                @Override
                public void run() {
                    final List<ChatLineObject> updatedChatlines = new ArrayList<>();
                    // Reset at the start of each run, since the same TimerTask instance, with its
                    // lock and flag, serves every run.
                    replied = false;

                    // The two lists are fetched one after the other: requested lines are fetched
                    // only after the active request succeeded, so a failed first call skips the
                    // second.
                    downloadChatlines(ChatLinesActiveJsonObject.class, "/active-chat-lines/",
                            new VolleyResponseListener() {
                                @Override
                                public <T extends ResponseObject> void onResponseListener(final T response) {
                                    updatedChatlines.addAll(ChatLineObject.getChatLines(response));
                                    downloadChatlines(ChatLinesRequestedJsonObject.class, "/requested-chat-lines/",
                                            new VolleyResponseListener() {
                                                @Override
                                                public <T extends ResponseObject> void onResponseListener(final T response) {

                                                    updatedChatlines.addAll(ChatLineObject.getChatLines(response));
                                                    final Activity activity = getActivity();

                                                    // Skipped when detached or during a pull refresh, so
                                                    // the refresh's merge is not overwritten; unlike
                                                    // downloadCompleted, the polled items are not sorted
                                                    // and the previous list is not touched.
                                                    if (activity != null && profileRefresh != null && !profileRefresh.isRefreshing()) {
                                                        chatlinesActiveAndRequested.clear();
                                                        chatlinesActiveAndRequested.addAll(updatedChatlines);

                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                adapterActive.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                    // Wakes the timer thread waiting below; every path
                                                    // through the nested callbacks, success or failure,
                                                    // ends in such a notify.
                                                    synchronized (lock) {
                                                        replied = true;
                                                        lock.notify();
                                                    }

                                                }

                                                @Override
                                                public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                                                    synchronized (lock) {
                                                        replied = true;
                                                        lock.notify();
                                                    }
                                                }
                                            });

                                }

                                @Override
                                public void onResponseErrorListener(String errorJSON, String errorMessage, String errorTrace) {
                                    synchronized (lock) {
                                        replied = true;
                                        lock.notify();
                                    }
                                }
                            });

                    // Blocks the timer thread until a callback sets replied; the loop also covers
                    // spurious wake-ups. An interrupt ends the wait without a reply, and the run
                    // returns.
                    synchronized (lock) {
                        try {
                            while (!replied) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }, 10000, 7000);
        }
    }

    /**
     * Timer.cancel stops future runs but lets a run already waiting finish, and that run's reply
     * may still update the active list; resetting to null lets startChatlineUpdateTimer create a
     * new timer.
     */
    private void cancelChatLineUpdateTimer() {
        if (updateActiveChatlinesTask != null) {
            updateActiveChatlinesTask.cancel();
            updateActiveChatlinesTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops whenever the fragment leaves the resumed state; onResume starts it again.
        cancelChatLineUpdateTimer();
    }


    /**
     * Confirms turning acceptance off; only the positive button sends the change, and the negative
     * button has no action attached.
     */
    private void showConfirmDialog() {
        IcebergDialog confirmAcceptingChatlinesDialog = new IcebergDialog();
        confirmAcceptingChatlinesDialog.setVerticalButtonsOrientation(false);
        confirmAcceptingChatlinesDialog.setTitle(getString(R.string.accept_request_turning_off_message));
        confirmAcceptingChatlinesDialog.setPositiveButton(R.string.dialog_button_gotit, new IcebergDialog.OnActionClickListener() {
            @Override
            public void onActionClick() {
                updateAcceptingChatlines(false);
            }
        });

        confirmAcceptingChatlinesDialog.setNegativeButton(R.string.dialog_button_nevermind);

        confirmAcceptingChatlinesDialog.show(getFragmentManager());
    }


}
