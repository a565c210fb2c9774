/*
 * Lets the user choose check-in and check-out dates, a guest count and a city from a server
 * search, then returns the dates and guest count to the calling screen as the activity result.
 * Each date row opens a DatePicker dialog. The guests row toggles a grid that shares screen space
 * with the results list. Picking a check-in date chains into the check-out picker, and picking a
 * check-out date chains into the guest grid, while chooseFilterSelector keeps at most one row
 * highlighted through the shared selectedFilter id. A city search sends a GET request and fills
 * the results list; tapping a result stores the city id and name in preferences, not in the result
 * intent.
 */
package com.zalnotec.iceberg.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.andexert.calendarlistview.library.DatePickerController;
import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.BookSearchAdapter;
import com.zalnotec.iceberg.adapters.SimpleGuestAdapter;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.fragments.view.dialogs.DatePicker;
import com.zalnotec.iceberg.net.requestor.beans.TravelingCitiesJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.AnimUtils;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SearchBookActivity extends IcebergFragmentActivity {

    private final int checkinLayoutId  = R.id.rl_search_checkin;
    private final int checkoutLayoutId = R.id.rl_search_checkout;
    private final int guestsLayoutId   = R.id.rl_search_guests;
    /**
     * Layout id of the highlighted filter row, or -1 when no row is highlighted.
     */
    private       int selectedFilter;

    private TextView tvCheckInMonth;
    private TextView tvCheckInDay;
    private TextView tvCheckOutMonth;
    private TextView tvCheckOutDay;
    private TextView tvGuestsQ;

    /**
     * Check-in defaults to the moment the activity instance is created.
     */
    private Date mCheckInDate  = new Date();
    private Date mCheckOutDate = new Date(System.currentTimeMillis() + (86400000)); // add 24 hours to now
    /**
     * The guest count is one-based while guest grid positions are zero-based, so the grid index is
     * always mGuestsQ minus one.
     */
    private int    mGuestsQ      = 1;

    private DayPickerView mCalendar;
    private View          vGuestsChoose;
    private ListView      lvResultsList;
    private View          vEmptyResult;

    private EditText etSearch;

    private DatePicker mDatePicker;

    /**
     * Set true only by the accept button. The close button sets it false, and any other path to
     * finish leaves it false, so the caller gets RESULT_CANCELED.
     */
    private boolean acceptFilters = false;


    public SearchBookActivity() {
        // Start with no filter row highlighted.
        selectedFilter = -1;
    }

    @Override
    public void finish() {
        // Only the accept button reaches this branch. The dates go in as Serializable extras and
        // the guest count as an int.
        if (acceptFilters) {
            Intent i = new Intent();
            i.putExtra(Extras.EXTRA_BOOK_CHECKIN,  mCheckInDate);
            i.putExtra(Extras.EXTRA_BOOK_CHECKOUT, mCheckOutDate);
            i.putExtra(Extras.EXTRA_BOOK_GUESTS,   mGuestsQ);
            setResult(RESULT_OK, i);
        }
        else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUpActionBar assigns etSearch, which hideSoftKeyboard uses on every highlight change,
        // so it must run before any filter interaction is possible.
        setContentView(R.layout.activity_search_traveling);

        setUpActionBar();
        setUpFilters();
        setUpContent();
    }

    private void setUpActionBar() {
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptFilters = false;
                finish();
            }
        });
        findViewById(R.id.iv_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptFilters = true;
                finish();
            }
        });

        etSearch = (EditText)findViewById(R.id.et_book_search);

        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hideAll clears the highlight through chooseFilterSelector, which hides the soft
                // keyboard, so the keyboard is shown again afterwards through a delayed post.
                hideAll();
                Handler h = new Handler();

                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        showSoftKeyboard();
                    }
                };
                // Open keyboard with delay
                h.postDelayed(r, 500);
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Capture keyboard "Search" button or Enter key
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String searchText = v.getText().toString();
                    // Empty input starts no search
                    if (!searchText.equals("")) {
                        hideAll();
                        searchCity(searchText);
                    }
                    // Returning true consumes the Search or Enter action even when the field is
                    // empty, so the key is swallowed without starting a search.
                    return true;
                }
                // Any other editor action falls through to default handling.
                return false;
            }
        });

    }

    private void setUpFilters() {
        tvCheckInMonth  = (TextView) findViewById(R.id.tv_search_checkin_date_month);
        tvCheckInDay    = (TextView) findViewById(R.id.tv_search_checkin_date_day);

        tvCheckOutMonth = (TextView) findViewById(R.id.tv_search_checkout_date_month);
        tvCheckOutDay   = (TextView) findViewById(R.id.tv_search_checkout_date_day);

        tvGuestsQ       = (TextView) findViewById(R.id.tv_search_guests_q);

        findViewById(R.id.rl_search_checkin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (selectedFilter == R.id.rl_search_checkin) {
                    // checkin filter already selected -> deselect it and hide calendar
                    mDatePicker.close();
                }
                else {
                    // not selected -> select it and show calendar
                    if (vGuestsChoose.getVisibility() == View.VISIBLE) {
                        hideGuestsLayout();
                    }

                    getDateFromDialog(tvCheckInMonth, tvCheckInDay, true);

                    // selectedFilter differs from this id here, so the call highlights the row
                    // rather than toggling it off.
                    chooseFilterSelector(R.id.rl_search_checkin);
                }
            }
        });

        findViewById(R.id.rl_search_checkout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (selectedFilter == R.id.rl_search_checkout) {
                    // checkout filter already selected -> deselect it and hide calendar
                    mDatePicker.close();
                }
                else {
                    // not selected -> select it and show calendar
                    if (vGuestsChoose.getVisibility() == View.VISIBLE) {
                        hideGuestsLayout();
                    }
                    getDateFromDialog(tvCheckOutMonth, tvCheckOutDay, false);

                    chooseFilterSelector(R.id.rl_search_checkout);
                }
            }
        });

        findViewById(R.id.rl_search_guests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any open picker is closed, whichever date row opened it.
                if (mDatePicker != null && mDatePicker.isVisible()) {
                    mDatePicker.close();
                }

                toggleGuests();

                // Passing the guests id while it is already selected clears it. The highlight
                // therefore follows the grid: the first tap shows the grid and highlights the row,
                // and the second hides the grid and clears the highlight.
                chooseFilterSelector(R.id.rl_search_guests);
            }
        });

        vGuestsChoose = findViewById(R.id.rl_search_guests_dialog);

        GridView gvGuestsList = (GridView)findViewById(R.id.gv_search_guests);

        final SimpleGuestAdapter adapter = new SimpleGuestAdapter(this);

        // Preselects position mGuestsQ minus one, which is position 0 for the default of one
        // guest.
        adapter.setSelected(mGuestsQ-1);

        gvGuestsList.setAdapter(adapter);

        gvGuestsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.setSelected(position);

                // Example: tapping the third cell, position 2, sets three guests, and the label
                // takes the adapter's text for that cell.
                mGuestsQ = position+1;
                tvGuestsQ.setText(adapter.getItem(position));

                // The guest row ends the check-in, check-out, guests chain, so the highlight is
                // cleared and the grid is hidden.
                chooseFilterSelector(-1);
                toggleGuests();
            }
        });

        // Fills the rows with the default dates so the month labels have text when a picker first
        // opens; getDateFromDialog passes the current dates only when that label is not empty.
        splitDate(mCheckInDate,  tvCheckInMonth,  tvCheckInDay);
        splitDate(mCheckOutDate, tvCheckOutMonth, tvCheckOutDay);

        tvGuestsQ.setText(String.valueOf(mGuestsQ));
    }

    private void setUpContent() {
        vEmptyResult  = findViewById(R.id.rl_book_search_empty);
        lvResultsList = (ListView)findViewById(R.id.lv_search_list);

        lvResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookSearchAdapter listAdapter = (BookSearchAdapter)lvResultsList.getAdapter();
                String fullName = listAdapter.getItem(position);
                etSearch.setText(fullName);

                // The adapter's item id is stored as a string city id. City data goes to
                // preferences, not to the activity result.
                StorageManager.putInPreference(Extras.EXTRA_CITY_ID, String.valueOf(listAdapter.getItemId(position)));
                // The stored name is the text before the first comma, for example "Lyon, France"
                // stores "Lyon".
                StorageManager.putInPreference(Extras.EXTRA_CITY_NAME, fullName.substring(0, fullName.indexOf(",")));
            }
        });
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of etSearch, so etSearch must already be assigned.
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        // Focus is requested first so the implicit show request targets the search field.
        etSearch.requestFocus();
        InputMethodManager keyboard = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Moves the highlight in two passes. The first pass restores the old row's white background
     * and normal text colours. The second pass colours the row given by idNewSelected. Passing -1,
     * or the id already highlighted, leaves no row highlighted, so one call both selects a row and
     * toggles it off.
     */
    private void chooseFilterSelector(int idNewSelected) {
        hideSoftKeyboard();
        int idTvDate1, idTvDate2, idTvLabel;
        // -1 marks "no month view". The guests row has only a count and a label, so idTvDate1
        // stays -1 for it and the month colour step is skipped.
        idTvDate1 = -1;
        idTvDate2 = idTvLabel = 0;

        if(selectedFilter != -1) {
            switch (selectedFilter) {
                case R.id.rl_search_checkin:
                    idTvDate1 = R.id.tv_search_checkin_date_month;
                    idTvDate2 = R.id.tv_search_checkin_date_day;
                    idTvLabel = R.id.tv_search_checkin_label;
                    break;
                case R.id.rl_search_checkout:
                    idTvDate1 = R.id.tv_search_checkout_date_month;
                    idTvDate2 = R.id.tv_search_checkout_date_day;
                    idTvLabel = R.id.tv_search_checkout_label;
                    break;
                case R.id.rl_search_guests:
                    idTvDate2 = R.id.tv_search_guests_q;
                    idTvLabel = R.id.tv_search_guests_label;
                    break;
            }

            findViewById(selectedFilter).setBackgroundColor(Color.WHITE);

            ((TextView) findViewById(idTvDate2)).setTextColor(
                    getResources().getColor(R.color.book_search_traveling_filter_date));

            if (idTvDate1 != -1) {
                ((TextView) findViewById(idTvDate1)).setTextColor(
                        getResources().getColor(R.color.book_search_traveling_filter_date));
            }

            ((TextView) findViewById(idTvLabel)).setTextColor(
                    getResources().getColor(R.color.book_search_traveling_filter_label));
        }

        // Reset so that selecting the guests row right after a date row does not recolour the date
        // row's month view still held in idTvDate1.
        idTvDate1 = -1;

        // Example: selectedFilter is the check-in row and idNewSelected is also the check-in row.
        // The first pass restores check-in, this test fails, and selectedFilter ends as -1.
        if (idNewSelected != -1 && idNewSelected != selectedFilter) {
            switch (idNewSelected) {
                case R.id.rl_search_checkin:
                    idTvDate1 = R.id.tv_search_checkin_date_month;
                    idTvDate2 = R.id.tv_search_checkin_date_day;
                    idTvLabel = R.id.tv_search_checkin_label;
                    break;
                case R.id.rl_search_checkout:
                    idTvDate1 = R.id.tv_search_checkout_date_month;
                    idTvDate2 = R.id.tv_search_checkout_date_day;
                    idTvLabel = R.id.tv_search_checkout_label;
                    break;
                case R.id.rl_search_guests:
                    idTvDate2 = R.id.tv_search_guests_q;
                    idTvLabel = R.id.tv_search_guests_label;
                    break;
            }

            findViewById(idNewSelected).setBackgroundColor(
                    getResources().getColor(R.color.book_search_traveling_filter_date));

            ((TextView) findViewById(idTvDate2)).setTextColor(Color.WHITE);

            if (idTvDate1 != -1) {
                ((TextView) findViewById(idTvDate1)).setTextColor(Color.WHITE);
            }

            ((TextView) findViewById(idTvLabel)).setTextColor(
                    getResources().getColor(R.color.book_search_filter_pressed_textcolor));
        }
        else {
            idNewSelected = -1;
        }

        // Stored only after both passes, because the restore pass reads the old value.
        selectedFilter = idNewSelected;
    }

    private void getDateFromView(final TextView targetMonth, final TextView targetDay, final boolean checkIn) {
        if (mCalendar.getVisibility() != View.VISIBLE) {
            AnimUtils.show(mCalendar, 200);
        }

        Date date = checkIn ? mCheckInDate : mCheckOutDate;

        mCalendar.setSelectedDate(date.getTime());
        mCalendar.setController(new DatePickerController() {
            @Override
            public int getMaxYear() {
                return 2040;
            }

            @Override
            public void onDayOfMonthSelected(int year, int month, int day) {
                Date date = null;
                try {
                    date = new SimpleDateFormat("yyyy M dd").parse(String.valueOf(year) + " " + String.valueOf(month + 1) + " " + String.valueOf(day));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                splitDate(date, targetMonth, targetDay);

                if (checkIn) {
                    mCheckInDate = date;
                    chooseFilterSelector(R.id.rl_search_checkout);
                    getDateFromView(tvCheckOutMonth, tvCheckOutDay, false);
                } else {
                    AnimUtils.hide(mCalendar);
                    mCheckOutDate = date;
                    chooseFilterSelector(R.id.rl_search_guests);
                    toggleGuests();
                }
            }

            @Override
            public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
                // range selection is not used
            }
        });
    }

    /**
     * Opens a new DatePicker dialog for check-in or check-out and writes the chosen date into the
     * given month and day views. The arguments carry the current date to preselect.
     */
    private void getDateFromDialog(final TextView targetMonth, final TextView targetDay, final boolean checkIn) {

        // mDatePicker is reassigned below, so an open picker is closed first while the field still
        // refers to it.
        if (mDatePicker != null && mDatePicker.isVisible()) {
            mDatePicker.close();
        }

        mDatePicker = new DatePicker();
        mDatePicker.setCancelable(true);

        Bundle args = new Bundle();
        if (!targetMonth.getText().toString().isEmpty())
        {
            long currentDate;

            if (checkIn)
                currentDate = mCheckInDate.getTime();
            else
                currentDate = mCheckOutDate.getTime();

            args.putLong(DatePicker.EXTRA_SELECTED_DAY, currentDate);

            // Only the check-out dialog receives a first available date, taken from the current
            // check-in date.
            if (!checkIn)
                args.putLong(DatePicker.EXTRA_FIRST_AVAILABLE_DATE, mCheckInDate.getTime());
        }
        args.putBoolean(DatePicker.EXTRA_ALLOW_TOUCH_OUTSIDE, true);

        mDatePicker.setArguments(args);

        mDatePicker.setOnDismissListener(new DatePicker.OnDismissListener() {
            @Override
            public void onDismiss(Date date) {
                // Dismissal clears the highlight. For check-out it also stores and shows the date
                // the dialog reports, while a dismissed check-in dialog leaves mCheckInDate
                // unchanged.
                chooseFilterSelector(-1);

                if (!checkIn) {
                    mCheckOutDate = date;
                    splitDate(date, targetMonth, targetDay);
                }
            }
        });

        mDatePicker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(Date date) {
                splitDate(date, targetMonth, targetDay);

                // A check-in pick chains straight into the check-out dialog with that row
                // highlighted. A check-out pick chains into the guest grid, following the same
                // order as the row taps.
                if(checkIn) {
                    mCheckInDate = date;
                    chooseFilterSelector(R.id.rl_search_checkout);
                    getDateFromDialog(tvCheckOutMonth, tvCheckOutDay, false);
                }
                else {
                    mCheckOutDate = date;
                    chooseFilterSelector(R.id.rl_search_guests);
                    toggleGuests();
                }
            }
        });

        // Shown through the support fragment manager under the tag "Date".
        mDatePicker.show(getSupportFragmentManager(), "Date");
    }

    /**
     * Writes the abbreviated month and the two-digit day in the device locale, for example 5 March
     * becomes "Mar" and "05" in an English locale.
     */
    private void splitDate(Date date, TextView tvMonth, TextView tvDay) {
        tvMonth.setText(Converter.parseDate(date, "MMM", Locale.getDefault()));
        tvDay.setText(Converter.parseDate(date, "dd", Locale.getDefault()));
    }

    /**
     * Called before a search or a tap on the search field, so no picker, guest grid or highlight
     * stays over the results.
     */
    private void hideAll() {
        if (mDatePicker != null && mDatePicker.isVisible()) {
            mDatePicker.close();
        }
        if (vGuestsChoose.getVisibility() == View.VISIBLE) {
            hideGuestsLayout();
        }
        chooseFilterSelector(-1);
    }

    private void searchCity(String query) {

        // The progress indicator is turned on before the request, and both response paths turn it
        // off with a sticky event.
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String accommUrl = "/active-cities/";

        // Example: "New York" becomes "?q=New+York". Java platforms always support "utf-8", so the
        // catch is not expected to run; if it did, the path would be sent without a query.
        try {
            accommUrl += "?q=" + URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.booking-service.example/api",
                accommUrl,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                TravelingCitiesJsonObject.class);

        // The client needs its request data and listener set before exec starts the request.
        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);

        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                TravelingCitiesJsonObject citiesList = (TravelingCitiesJsonObject) response;

                // The empty view is toggled first. A new BookSearchAdapter then replaces the
                // previous results on each response.
                toggleEmpty(citiesList.data.isEmpty());

                lvResultsList.setAdapter(new BookSearchAdapter(SearchBookActivity.this, citiesList.data));

                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String errorTag, String errorMessage) {

                EventBus.getDefault().postSticky(new ShowProgressEvent(false));

                // The error text is passed to Utils.exceptionParser with this activity as its
                // context.
                Utils.exceptionParser(SearchBookActivity.this, exceptionInfo);
            }
        });

        restClient.exec();
    }

    /**
     * Animates only when the state changes. A visible empty view with results is swapped for the
     * list, and a GONE empty view with no results swaps the list out. If the empty view is
     * INVISIBLE, neither branch runs.
     */
    private void toggleEmpty(boolean isEmpty) {
        if (vEmptyResult.getVisibility() == View.VISIBLE && !isEmpty) {
            hideEmptyView();
        }
        else if (vEmptyResult.getVisibility() == View.GONE && isEmpty) {
            showEmptyView();
        }
    }

    private void hideEmptyView() {
        AnimUtils.hideAndShow(vEmptyResult, lvResultsList);
    }

    private void showEmptyView() {
        AnimUtils.hideAndShow(lvResultsList, vEmptyResult);
    }

    /**
     * Any visibility other than GONE, including INVISIBLE, counts as shown and is hidden.
     */
    private void toggleGuests() {
        if (vGuestsChoose.getVisibility() != View.GONE) {
            hideGuestsLayout();
        }
        else {
            showGuestsLayout();
        }
    }

    /**
     * The guest grid and the results list share one area, so hiding the grid brings back the list
     * and showing the grid hides it.
     */
    private void hideGuestsLayout() {
        AnimUtils.hideAndShow(vGuestsChoose, lvResultsList);
    }

    private void showGuestsLayout() {
        AnimUtils.hideAndShow(lvResultsList, vGuestsChoose);
    }

    @Override
    protected void onResume() {
        // The page view is recorded on every resume, not only when the activity is first created.
        Analytics.trackPageView(Pages.PROPERTY_SEARCH);
        super.onResume();
    }
}
