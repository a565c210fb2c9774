/*
 * Shows a review-and-pay screen for one room chosen from a JSON list of available rooms, then
 * books it. onCreate reads the intent extras into fields, fills the header, dates, price
 * breakdown, guest forms and agreement text, and wires the confirm button. The totals that
 * setupCheckout computes are kept in fields and reused when composeRequest builds the POST body,
 * so setup must run before confirming. Confirming checks the guests and then the card fields in a
 * fixed order, posts the booking, fetches its details and returns to the main screen. A failed
 * post offers an e-mail report with the card data, user data and token masked.
 */
package com.zalnotec.iceberg.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.calsatec.newsstand.MainActivity;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.BookGuestsAdapter;
import com.zalnotec.iceberg.adapters.BookRoomSearchAdapter;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.BookingFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.net.requestor.beans.AvailableRoomsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.BookOrderJSON;
import com.zalnotec.iceberg.net.requestor.beans.BookingDetailsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.BookingJsonResponse;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.TypeFaceSpan;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class BookReviewActivity extends IcebergFragmentActivity {
	/**
	 * Room whose id matches EXTRA_ROOM_ID. It stays null when the rooms extra is missing or no
	 * room matches, and onCreate then skips all setup.
	 */
	private AvailableRoomsJsonObject.Data.Room selectedRoom;
	private Date mCheckIn;
	private Date mCheckOut;
	private int mGuests;

	/**
	 * Whole parsed payload; setupCheckout reads its downpayment percentage and service charge from
	 * here.
	 */
	private AvailableRoomsJsonObject mRooms;
	/**
	 * These three amounts are set together in setupCheckout and read again by composeRequest for
	 * the downpayment and totalPrice attributes.
	 */
	private BigDecimal mServiceCharge;
	private BigDecimal mTotalPrice;
	private BigDecimal mPayableNow;

	/**
	 * Built in setupGuests with the guest count. It checks the guest forms before payment and
	 * supplies their data to the request.
	 */
	private BookGuestsAdapter guestsAdapter;
	/**
	 * Main-thread handler used only to delay focus changes.
	 */
	private Handler mHandler;

	/**
	 * The home (up) item behaves like back. Returning true for every item reports all items as
	 * handled.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_review);
		Utils.showFakeLoader();

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		SpannableString s = new SpannableString(getString(R.string.title_activity_review));
		s.setSpan(new TypeFaceSpan(this, "ProximaNova-Regular.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(s);

		mHandler = new Handler();

		// Must run before the setup calls, because each of them reads the fields this fills.
		getExtras();

		// With no matched room the bare layout stays on screen and the confirm button gets no
		// listener.
		if (selectedRoom != null) {
			setupHeader();
			setupDates();
			setupCheckout();
			setupGuests();
			setupAgreements();
			setupConfirming();
		}
	}

	private void getExtras() {
		String rooms = getIntent().getStringExtra("EXTRA_ROOMS");
		// A room lookup happens only for non-empty rooms JSON; otherwise only the dates and guest
		// count are read.
		if (rooms != null && !rooms.equals("")) {

			mRooms = new Gson().fromJson(rooms, AvailableRoomsJsonObject.class);

			List<AvailableRoomsJsonObject.Data.Room> availableRooms = new ArrayList<AvailableRoomsJsonObject.Data.Room>(mRooms.data.rooms.values());
			// The id arrives as a long extra and is narrowed to int; a missing extra gives -1,
			// which matches no room unless a room has that id.
			int roomId = (int) getIntent().getLongExtra("EXTRA_ROOM_ID", -1);

			// Linear search over the map's values that stops at the first room with a matching id.
			for (AvailableRoomsJsonObject.Data.Room currentRoom : availableRooms) {
				if (currentRoom.id == roomId) {
					selectedRoom = currentRoom;
					break;
				}
			}

			mCheckIn = (Date) getIntent().getSerializableExtra("EXTRA_BOOK_CHECKIN");
			mCheckOut = (Date) getIntent().getSerializableExtra("EXTRA_BOOK_CHECKOUT");
			// A missing guest count becomes -1, and that value flows into the price and guest-form
			// setup unchanged.
			mGuests = getIntent().getIntExtra("EXTRA_BOOK_GUESTS", -1);

			return;
		}

		mCheckIn = (Date) getIntent().getSerializableExtra("EXTRA_BOOK_CHECKIN");
		mCheckOut = (Date) getIntent().getSerializableExtra("EXTRA_BOOK_CHECKOUT");
		mGuests = getIntent().getIntExtra("EXTRA_BOOK_GUESTS", -1);
	}

	private void setupHeader() {
		ImageView ivHeader = (ImageView) findViewById(R.id.iv_book_review_header);

		// The image is loaded only when a path exists; Picasso fetches it asynchronously into the
		// header view.
		String imagePath = selectedRoom.getOriginalImage();
		if (imagePath != null) {
			Picasso.with(this).
					load(Uri.parse(imagePath)).
					into(ivHeader);
		}

		TextView tvProperty = (TextView) findViewById(R.id.tv_book_review_property);
		// Property name comes from the shared App.lastProperty, which must already be set by an
		// earlier screen.
		tvProperty.setText(App.lastProperty.getName());

		TextView tvRoomType = (TextView) findViewById(R.id.tv_book_review_type);
		tvRoomType.setText(selectedRoom.typeLabel);
	}

	private void setupDates() {
		TextView tvCheckinDate = (TextView) findViewById(R.id.tv_review_checkin_date);
		TextView tvCheckinDateDay = (TextView) findViewById(R.id.tv_review_checkin_date_day);

		// Default-locale patterns, for example "Mar 05" for the date line and "Tue" for the
		// weekday line.
		tvCheckinDate.setText(new SimpleDateFormat("MMM dd").format(mCheckIn));
		tvCheckinDateDay.setText(new SimpleDateFormat("EEE").format(mCheckIn));

		TextView tvCheckoutDate = (TextView) findViewById(R.id.tv_review_checkout_date);
		TextView tvCheckoutDateDay = (TextView) findViewById(R.id.tv_review_checkout_date_day);

		tvCheckoutDate.setText(new SimpleDateFormat("MMM dd").format(mCheckOut));
		tvCheckoutDateDay.setText(new SimpleDateFormat("EEE").format(mCheckOut));
	}

	private void setupCheckout() {
		TextView tvOverallLabel = (TextView) findViewById(R.id.tv_book_review_guests_label);
		// Whole nights from the millisecond gap with truncating division; for example, check-in
		// and check-out three days apart at the same hour give 3.
		long night = (mCheckOut.getTime() - mCheckIn.getTime()) / (1000 * 60 * 60 * 24);
		String overall = String.format(getString(R.string.book_review_total_mask), mGuests, night);

		tvOverallLabel.setText(overall);

		TextView tvDepositLabel = (TextView) findViewById(R.id.tv_review_label_deposit);
		// The integer part of the percentage string becomes the label prefix; for example, "20.00"
		// shows as "20".
		tvDepositLabel.setText(mRooms.data.downpayment.percentage.split("\\.")[0] + getString(R.string.book_review_deposit));

		TextView tvOveralPrice = (TextView) findViewById(R.id.tv_review_price_overall);
		TextView tvDepositPrice = (TextView) findViewById(R.id.tv_review_price_deposit);
		TextView tvServicePrice = (TextView) findViewById(R.id.tv_review_price_serv);
		TextView tvPayableNow1 = (TextView) findViewById(R.id.tv_review_price_now);
		TextView tvPayableNow2 = (TextView) findViewById(R.id.tv_review_price_now2);
		TextView tvPayableLater = (TextView) findViewById(R.id.tv_review_price_arrive);

		// Total is rounded up to cents, so 99.991 becomes 100.00.
		mTotalPrice = BookRoomSearchAdapter.getPrice(selectedRoom, mGuests);
		mTotalPrice = mTotalPrice.setScale(2, BigDecimal.ROUND_CEILING);
		mServiceCharge = new BigDecimal(mRooms.data.downpayment.serviceCharge);

		tvOveralPrice.setText("$" + mTotalPrice.toPlainString());

		// Dividing by 100 always terminates, so no rounding mode is needed there. For example, a
		// total of 150.00 at 20 percent gives a deposit of 30.00.
		BigDecimal deposit = mTotalPrice.multiply(new BigDecimal(mRooms.data.downpayment.percentage).divide(new BigDecimal(100))).setScale(2, BigDecimal.ROUND_HALF_UP);
		tvDepositPrice.setText("$" + deposit.toPlainString());

		tvServicePrice.setText("$" + mServiceCharge.toPlainString());

		// Amount charged at booking: deposit plus service charge, for example 30.00 + 5.00 =
		// 35.00.
		mPayableNow = deposit.add(mServiceCharge);
		tvPayableNow1.setText("$" + mPayableNow.toPlainString());
		tvPayableNow2.setText("$" + mPayableNow.toPlainString());

		// Adding the service charge back cancels it, so this equals total minus deposit: 150.00 -
		// 35.00 + 5.00 = 120.00.
		BigDecimal payLater = mTotalPrice.subtract(mPayableNow).add(mServiceCharge);
		tvPayableLater.setText("$" + payLater.toPlainString());
	}

	private void setupGuests() {
		LinearLayout llGuests = (LinearLayout) findViewById(R.id.ll_review_guests);
		guestsAdapter = new BookGuestsAdapter(this, llGuests, mGuests);
	}

	private void setupAgreements() {
		final String agreement1 = String.format(getString(R.string.book_review_agreement_1), App.lastProperty.getName());
		final String agreement2 = getString(R.string.book_review_agreement_2);

		TextView tvAgreement = (TextView) findViewById(R.id.tv_review_agreement);
		tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

		// Two links with app-specific schemes are embedded between the localized sentences;
		// LinkMovementMethod, set above, makes them clickable.
		Spannable s = (Spannable) Html.fromHtml(agreement1 + " <a href='com.zalnotec.iceberg://policies'>policies</a> " + agreement2 + " <a href='com.zalnotec.iceberg://zalnotec.terms'>terms and conditions</a>");

		// Each URLSpan is swapped for the no-underline subclass over the same start and end, so
		// the links keep their targets and only lose the underline.
		URLSpan[] currentSpans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : currentSpans) {
			int spanStart = s.getSpanStart(span);
			int spanEnd = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, spanStart, spanEnd, 0);
		}

		tvAgreement.setText(s);
	}

	/**
	 * Draws links with the default link styling but with underlining switched off after the parent
	 * sets it.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	private void setupConfirming() {

		// The listener is attached only on the path where a room was found.
		findViewById(R.id.btn_review_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAll();
			}
		});
	}

	/**
	 * Checks run guests, card number, name, expiry and code, and stop at the first failure, so at
	 * most one error dialog appears. Focus moves to the failing field, and payment starts only
	 * when every check passes.
	 */
	private void validateAll() {
		// check guests
		if (guestsAdapter.validateGuests()) {
			if (!checkCardNumber()) {
				requestFocus(findViewById(R.id.et_review_payment_card));
			} else if (!checkName()) {
				requestFocus(findViewById(R.id.et_review_payment_name));
			} else if (!checkDate()) {
				requestFocus(findViewById(R.id.et_review_payment_expire));
			} else if (!checkCode()) {
				requestFocus(findViewById(R.id.et_review_payment_code));
			} else {
				confirmPayment();
			}
		}
	}

	private boolean checkCardNumber() {
		boolean pass = false;
		EditText etCardNumber = ((EditText) findViewById(R.id.et_review_payment_card));
		String value = etCardNumber.getText().toString();
		String field = "Card number";

		if (value != null && !value.equals("")) {
			// Non-empty numbers shorter than 7 characters are rejected; for example, "123456"
			// fails and "1234567" passes.
			if (value.length() < 7) {
				IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(getString(R.string.dialog_message_review_invalid_payment), field), R.string.dialog_button_ok).
						show(getSupportFragmentManager());
			} else {
				pass = true;
			}
		} else {
			IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(getString(R.string.dialog_message_review_empty_payment), field), R.string.dialog_button_ok).
					show(getSupportFragmentManager());
		}

		return pass;
	}

	private boolean checkName() {
		// Only emptiness is checked; any non-empty name passes.
		boolean pass = true;
		EditText etCardNumber = ((EditText) findViewById(R.id.et_review_payment_name));
		String value = etCardNumber.getText().toString();
		String field = "Full name";

		if (value == null || value.equals("")) {
			IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(getString(R.string.dialog_message_review_empty_payment), field), R.string.dialog_button_ok).
					show(getSupportFragmentManager());
			pass = false;
		}

		return pass;
	}

	private boolean checkDate() {
		EditText etCardNumber = ((EditText) findViewById(R.id.et_review_payment_expire));
		String value = etCardNumber.getText().toString();
		String field = "Expire date";
		boolean pass;

		if (value == null || value.equals("")) {
			IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(getString(R.string.dialog_message_review_empty_payment), field), R.string.dialog_button_ok).
					show(getSupportFragmentManager());
			pass = false;
		} else {
			// Expects "month/year", for example "07/27" gives ["07", "27"]; "0727" has no slash,
			// yields one part and is rejected.
			String[] month_year = value.split("/");
			if (month_year.length < 2) {
				IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(getString(R.string.dialog_message_review_invalid_payment), field), R.string.dialog_button_ok).
						show(getSupportFragmentManager());
				pass = false;
			} else {
				// remove the spaces around the slash
				month_year[0] = month_year[0].trim();
				month_year[1] = month_year[1].trim();
				// check the date
				if (month_year[1].length() == 3 || month_year[1].length() == 1) {
					// a one- or three-digit year is rejected
					IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(getString(R.string.dialog_message_review_invalid_payment), field), R.string.dialog_button_ok).
							show(getSupportFragmentManager());
					pass = false;
				} else {
					// the year is prefixed with "20" and compared by month against the current month
					String format = "MM yyyy";
					// For example, "07" and "27" become "07 2027", parsed with the month-year
					// pattern.
					Date specifiedDate = Converter.getDate(format, month_year[0] + " " + ("20" + month_year[1]));
					// Today goes through the same month-year text, which drops day and time, so a
					// card expiring in the current month is not earlier than today and passes.
					Date today = Converter.getDate(format, (new SimpleDateFormat(format)).format(new Date()));

					if (specifiedDate.getTime() < today.getTime()) {
						IcebergDialog.getSimpleInstance(R.string.dialog_title_error, R.string.dialog_message_review_expired, R.string.dialog_button_ok).
								show(getSupportFragmentManager());
						pass = false;
					} else {
						pass = true;
					}
				}
			}
		}

		return pass;
	}

	private boolean checkCode() {
		boolean pass = false;
		EditText etCardNumber = ((EditText) findViewById(R.id.et_review_payment_code));
		String value = etCardNumber.getText().toString();
		String field = "Security code";

		if (value != null && !value.equals("")) {
			// Non-empty codes need at least 3 characters; "12" fails and "123" passes.
			if (value.length() < 3) {
				IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(getString(R.string.dialog_message_review_invalid_payment), field), R.string.dialog_button_ok).
						show(getSupportFragmentManager());
			} else {
				pass = true;
			}
		} else {
			IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(getString(R.string.dialog_message_review_empty_payment), field), R.string.dialog_button_ok).
					show(getSupportFragmentManager());
		}

		return pass;
	}

	private void confirmPayment() {
		// Shows progress; every response path below hides it again with a sticky event, which also
		// reaches subscribers that register later.
		EventBus.getDefault().post(new ShowProgressEvent(true));

		int propertyId = App.lastProperty.getId();
		App.getAppPreferences();
		// The stored access token is sent as the query parameter t on the booking URL.
		String token = "?t=" + StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null);

		final VolleyRequestData volleyRequestData = new VolleyRequestData(
				"https://www.booking-service.example/mobile-api", "/properties/" + propertyId + "/bookings/" + token,
				Request.Method.POST, VolleyRequestData.getDefaultVolleyHeaders(), BookingJsonResponse.class
		);

		final UniversalRestClient restClient = new UniversalRestClient(this);
		// The POST body is filled from the screen fields and computed totals before exec sends the
		// request.
		restClient.setVolleyRequestData(composeRequest(volleyRequestData));
		restClient.setVolleyResponseListener(new VolleyResponseListener() {
			@Override
			public <T extends ResponseObject> void onResponseListener(T response) {
				BookingJsonResponse jsonResponse = (BookingJsonResponse) response;
				// The booking event is tracked for every successful response, whether or not it
				// carries data.
				Analytics.trackEvent("Book", App.lastProperty.getLocation().city, App.lastProperty.getName());

				// With a booking id the details are fetched next; without one the app goes
				// straight back to the main screen.
				if (jsonResponse != null && jsonResponse.data != null) {
					openBooking(jsonResponse.data.id);
				} else {
					EventBus.getDefault().postSticky(new ShowProgressEvent(false));

					Intent iHome = new Intent(BookReviewActivity.this, MainActivity.class);
					iHome.putExtra("SERVICE_FRAGMENT", BookingFragment.class.getSimpleName());
					// NEW_TASK with CLEAR_TASK clears the current task, so this review screen is
					// gone and MainActivity becomes the root.
					iHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(iHome);
				}
			}

			@Override
			public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));
				Utils.exceptionParser(BookReviewActivity.this, message);
				String emailMessage = String.format("exceptionInfo: %s\ntag: %s\nmessage: %s", exceptionInfo, tag, message);
				// The same request object, now holding the full body, is passed to the report
				// builder along with the error text.
				sendErrorEmailIntent(volleyRequestData, emailMessage);
			}
		});

		restClient.exec();
	}

	private void openBooking(String bookingId) {

		// The user id falls back to 0 here when none is stored.
		int userId = StorageManager.getFromPreference("id", 0);
		App.getAppPreferences();
		String accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

		final VolleyRequestData volleyRequestData = new VolleyRequestData(
				"https://www.booking-service.example/mobile-api", "/users/" + userId + "/bookings/" + bookingId + "/?t=" + accessToken,
				Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(), BookingDetailsJsonObject.class
		);

		final UniversalRestClient restClient = new UniversalRestClient(this);
		restClient.setVolleyRequestData(volleyRequestData);
		restClient.setVolleyResponseListener(new VolleyResponseListener() {
			@Override
			public <T extends ResponseObject> void onResponseListener(T response) {
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));

				Intent iHome = new Intent(BookReviewActivity.this, MainActivity.class);
				iHome.putExtra("SERVICE_FRAGMENT", BookingFragment.class.getSimpleName());
				iHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// MainActivity is started first and BookingDetails second, so the details screen
				// opens on top of the new main task.
				startActivity(iHome);

				Intent intent = new Intent(BookReviewActivity.this, BookingDetails.class);
				// The parsed response is turned back into JSON for the details screen to read.
				intent.putExtra("BOOKING_DETAILS", new Gson().toJson(response));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_bottom_fast, R.anim.no_change);
			}

			@Override
			public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));

				Intent iHome = new Intent(BookReviewActivity.this, MainActivity.class);
				iHome.putExtra("SERVICE_FRAGMENT", BookingFragment.class.getSimpleName());
				iHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(iHome);
			}
		});

		restClient.exec();
	}

	private void sendErrorEmailIntent(VolleyRequestData volleyRequestData, String exceptionInfo) {
		try {
			Map<String, List<String>> requestParams = volleyRequestData.getAttributes();
			// Replaces the value after "?t=" or "&t=" up to the next "&"; for example,
			// ".../bookings/?t=abc" becomes ".../bookings/?t=***".
			String url = (volleyRequestData.getBaseUrl() + volleyRequestData.getRequestPrefixPath()).replaceAll("([?&]t=)[^&]*", "$1***");
			StringBuilder requestBody = new StringBuilder();

			for (Map.Entry<String, List<String>> entry : requestParams.entrySet()) {
				for (String value : entry.getValue()) {
					// card data and the user's access token are kept out of the report
					String shown = "card".equals(entry.getKey()) || "user".equals(entry.getKey()) ? "***" : value;
					requestBody.append(entry.getKey()).append(":\"").append(shown).append("\",");
				}
			}

			String text = String.format("URL: %s\n\nRequest: %s\n\nResponse: %s", url, requestBody.toString(), exceptionInfo);

			// ACTION_SENDTO with a mailto URI limits the chooser to e-mail apps.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "errors@booking-service.example", null));

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Iceberg booking error report");
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(emailIntent, "Send error report..."));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private VolleyRequestData composeRequest(VolleyRequestData requestData) {
		// Dates are sent as yyyy-MM-dd, for example 2030-07-05.
		requestData.putAttribute("arrival", new SimpleDateFormat("yyyy-MM-dd").format(mCheckIn));

		Map<String, List<BookOrderJSON.RoomInfo>> bookingItems = new HashMap<>();
		// Each date key in the room's date map becomes its own entry holding a one-element list
		// with that day's price data.
		for (Map.Entry<String, AvailableRoomsJsonObject.Data.Room.AviRoom> entry : selectedRoom.dates.entrySet()) {
			List<BookOrderJSON.RoomInfo> days = new ArrayList<>();

			BookOrderJSON.RoomInfo bookingItem = new BookOrderJSON.RoomInfo();
			bookingItem.guestsCount = mGuests;
			bookingItem.roomDetails = selectedRoom.description;
			bookingItem.roomId = selectedRoom.id;
			// setScale(2) without a rounding mode throws ArithmeticException when the price has
			// more than two decimals, so prices must already be in cents.
			bookingItem.pricePerBed = new BigDecimal(entry.getValue().price).setScale(2).toPlainString();

			// A private room's day price is sent as given. A shared room is priced per bed, so
			// 25.00 for 3 guests becomes 75.00.
			if (selectedRoom.isPrivate) {
				bookingItem.pricePerDay = entry.getValue().finalPrice;
			} else {
				bookingItem.pricePerDay = new BigDecimal(entry.getValue().finalPrice).multiply(new BigDecimal(mGuests)).setScale(2).toPlainString();
			}

			// Every day item repeats the whole-stay total, not a per-day amount.
			bookingItem.totalPrice = mTotalPrice.toPlainString();

			days.add(bookingItem);
			bookingItems.put(entry.getKey(), days);
		}
		requestData.putAttribute("bookingItems", new Gson().toJson(bookingItems));

		// card
		BookOrderJSON.CardInfo cardInfo = new BookOrderJSON.CardInfo();

		cardInfo.cardHolder = ((EditText) findViewById(R.id.et_review_payment_name)).getText().toString();

		cardInfo.cardNumber = ((EditText) findViewById(R.id.et_review_payment_card)).getText().toString();
		cardInfo.cardType = getCardType(cardInfo.cardNumber);

		// Relies on checkDate having passed, which guarantees at least two parts; otherwise index
		// 1 would throw.
		String[] cardDate = ((EditText) findViewById(R.id.et_review_payment_expire)).getText().toString().split("/");
		cardInfo.expiryMonth = cardDate[0].trim();
		cardInfo.expiryYear = cardDate[1].trim();

		cardInfo.securityCode = ((EditText) findViewById(R.id.et_review_payment_code)).getText().toString();
		requestData.putAttribute("card", new Gson().toJson(cardInfo));

		requestData.putAttribute("departure", new SimpleDateFormat("yyyy-MM-dd").format(mCheckOut));

		requestData.putAttribute("downpayment", mPayableNow.toPlainString());

		// guests
		List<BookOrderJSON.GuestInfo> guests = new ArrayList<>();
		// One guest entry per form row; password and nationality are always sent empty.
		for (BookGuestsAdapter.Guest guestInfo : guestsAdapter.getAllGuestsData()) {
			BookOrderJSON.GuestInfo guest = new BookOrderJSON.GuestInfo();

			guest.firstName = guestInfo.fName;
			guest.lastName = guestInfo.lName;
			guest.email = guestInfo.eMail;
			guest.gender = guestInfo.mGender;
			guest.estimatedArrivalTime = guestInfo.dArrival;
			guest.password = "";
			guest.contact = guestInfo.mPhone;
			guest.age = guestInfo.mAge;
			guest.nationality = "";

			guests.add(guest);
		}
		requestData.putAttribute("guests", new Gson().toJson(guests));

		// These flat attributes come from the same fields used for display, so the sent totals
		// match the shown ones.
		requestData.putAttribute("guestsCount", String.valueOf(mGuests));
		requestData.putAttribute("property", String.valueOf(App.lastProperty.getId()));
		requestData.putAttribute("specialRequest", ((EditText) findViewById(R.id.et_review_request)).getText().toString());
		requestData.putAttribute("totalPrice", mTotalPrice.toPlainString());

		BookOrderJSON.UserInfo userInfo = new BookOrderJSON.UserInfo();
		App.getAppPreferences();
		// The user id falls back to -1 here, unlike the 0 used in openBooking.
		userInfo.id = StorageManager.getFromPreference(AppPreferences.ID, -1);
		App.getAppPreferences();
		userInfo.accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null);
		requestData.putAttribute("user", new Gson().toJson(userInfo));

		return requestData;
	}

	/**
	 * Matches the raw input against the patterns in order and returns the first brand that fits.
	 * For example, sixteen digits starting with 51 give "MasterCard"; input with spaces or dashes
	 * matches none and gives "Other".
	 */
	private String getCardType(CharSequence input) {
		String pattern1 = "^4[0-9]{12}(?:[0-9]{3})?$"; // Visa
		String pattern2 = "^3[47][0-9]{13}$"; // American express
		String pattern3 = "^5[1-5][0-9]{14}$"; // Mastercard
		String pattern4 = "^6(?:011|5[0-9]{2})[0-9]{12}$"; // Discover

		Pattern pVisa = Pattern.compile(pattern1);
		Pattern pAmExp = Pattern.compile(pattern2);
		Pattern pMasterc = Pattern.compile(pattern3);
		Pattern pDiscover = Pattern.compile(pattern4);

		return pVisa.matcher(input).matches() ? "Visa" :
				pAmExp.matcher(input).matches() ? "American Express" :
						pMasterc.matcher(input).matches() ? "MasterCard" :
								pDiscover.matcher(input).matches() ? "Discover" :
										"Other";
	}

	/**
	 * Focus is requested 100 ms later on the main thread, after the current click handling and
	 * dialog display have returned.
	 */
	private void requestFocus(final View view) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
			}
		}, 100);
	}

	@Override
	protected void onResume() {
		// The page view is recorded on every resume, including returns from other screens.
		Analytics.trackPageView("Property Review Screen");
		super.onResume();
	}
}
