/*
 * Shows the user's notifications as a swipe-to-dismiss list that fades between the list and an
 * empty-state view, and turns a tapped notification into an action. New lists arrive as sticky
 * NotificationUpdateEvent posts on the EventBus while the fragment is started. Each dismissal, of
 * one item or of all through the dismiss view, goes to the server through WebUtils, pauses
 * refreshing through the SERVICE_PAUSED preference, and on success rebroadcasts the adapter's
 * remaining list. Tapping an item dismisses it first and only then runs performAction, which opens
 * a chat line, asks the user to accept or ignore a chat line request, or loads an event through
 * UniversalRestClient. Each network helper shows progress with a ShowProgressEvent before its
 * request and hides it with a sticky one on both success and error.
 */
package com.zalnotec.iceberg.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.calsatec.newsstand.MainActivity;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.ChatLineActivity;
import com.zalnotec.iceberg.activities.MeetingDetailsActivity;
import com.zalnotec.iceberg.activities.NotificationsSettingsActivity;
import com.zalnotec.iceberg.adapters.NotificationsAdapter;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.NotificationUpdateEvent;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.ShowUserInfoDialogEvent;
import com.zalnotec.iceberg.fragments.cards.EventHeader;
import com.zalnotec.iceberg.fragments.interfaces.BaseFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.RoundedTransformation;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.net.requestor.beans.GetEventByIdJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.NotificationsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestDataFactory;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.WebUtils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergToolbar;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NotificationsFragment extends BaseFragment {

    /**
     * Length in milliseconds of every fade run by showList and hideList, since
     * AnimatorSet.setDuration takes milliseconds.
     */
    private final int ANIMATION_DURATION = 350;
    private DynamicListView listView;
    private NotificationsAdapter mAdapter;
    /**
     * Empty-state view; hideList and showList always fade it the opposite way to the list.
     */
    private View vEmptyNotifications;
    private MainActivity mMainActivity;
    private View vDismiss;
    /**
     * True from the start of a server dismissal until its response or error arrives; while set,
     * onEvent drops incoming lists so a refresh cannot put back items that are being removed.
     */
    private boolean dismissingRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        Utils.showFakeLoader();
        mMainActivity = (MainActivity) getActivity();
        IcebergToolbar mIcebergToolbar = mMainActivity.getToolbar();
        // The toolbar belongs to the shared activity, so its right toggler is set to a settings
        // button each time this fragment's view is created.
        mIcebergToolbar.setRightTogglerIcon(R.drawable.ic_settings_white_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NotificationsSettingsActivity.class));
            }
        });

        View root = inflater.inflate(R.layout.fragment_notifications, container, false);
        vDismiss = root.findViewById(R.id.tv_notifications_dismiss);
        vDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null means no single notification: the request goes out with id -1 and the
                // success callback clears the whole adapter.
                dismissNotification(null);
            }
        });

        listView = (DynamicListView) root.findViewById(R.id.lv_notifications);

        listView.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull final ViewGroup listView, @NonNull int[] reverseSortedPositions) {
                // Positions come highest first, so removing each item keeps the lower positions
                // pointing at the right items. The item leaves the adapter here at once for the
                // swipe; the server callback removes it again only if it is still there.
                for (int position : reverseSortedPositions) {
                    NotificationsJsonObject.Notification item = mAdapter.getItem(position);
                    mAdapter.removeItem(item);
                    dismissNotification(item);
                }
            }
        });

        // Created with no list; data arrives later through setList.
        mAdapter = new NotificationsAdapter(getMainActivity(), null);
        mAdapter.setOnSizeChangedListener(new NotificationsAdapter.OnListSizeChangedListener() {
            @Override
            public void onSizeChanged(int newSize) {
                Log.d("Notification Service", "Size changed, new size is " + newSize);
                // Fades run only when the size crosses between zero and non-zero: going from 3 to
                // 2 items changes nothing, going from 1 to 0 calls hideList, and going from 0 to 1
                // calls showList while the list is not yet visible.
                if (newSize > 0) {
                    if (listView.getVisibility() != View.VISIBLE) {
                        showList();
                    }
                } else {
                    if (listView.getVisibility() == View.VISIBLE) {
                        hideList();
                    }
                }
            }
        });
        listView.setAdapter(mAdapter);
        // The alpha animation adapter wraps mAdapter and replaces it as the list's adapter, so
        // items fade in as they appear; reads and removals still go through mAdapter directly.
        AnimationAdapter animCardArrayAdapter = new AlphaInAnimationAdapter(mAdapter);
        animCardArrayAdapter.setAbsListView(listView);
        listView.setAdapter(animCardArrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // performActions is true, so the action for the tapped item runs only after the
                // server confirms the dismissal.
                dismissNotification(mAdapter.getItem(position), true);
            }
        });
        vEmptyNotifications = root.findViewById(R.id.ll_notifications_empty);

        // Padding from the layout is dropped when the display reports no height taken by a soft
        // navigation bar.
        if (deviceNotHasSoftNavigationBar()) {
            root.setPadding(0, 0, 0, 0);
        }

        return root;
    }

    /**
     * Compares the full display height with the height apps may use; they are equal when nothing
     * such as a soft navigation bar takes room. Example: real 1920 and usable 1794 gives false and
     * keeps the padding, while 1920 and 1920 gives true. Below API 17 getRealSize is not
     * available, so the result stays false.
     */
    private boolean deviceNotHasSoftNavigationBar() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { //use this only when android supports API-level 17
            Point realDisplaySize = new Point();
            Point displaySize = new Point();
            mMainActivity.getWindowManager().getDefaultDisplay().getRealSize(realDisplaySize);
            mMainActivity.getWindowManager().getDefaultDisplay().getSize(displaySize);

            if (realDisplaySize.y == displaySize.y) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last sticky NotificationUpdateEvent at once, so the
        // list is filled even if that event was posted before this fragment started; onStop
        // unregisters to balance it.
        EventBus.getDefault().registerSticky(this);
    }

    @SuppressWarnings("unused")
    public void onEvent(NotificationUpdateEvent event) {
        // Takes a list only when the event is not marked as needing an update, the adapter exists
        // and no dismissal is running. It also replaces the list only when the count differs: an
        // adapter of 3 with an event of 3 keeps the current items, while 3 against 4 calls
        // setList.
        if (!event.isRequiresUpdate() && mAdapter != null && !dismissingRunning)
            if (event.getNotifications().size() != mAdapter.getCount())
                setList(event.getNotifications());
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void hideList() {
        // The single-value animators start from each view's current alpha, so the fade works from
        // wherever the views are.
        final ValueAnimator listAnimator = ObjectAnimator.ofFloat(listView, "alpha", 0f);
        final ValueAnimator emptyAnimator = ObjectAnimator.ofFloat(vEmptyNotifications, "alpha", 1f);
        final ValueAnimator dismissAnimator = ObjectAnimator.ofFloat(vDismiss, "alpha", 0f);
        AnimatorSet showEmptySet = new AnimatorSet();
        showEmptySet.setDuration(ANIMATION_DURATION);
        showEmptySet.play(listAnimator).with(emptyAnimator).with(dismissAnimator);
        showEmptySet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Visibility changes only after the fade ends, so the list stays visible, and the
                // check in onSizeChanged still sees it as visible, for the whole fade.
                listView.setVisibility(View.GONE);
                vEmptyNotifications.setVisibility(View.VISIBLE);
                vDismiss.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        showEmptySet.start();
    }

    private void showList() {
        showList(null);
    }

    /**
     * Fades the list and dismiss view in from 0 and the empty view out from 1, then sets final
     * visibility and calls the optional listener once the set ends.
     */
    private void showList(final OnAnimationEndedListener listener) {
        final ValueAnimator listAnimator = ObjectAnimator.ofFloat(listView, "alpha", 0f, 1f);
        final ValueAnimator emptyAnimator = ObjectAnimator.ofFloat(vEmptyNotifications, "alpha", 1f, 0f);
        final ValueAnimator dismissAnimator = ObjectAnimator.ofFloat(vDismiss, "alpha", 0f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_DURATION);
        set.play(listAnimator).with(emptyAnimator).with(dismissAnimator);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                listView.setVisibility(View.VISIBLE);
                vEmptyNotifications.setVisibility(View.GONE);
                vDismiss.setVisibility(View.VISIBLE);
                // Null when called through showList(), which has no follow-up work.
                if (listener != null)
                    listener.onAnimationEnded();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        set.start();
    }

    /**
     * When the list is hidden the data is handed to the adapter only after the fade-in ends, so
     * the list is already visible by the time the new items are in.
     */
    private void setList(final List<NotificationsJsonObject.Notification> notifs) {
        if (listView.getVisibility() != View.VISIBLE) {
            showList(new OnAnimationEndedListener() {
                @Override
                public void onAnimationEnded() {
                    mAdapter.notifyDataSetChanged(notifs);
                }
            });
        } else {
            mAdapter.notifyDataSetChanged(notifs);
        }
    }

    private void dismissNotification(final NotificationsJsonObject.Notification notification) {
        dismissNotification(notification, false);
    }

    /**
     * Sets the pause flag both in the field and in the SERVICE_PAUSED preference before the
     * request, and clears both in whichever callback runs, success or error.
     */
    private void dismissNotification(final NotificationsJsonObject.Notification notification, final boolean performActions) {
        // Ensuring pause AutoRefresh of Service while dismissing notification
        dismissingRunning = true;
        StorageManager.putInPreference("SERVICE_PAUSED", dismissingRunning);

        // Start dismissing itself
        WebUtils.dismissNotification(notification == null ? -1 : notification.id, getMainActivity(), true, new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                if (notification == null) {
                    mAdapter.clear();
                } else {
                    // A swiped item was already removed in onDismiss, so it is removed here only
                    // when the adapter still holds its id.
                    if (mAdapter.getItemById(notification.id) != null) {
                        mAdapter.removeItem(notification);
                    }
                }

                // Old sticky events are cleared so a later sticky registration does not get a list
                // from before the dismissal; the new event is posted non-sticky and marked as
                // needing an update, which makes this fragment's own onEvent ignore it.
                EventBus.getDefault().removeAllStickyEvents();
                final NotificationUpdateEvent event = new NotificationUpdateEvent();
                event.setRequiresUpdate(true);
                event.setNotifications(mAdapter.getList());
                EventBus.getDefault().post(event);
                dismissingRunning = false;
                StorageManager.putInPreference("SERVICE_PAUSED", dismissingRunning);
                // Runs only for item taps; on the clear-all path notification is null and
                // performActions is false.
                if (performActions)
                    performAction(notification);
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                dismissingRunning = false;
                StorageManager.putInPreference("SERVICE_PAUSED", dismissingRunning);
            }
        });
    }


    /**
     * Chooses the action by the type string: a received chat line request opens an accept or
     * ignore dialog, any other type containing chat_line opens the chat line, and types containing
     * event or participant load that event unless the type is event_cancelled. Any other type does
     * nothing.
     */
    private void performAction(final NotificationsJsonObject.Notification item) {
        String type = item.type;
        if (type.contains("chat_line")) {
            if (type.equals("chat_line_request_received")) {
                final IcebergDialog pendingDialog = new IcebergDialog();

                LayoutInflater li = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View titleView = li.inflate(R.layout.dialog_chatline_request, null);

                ImageView blockedAvatar = (ImageView) titleView.findViewById(R.id.iv_blocked_avatar);
                TextView blockedName = (TextView) titleView.findViewById(R.id.tv_blocked_name);

                // The sender's avatar is loaded round-cropped, with a default image on failure;
                // tapping it fetches that user's profile.
                Picasso.with(getMainActivity()).load(Uri.parse(item.additionalData.userAvatar)).fit().centerCrop().placeholder(R.drawable.default_avatar_on_fail_load).transform(new RoundedTransformation(100, 0)).into(blockedAvatar);
                blockedAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getUserInfo(NotificationsJsonObject.getUniqueId(item.ref));
                    }
                });

                blockedName.setText(NotificationsJsonObject.getUniqueName(item.ref));

                pendingDialog.setTitleContent(titleView);
                pendingDialog.setMessage(item.ref.requestMessage);
                // Accepting passes the item so the chat line can be opened once the server
                // confirms.
                pendingDialog.setPositiveButton(R.string.dialog_button_accept_chatline, new IcebergDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick() {
                        proceedIncomingRequest(item.ref.chatLineId, true, item);
                    }
                });
                pendingDialog.setNegativeButton(R.string.dialog_button_ignore_request, new IcebergDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick() {
                        // Ignoring asks once more in a second dialog whose message is filled with
                        // the stored nickname, or user when none is stored; only its yes button
                        // sends the request, with a null item since nothing is opened afterwards.
                        IcebergDialog dialog = new IcebergDialog();
                        dialog.setVerticalButtonsOrientation(false);
                        dialog.setTitle(R.string.dialog_title_ignore_request);

                        String message = getMainActivity().getResources().getString(R.string.dialog_message_ignore_request);
                        message = String.format(message, StorageManager.getFromPreference(App.getAppPreferences().NICKNAME, "user"));

                        dialog.setMessage(message);
                        dialog.setPositiveButton(R.string.dialog_button_ignore_yes, new IcebergDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick() {
                                proceedIncomingRequest(item.ref.chatLineId, false, null);
                            }
                        });
                        dialog.setNegativeButton(R.string.dialog_button_nevermind);
                        dialog.show(getMainActivity().getSupportFragmentManager());
                    }
                });
                pendingDialog.show(getMainActivity().getSupportFragmentManager());
            } else {
                openChatLine(item);
            }
        } else if (type.contains("event") || type.contains("participant")) {
            if (!type.equals("event_cancelled"))
                getEventById(item.ref.eventId, item.additionalData.eventCity);
        }
    }


    /**
     * Opens ChatLineActivity with the other user's id, name and avatar and the chat line id, all
     * taken from the notification.
     */
    private void openChatLine(NotificationsJsonObject.Notification item) {
        Intent chatLineIntent = new Intent(getMainActivity(), ChatLineActivity.class);
        chatLineIntent.putExtra(Extras.EXTRA_CHATLINE_OPONENT_ID, NotificationsJsonObject.getUniqueId(item.ref));
        chatLineIntent.putExtra(Extras.EXTRA_CHATLINE_ID, item.ref.chatLineId);
        chatLineIntent.putExtra(Extras.EXTRA_CHATLINE_OPONENT_NAME, NotificationsJsonObject.getUniqueName(item.ref));
        chatLineIntent.putExtra(Extras.EXTRA_CHATLINE_OPONENT_AVATAR, item.additionalData.userAvatar);
        getMainActivity().startActivity(chatLineIntent);
    }

    /**
     * Accept sends POST and ignore sends PUT to the same path. Example: stored user id 42, chatId
     * 7 and token abc give /users/42/chat-lines/7/?t=abc. The stored id falls back to 0 and the
     * token to an empty string. The request has no response class, and on success the chat line
     * opens only when accepting, so the ignore path may pass a null item.
     */
    public void proceedIncomingRequest(int chatId, final boolean accept, final NotificationsJsonObject.Notification item) {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        final int method = accept ? Request.Method.POST : Request.Method.PUT;
        String postPath = "/users/" + StorageManager.getFromPreference(App.getAppPreferences().ID, 0);
        postPath += "/chat-lines/" + chatId + "/";
        postPath += "?t=" + StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, "");

        final VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.app-server.example/mobile-api", postPath, method, VolleyRequestData.getDefaultVolleyHeaders(), null);

        UniversalRestClient restClient = new UniversalRestClient(getMainActivity());
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                // The hide event is posted sticky, so a subscriber that registers later still
                // learns that progress has ended.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                if (accept) {
                    openChatLine(item);
                }
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), exceptionInfo);
            }
        });
        restClient.exec();
    }

    /**
     * Fetches one event by id; the token is read with a null fallback, put into the path and also
     * passed to fillGetEventByIdJsonObjectData.
     */
    private void getEventById(int eventId, final String city) {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        String postPath;
        String usersAccessToken = StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, null);

        postPath = "/events/" + eventId + "/?t=" + usersAccessToken;

        final VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.app-server.example/mobile-api", postPath, Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(), GetEventByIdJsonObject.class);
        VolleyRequestDataFactory.fillGetEventByIdJsonObjectData(volleyRequestData, usersAccessToken);

        UniversalRestClient restClient = new UniversalRestClient(getMainActivity());
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                GetEventByIdJsonObject eventByIdJsonObject = (GetEventByIdJsonObject) response;
                // The event is kept in App.lastCard as an EventHeader before the activity starts;
                // the intent itself carries only the flag turning off show animations.
                App.lastCard = new EventHeader(getMainActivity(), eventByIdJsonObject.data);
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                final Intent openEventIntent = new Intent(getMainActivity(), MeetingDetailsActivity.class);
                openEventIntent.putExtra(Extras.EXTRA_EVENT_SHOW_ANIMS, false);
                getMainActivity().startActivity(openEventIntent);
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), exceptionInfo);
            }
        });
        restClient.exec();
    }

    /**
     * Loads a profile by id and, on success, posts a ShowUserInfoDialogEvent carrying it; showing
     * the dialog is left to whichever subscriber handles that event.
     */
    private void getUserInfo(int id) {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String postPath = "/profiles/" + id + "/";
        postPath += "?t=" + StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, "");

        final VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.app-server.example/mobile-api", postPath, Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(), UserProfileJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(getMainActivity());
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                UserProfileJsonObject userProfileJsonObject = (UserProfileJsonObject) response;
                EventBus.getDefault().post(new ShowUserInfoDialogEvent(userProfileJsonObject));

            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), exceptionInfo);
            }
        });
        restClient.exec();
    }

    @Override
    public void onResume() {
        // Records a page view each time the fragment resumes, not only when its view is first
        // created.
        Analytics.trackPageView(Pages.NOTIFICATIONS);
        super.onResume();
    }

    /**
     * Callback that showList runs after its fade-in ends, used by setList to defer the adapter
     * update.
     */
    private interface OnAnimationEndedListener {
        void onAnimationEnded();
    }

}
