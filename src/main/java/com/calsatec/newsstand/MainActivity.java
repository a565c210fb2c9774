/*
 * Hosts the app's main screen: a side drawer picks which fragment fills the content area, and the
 * toolbar is set up to match that fragment. Launches that are not authorized only save any
 * incoming link and close; processData replays that saved link later. Deep links, notification
 * launches and service extras are all turned into simulated drawer clicks, so every screen switch
 * goes through the one click listener. Notification counts come from the network or from EventBus
 * events. They feed the drawer counter and the toolbar, and are posted again as a sticky event for
 * other subscribers.
 */
package com.calsatec.newsstand;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.IcebergFragmentActivity;
import com.zalnotec.iceberg.activities.RequestsActivity;
import com.zalnotec.iceberg.activities.TipActvity;
import com.zalnotec.iceberg.adapters.DrawerAdapter;
import com.zalnotec.iceberg.adapters.DrawerAdapter.DrawerItem;
import com.zalnotec.iceberg.adapters.DrawerAdapter.DrawerItemType;
import com.zalnotec.iceberg.constants.Consts;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.events.NotificationUpdateEvent;
import com.zalnotec.iceberg.events.ShowUserInfoDialogEvent;
import com.zalnotec.iceberg.events.SlideMenuEvent;
import com.zalnotec.iceberg.events.URLSchemeEvent;
import com.zalnotec.iceberg.events.UserBlockedEvent;
import com.zalnotec.iceberg.fragments.BookFragment;
import com.zalnotec.iceberg.fragments.BookingFragment;
import com.zalnotec.iceberg.fragments.EventsFragment;
import com.zalnotec.iceberg.fragments.MeetingFragment;
import com.zalnotec.iceberg.fragments.NotificationsFragment;
import com.zalnotec.iceberg.fragments.ProfileFragment;
import com.zalnotec.iceberg.fragments.view.dialogs.UserQuickInfoDialog;
import com.zalnotec.iceberg.net.requestor.beans.NotificationsJsonObject;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.NotificationService;
import com.zalnotec.iceberg.utils.ResponseReceiver;
import com.zalnotec.iceberg.utils.WebUtils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergToolbar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends IcebergFragmentActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Static, so it is shared by every instance of this activity; onResume checks it for null
     * before reading the current selection.
     */
    private static volatile DrawerAdapter adapter;
    private IcebergToolbar mToolbar;
    /**
     * Last known notification count; it seeds the drawer counter when the items are built and the
     * toolbar count on the Meet and Book screens.
     */
    private int notificationsQ = 0;
    /**
     * Simple class name of the fragment replaced by the most recent drawer switch; it stays empty
     * until a second screen has been shown.
     */
    private String peviousFragment = "";
    /**
     * Fragment currently in the content area; a new instance is created on every drawer switch,
     * never reused.
     */
    private Fragment fragment;
    private ResponseReceiver responseBroadcastReceiver;
    /**
     * Kept in a field so createDrawer can remove the old listener before adding a new one.
     */
    private DrawerLayout.DrawerListener drawerListener;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() here skips init(), so no views exist; only the link data is kept for a later
        // authorized launch.
        if (!WebUtils.isAuthorized(this)) {
            //store the incoming link so processData can handle it later
            if (getIntent().getData() != null) {
                App.getAppPreferences().putString(AppPreferences.URL_SCHEME, getIntent().getDataString());
            }
            finish();
        } else {
            init();
        }
    }


    /**
     * greenrobot EventBus calls onEventMainThread handlers on the main thread, so the handlers
     * below may touch views.
     */
    public void onEventMainThread(SlideMenuEvent event) {
        Log.d("Even", "My event");
    }

    public void onEventMainThread(ShowUserInfoDialogEvent event) {
        UserQuickInfoDialog userQuickInfoDialog = new UserQuickInfoDialog(event.getUserProfileJsonObject(), this);
        userQuickInfoDialog.setShowBadge(event.isShowBadge(), event.getCity());
        userQuickInfoDialog.show(getSupportFragmentManager(), "");
    }

    public void onEventMainThread(UserBlockedEvent event) {
        // Only the Meeting and Events screens hide a blocked user; while any other fragment is
        // shown, the event is ignored.
        if(fragment != null && fragment instanceof MeetingFragment)
        {
            ((MeetingFragment) fragment).hideBlockedUser(event.getUserId(), event.getUserAvatar());
        } else if(fragment != null && fragment instanceof EventsFragment)
        {
            ((EventsFragment) fragment).hideBlockedUser(event.getUserId(), event.getUserAvatar());
        }
    }

    private void initUI() {

        // The toolbar must exist before the drawer, because the drawer's click listener configures
        // mToolbar on every switch.
        initToolBar();
        initDrawer();

        //Show meet fragment on loading unless opened to update notifications
        if (!getIntent().getBooleanExtra(Extras.ACIVITY_UPDATE_NOTIFICATION_MANUALY, false))
            mDrawerList.performItemClick(mDrawerList.getChildAt(0), 0, mDrawerList.getItemIdAtPosition(0));
        // Runs after the default Meet selection, so a deep link's own simulated click replaces it
        // rather than being overridden.
        processData(getIntent());
    }


    private void createDrawer() {
        // Removing the previous listener first means repeated calls, such as those from
        // updateVisualNotifications, leave exactly one listener attached.
        mDrawerLayout.removeDrawerListener(drawerListener);
        drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                showMeetTip();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // An empty peviousFragment means Meet is the first screen shown in this activity,
                // so the earth tip appears only in that case.
                if((fragment instanceof MeetingFragment) && TextUtils.isEmpty(peviousFragment))//show earth info tip dialog
                {
                    showEarthTip();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };
        mDrawerLayout.addDrawerListener(drawerListener);
    }

    public void openDrawer()
    {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    private void showEarthTip()
    {
        // Each tip is shown once: the flag is stored right after launch, and later calls see it
        // set and do nothing.
        if(!StorageManager.getTipState(this, AppPreferences.TIP_EARTH))
        {
            Intent intent = new Intent(this, TipActvity.class);
            intent.putExtra(Extras.TIP_TYPE, TipActvity.TIP_EARTH);
            // Launched through the fragment so the result reaches the fragment's onActivityResult
            // under MeetingFragment's request code; callers must make sure fragment is not null.
            fragment.startActivityForResult(intent, MeetingFragment.TIP_ACTIVITY_REQUEST_CODE);
            StorageManager.storeTipState(this, AppPreferences.TIP_EARTH, true);
        }
    }


    private void showMeetTip()
    {
        if(!StorageManager.getTipState(this, AppPreferences.TIP_MEET))
        {
            Intent intent = new Intent(this, TipActvity.class);
            intent.putExtra(Extras.TIP_TYPE, TipActvity.TIP_MEET);
            startActivity(intent);
            StorageManager.storeTipState(this, AppPreferences.TIP_MEET, true);
        }
    }


    private void initToolBar() {
        mToolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
        mToolbar.setLeftTogglerIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });
    }

    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        createDrawer();

        adapter = new DrawerAdapter(this, getSideMenuItems());
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DrawerItem item = adapter.getItem(position);
                // Section title rows do nothing, and the drawer stays open when one is tapped.
                if (item.getType() != DrawerItemType.TITLE) {

                    // Tapping the item already selected skips the fragment swap and only closes
                    // the drawer.
                    if (adapter.getCurrentItem() != position) {
                        String title = "";
                        Class clazz = item.getClazz();
                        int leftTogglerIcon = R.drawable.ic_menu;
                        int gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                        if (clazz != null) {

                            if (MainActivity.this.fragment != null) {
                                // Recorded before the swap, so it names the outgoing screen. For
                                // example, going from Meet to Profile sets it to
                                // "MeetingFragment".
                                MainActivity.this.peviousFragment = MainActivity.this.fragment.getClass().getSimpleName();
                            }

                            adapter.setCurentItem(position);
                            adapter.notifyDataSetChanged();
                            // Created with no arguments; any deep-link data reaches the new
                            // fragment through the sticky URLSchemeEvent instead.
                            MainActivity.this.fragment = Fragment.instantiate(MainActivity.this, clazz.getName(), null);
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.fl_main_tab_list_view_fragment, MainActivity.this.fragment, item.getTitle());
                            // Allowing state loss lets this run from onResume and onNewIntent
                            // without throwing if state was already saved, but the transaction can
                            // be lost on restore.
                            fragmentTransaction.commitAllowingStateLoss();
                            // The toolbar is reset before each branch turns its own features back
                            // on, so modes from the previous screen do not carry over.
                            mToolbar.resetToolbar(false);
                            if (clazz.getName().equals(ProfileFragment.class.getName())) {
                                leftTogglerIcon = R.drawable.ic_profile;
                                title = "Profile";
                                // Screens other than Meet and Book clear the toolbar count; only
                                // those two show the stored notificationsQ.
                                resetNotificationMode();
                            } else if (clazz.getName().equals(MeetingFragment.class.getName())) {
                                leftTogglerIcon = R.drawable.ic_menu;
                                title = "Anyone up for…";
                                gravity = Gravity.CENTER;
                                mToolbar.setMeetingFragmentMode(true);
                                mToolbar.setCollapseToolbarModeFragmentMode(true);
                                mToolbar.enableRightToggler(true);
                                tryToSetNotificationMode();
                            } else if (clazz.getName().equals(BookFragment.class.getName())) {
                                leftTogglerIcon = R.drawable.ic_menu;
                                title = "Verified Iceberg Providers";
                                gravity = Gravity.CENTER;
                                mToolbar.setCollapseToolbarModeFragmentMode(true);
                                mToolbar.enableSecondRightToggler(true);
                                tryToSetNotificationMode();
                            } else if (clazz.getName().equals(EventsFragment.class.getName())) {
                                leftTogglerIcon = R.drawable.ic_profile;
                                title = getString(R.string.drawer_events);
                                resetNotificationMode();
                            } else if (clazz.getName().equals(BookingFragment.class.getName())) {
                                leftTogglerIcon = R.drawable.ic_profile;
                                title = getString(R.string.drawer_bookings);
                                resetNotificationMode();
                            } else if (clazz.getName().equals(NotificationsFragment.class.getName())) {
                                leftTogglerIcon = R.drawable.ic_notif_white;
                                title = getString(R.string.notifications_title);
                                resetNotificationMode();
                            }
                            // Example: picking Book gives the menu icon, a centered "Verified
                            // Iceberg Providers" title, collapse mode, the second right toggler
                            // and the current count.
                            mToolbar.setLeftTogglerIcon(leftTogglerIcon);
                            mToolbar.setTitle(title, gravity);
                        } else {
                            Toast.makeText(MainActivity.this, "Not implemented", Toast.LENGTH_SHORT).show();
                        }
                    }
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            }
        });
    }

    /**
     * The order of this list defines drawer positions 0 Meet, 1 Book, 2 Notifications, 3 the "You"
     * title, 4 Events, 5 Bookings and 6 Profile. onResume and processData click these positions by
     * number, so reordering items breaks them.
     */
    private List<DrawerItem> getSideMenuItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        //first section
        DrawerItem meet = new DrawerItem(DrawerItemType.ICONED, getString(R.string.drawer_meet), MeetingFragment.class);
        meet.setIcon(R.drawable.ic_meet_reg);
        meet.setIconHighlighted(R.drawable.ic_meet_green);
        items.add(meet);

        DrawerItem book = new DrawerItem(DrawerItemType.ICONED, getString(R.string.drawer_book), BookFragment.class);
        book.setIcon(R.drawable.ic_book_reg);
        book.setIconHighlighted(R.drawable.ic_book_green);
        items.add(book);

        // The only ICONED_COUNTER item; updateVisualNotifications passes a single counter value
        // for it.
        DrawerItem notifications = new DrawerItem(DrawerItemType.ICONED_COUNTER, getString(R.string.drawer_notifications), NotificationsFragment.class);
        notifications.setIcon(R.drawable.ic_notif_reg);
        notifications.setIconHighlighted(R.drawable.ic_notif_green);
        // Uses the count known at build time, which is 0 on a first launch; later updates go
        // through the adapter.
        notifications.setCounter(notificationsQ);
        items.add(notifications);

        //"You" section
        DrawerItem you = new DrawerItem(DrawerItemType.TITLE, getString(R.string.drawer_you), null);
        items.add(you);

        DrawerItem events = new DrawerItem(DrawerItemType.NO_ICON, getString(R.string.drawer_events), EventsFragment.class);
        items.add(events);

        DrawerItem bookings = new DrawerItem(DrawerItemType.NO_ICON, getString(R.string.drawer_bookings), BookingFragment.class);
        items.add(bookings);

        DrawerItem profile = new DrawerItem(DrawerItemType.NO_ICON, getString(R.string.drawer_profile), ProfileFragment.class);
        items.add(profile);

        return items;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    private void init() {
        setContentView(R.layout.activity_main_second);
        initUI();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean handled;
        // Opening the menu while the drawer is open closes the drawer and consumes the event.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
            handled = true;
        } else {
            handled = super.onMenuOpened(featureId, menu);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();

        // Set on launches that come from a notification; initUI skips its default Meet click for
        // these, so the else branch below picks the first screen instead.
        if (intent.getBooleanExtra(Extras.ACIVITY_UPDATE_NOTIFICATION_MANUALY, false)) {
            int id = intent.getIntExtra(Extras.NOTIFICATION_ID, -1);
            // -1 is the default meaning no id: with an id the server dismissal completes first and
            // then the list is refreshed, otherwise it is refreshed at once.
            if (id != -1)
                WebUtils.dismissNotification(id, this, false, new VolleyResponseListener() {

                    public <T extends ResponseObject> void onResponseListener(T response) {
                        updateNotifications();
                    }

                    public void onResponseErrorListener(String exceptionInfo, String tag, String message) {

                    }
                });
            else updateNotifications();
            // The extras are cleared so a later resume with the same intent does not dismiss or
            // refresh again.
            intent.removeExtra(Extras.ACIVITY_UPDATE_NOTIFICATION_MANUALY);
            intent.removeExtra(Extras.NOTIFICATION_ID);
        }

        String fragmentName = intent.getStringExtra(Extras.SERVICE_FRAGMENT);
        /*defining the position of a fragment for selection*/
        if (fragmentName != null && !fragmentName.equals("")) {
            // Positions match getSideMenuItems: Profile is 6, Notifications 2, Bookings 5. Any
            // other name leaves the selection unchanged.
            if (fragmentName.equals(ProfileFragment.class.getSimpleName()))
                mDrawerList.performItemClick(mDrawerList.getChildAt(6), 6, mDrawerList.getItemIdAtPosition(6));
            else if (fragmentName.equals(NotificationsFragment.class.getSimpleName()))
                mDrawerList.performItemClick(mDrawerList.getChildAt(2), 2, mDrawerList.getItemIdAtPosition(2));
            else if (fragmentName.equals(BookingFragment.class.getSimpleName()))
                mDrawerList.performItemClick(mDrawerList.getChildAt(5), 5, mDrawerList.getItemIdAtPosition(5));

        } else {/*select the first drawer item if nothing is selected yet*/
            // getCurrentItem() of -1 means nothing is selected yet, for example after a
            // notification launch skipped the default click.
            if (adapter != null && adapter.getCurrentItem() == -1)
                mDrawerList.performItemClick(mDrawerList.getChildAt(0), 0, mDrawerList.getItemIdAtPosition(0));
        }
        // Removed after use, so later resumes keep whatever screen the user has chosen.
        intent.removeExtra(Extras.SERVICE_FRAGMENT);
    }

    @Override
    protected void onStop() {
        // The receiver stays registered when this stored flag is not 1; the next onStart
        // unregisters it before registering a fresh one.
        if (StorageManager.getFromPreference(Extras.SERVICE_ACTIVITY_BACKGROUND, 0) == 1)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(responseBroadcastReceiver);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Defaults to true, so the first start refreshes notifications once and then clears the
        // flag until something sets it again.
        if (StorageManager.getFromPreference(AppPreferences.APP_HAS_CLOSED, true)) {
            StorageManager.putInPreference(AppPreferences.APP_HAS_CLOSED, false);
            updateNotifications();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseBroadcastReceiver); // a stop under another screen of the app keeps it
        // A new receiver is created on every start, which is why the previous one must be
        // unregistered first.
        responseBroadcastReceiver = new ResponseReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(responseBroadcastReceiver,
                new IntentFilter(Extras.SERVICE_BROADCAST_ACTION));
        // Called on every start; the service is asked to start even if it is already running.
        startService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processData(intent);
    }

    private void processData(Intent intent) {
        // Replays a link saved during an unauthorized launch, but only when the current intent
        // carries no link of its own. The saved link is then removed, so it is applied once.
        if (App.getAppPreferences().getString(AppPreferences.URL_SCHEME, null) != null && intent.getData() == null) {
            intent.setData(Uri.parse(App.getAppPreferences().getString(AppPreferences.URL_SCHEME, null)));
            App.getAppPreferences().removeString(AppPreferences.URL_SCHEME);
        }

        if (intent.getData() != null) {
            // "meet" and "book" switch the drawer to position 0 or 1 and forward the link. "event"
            // and "key-moments" open RequestsActivity with the same URI. Other hosts are ignored.
            if (intent.getData().getHost().equals("meet")) {
                mDrawerList.performItemClick(mDrawerList.getChildAt(0), 0, mDrawerList.getItemIdAtPosition(0));
                prepareSimpleQuery(intent);

            } else if (intent.getData().getHost().equals("book")) {
                mDrawerList.performItemClick(mDrawerList.getChildAt(1), 1, mDrawerList.getItemIdAtPosition(1));
                prepareSimpleQuery(intent);

            } else if (intent.getData().getHost().equals("event")) {
                Intent eventIntent = new Intent(this, RequestsActivity.class);
                eventIntent.setData(intent.getData());
                startActivity(eventIntent);
            } else if (intent.getData().getHost().equals("key-moments")) {
                Intent eventIntent = new Intent(this, RequestsActivity.class);
                eventIntent.setData(intent.getData());
                startActivity(eventIntent);
            }
        }
    }


    private void prepareSimpleQuery(Intent intent) {
        // A link with no query gets default city parameters. For example, a meet link with no
        // query ends up carrying URL_CITY_ID=-9999 and URL_CITY_NAME set to Consts.EARTH.
        if (intent.getData().getQueryParameterNames().isEmpty()) {
            Uri data = intent.getData();
            data = data.buildUpon().appendQueryParameter(Consts.URL_CITY_ID, "-9999")
                    .appendQueryParameter(Consts.URL_CITY_NAME, Consts.EARTH).build();
            intent.setData(data);
        }
        // Sticky, so the fragment that the simulated click just created can still receive it when
        // it subscribes after the post.
        EventBus.getDefault().postSticky(new URLSchemeEvent(intent));
    }

    /**
     * Plain onEvent is delivered on the thread that posted the event, not forced onto the main
     * thread.
     */
    public void onEvent(NotificationUpdateEvent event) {
        if(event.isRequiresUpdate())
        {
            try {
                // Clears stored NotificationUpdateEvent sticky events so an old list is not
                // replayed to later subscribers. Class-cast and null-pointer failures here are
                // swallowed silently.
                while (EventBus.getDefault().removeStickyEvent(NotificationUpdateEvent.class) != null) {
                }
            } catch (Exception e) {
                if (!(e instanceof ClassCastException) && !(e instanceof NullPointerException))
                    e.printStackTrace();
            }

            NotificationsJsonObject resposne = new NotificationsJsonObject();
            resposne.data = event.getNotifications();
            // A list delivered with the event is shown without being posted again (updateFragment
            // false), which avoids an endless repost loop.
            if(resposne.data != null) //use the delivered list, otherwise fetch it
            {
                updateVisualNotifications(resposne, false);
            } else
            {
                updateNotifications();
            }

        }
    }

    public void updateNotifications() {
        WebUtils.getNotifications(this, false, new VolleyResponseListener() {

            public <T extends ResponseObject> void onResponseListener(T response) {
                // The response is cast to NotificationsJsonObject without a check; on error
                // nothing changes and the previous count stays shown.
                updateVisualNotifications((NotificationsJsonObject) response, true);
            }

            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {

            }
        });
    }

    private void updateVisualNotifications(NotificationsJsonObject response, boolean updateFragment)
    {
        // The count is just the size of the list. For example, 3 entries give a drawer counter of
        // 3 and, on Meet or Book, a toolbar count of 3.
        notificationsQ = response.data.size();
        if (adapter != null) {
            adapter.updateCounters(new int[]{notificationsQ});
            adapter.notifyDataSetChanged();
        }
        if (notificationsQ > 0) {
            // Both branches rebuild the drawer listener and redraw the drawer layout.
            createDrawer();
            mDrawerLayout.invalidate();
        }
        else if (notificationsQ == 0) {
            createDrawer();
            mDrawerLayout.invalidate();
        }
        // Matches the click handler: only the Meet and Book screens show a toolbar count, so other
        // screens keep 0.
        if (fragment instanceof MeetingFragment || fragment instanceof BookFragment)
            tryToSetNotificationMode();
        // Only counts fetched from the network are shared as a sticky event; counts that arrived
        // through an event are not posted back.
        if(updateFragment)
        {
            NotificationUpdateEvent event = new NotificationUpdateEvent();
            event.setNotifications(response.data);
            EventBus.getDefault().postSticky(event);
        }
    }

    private void tryToSetNotificationMode() {
        mToolbar.setNotificationCount(notificationsQ);
    }

    private void resetNotificationMode() {
        mToolbar.setNotificationCount(0);
    }

    /**
     * Exposes the toolbar to code outside this activity.
     */
    public IcebergToolbar getToolbar() {
        return mToolbar;
    }
}
