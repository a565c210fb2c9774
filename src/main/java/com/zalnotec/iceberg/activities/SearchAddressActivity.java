/*
 * Lets the user pick an address from geocoder results shown in a list. On start it looks up the
 * location passed in the launch intent. After that, text typed into the action-bar field is sent
 * to a GeoAddressator, whose callback swaps the results into the adapter on the UI thread. Tapping
 * a row passes that Address to a static listener and finishes the activity. onCreate must run
 * iniUi first, because the other two setup steps use the views it finds.
 */
package com.zalnotec.iceberg.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.GeoAddressator;

import java.util.ArrayList;

public class SearchAddressActivity extends Activity {

	private Location userLocation;
	private ListView lvAddressItemsSearchActivity;
	private ChangeAddressAdapter addressAdapter;
	private GeoAddressator addressator;
	private ArrayList<String> stringArrayList;
	private EditText etEnterAddressSearchActivity;

	private ArrayList<Address> items;
    /**
     * Static, so it is shared by every instance and must be set through
     * setOnSearchAddressActivityListener before a row is tapped; the row click calls it without a
     * null check.
     */
    private static OnSearchAddressActivityListener onSearchAddressActivityListener;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first leaves Close as the only item in the menu.
		menu.clear();
		MenuItem item = menu.add("Close");
		item.setIcon(R.drawable.ic_xclear);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                closeActivity();
                return true;
            }
        });
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_address);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// This may stay null when no extras are passed; then no lookup happens at start, and
			// clearing the search field does nothing.
			userLocation = (Location) extras.get(Extras.EXTRA_LOCATION);
		}
		iniUi();
		iniListeners();
		iniListView();
	}

	private void iniUi() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_search_address, null);
		// The field is looked up on the inflated action-bar view, not through the activity's
		// findViewById, because it is not part of the content layout.
		etEnterAddressSearchActivity = (EditText) v.findViewById(R.id.et_enter_address_search_activity);
		actionBar.setCustomView(v);
		lvAddressItemsSearchActivity = (ListView) findViewById(R.id.lv_address_items_search_activity);
	}

	private void iniListeners() {
		etEnterAddressSearchActivity.addTextChangedListener(mTextEditorWatcher);
		lvAddressItemsSearchActivity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener receives the Address from the adapter's current list before the
                // activity finishes.
                onSearchAddressActivityListener.onGetAddress(addressAdapter.getItem(position));
                closeActivity();
			}
		});
	}

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Only text longer than three characters triggers a text lookup: "Main" searches,
			// "Mai" does not. Lengths one to three leave the previous results shown. An empty
			// field falls back to the user's location, if there is one.
			if (s.length() > 3)
				addressator.getAddress(String.valueOf(etEnterAddressSearchActivity
						.getText()));
			else if (s.length() == 0)
				if (userLocation != null)
					addressator.getAddress(userLocation);
		}
	};
	private String TAG=SearchAddressActivity.class.getName();


	private void iniListView() {
		ArrayList<Address> address = new ArrayList<Address>();
		// Built here, after iniListeners has already registered the text watcher that calls it.
		addressator = new GeoAddressator(getApplicationContext());
		addressator
				.setOnGeoAddressatorListener(new GeoAddressator.OnGeoAddressatorListener() {
					@Override
					public void onGetAddress(final ArrayList<Address> addresses) {
						// the list is swapped on the UI thread, together with its notification
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The adapter's list reference is replaced, not added to, so each
								// result set fully replaces the last one.
								addressAdapter.addresses = addresses;
								addressAdapter.notifyDataSetChanged();
							}
						});

					}
				});
		// The adapter starts with an empty list, so getCount is 0 until the first results arrive.
		addressAdapter = new ChangeAddressAdapter(address, getLayoutInflater());
		lvAddressItemsSearchActivity.setAdapter(addressAdapter);
		if (userLocation != null)
			addressator.getAddress(userLocation);
	}

	public class ChangeAddressAdapter extends BaseAdapter {
		private ArrayList<Address> addresses;
		private LayoutInflater inflater;
		private TextView title, subtitle;

		public ChangeAddressAdapter(ArrayList<Address> _adresses,
				LayoutInflater inflater) {
			addresses = _adresses;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return addresses.size();
		}

		@Override
		public Address getItem(int position) {
			return addresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids change whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored; the title and
			// subtitle fields only hold the views of the last row built.
			View item = inflater.inflate(R.layout.item_search_address, parent,
					false);
			title = (TextView) item
					.findViewById(R.id.tv_search_adress_item_title);
			title.setText(addresses.get(position).getFeatureName());
			subtitle = (TextView) item
					.findViewById(R.id.tv_search_adress_item_sub_title);
			subtitle.setText(formatSubTitleAddress(addresses.get(position)));
			return item;
		}

		/**
		 * Joins non-empty street, number, sub-locality, locality, admin area and country, each
		 * followed by ", " except country. For example, street "Main St", number "5", locality
		 * "Springfield" and no country give "Main St, 5, Springfield, ".
		 */
		private String formatSubTitleAddress(Address foundAddress) {

			String countryName = foundAddress.getCountryName();
			String state = foundAddress.getAdminArea();
			String venue = foundAddress.getFeatureName();
			String city = foundAddress.getSubLocality();
			String locality = foundAddress.getLocality();
			String mainAddress = foundAddress.getThoroughfare(); // street
			String number = foundAddress.getSubThoroughfare();

			StringBuffer addressStringBuff = new StringBuffer();

			if (mainAddress != null && !mainAddress.equals(""))
				addressStringBuff.append(mainAddress + ", ");
			if (number != null && !number.equals(""))
				addressStringBuff.append(number + ", ");
			if (city != null && !city.equals(""))
				addressStringBuff.append(city + ", ");
			if (locality != null && !locality.equals(""))
				addressStringBuff.append(locality + ", ");
			if (state != null && !state.equals(""))
				addressStringBuff.append(state + ", ");
			if (countryName != null && !countryName.equals(""))
				addressStringBuff.append(countryName);

			return addressStringBuff.toString();

		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_CANCELED is set before finishing, so the caller sees a cancel when the user
		// leaves with Back.
		setResult(RESULT_CANCELED);
		closeActivity();
		super.onBackPressed();
	}

    private void closeActivity(){
        finish();
    }

    public interface OnSearchAddressActivityListener{
        public void onGetAddress(Address address);
    }

    public static void setOnSearchAddressActivityListener(OnSearchAddressActivityListener onSearchAddressActivityListener) {
        SearchAddressActivity.onSearchAddressActivityListener = onSearchAddressActivityListener;
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so returning to this screen records another page view.
        Analytics.trackPageView(Pages.PROPOSE_EVENT_SEARCH_ADDRESS);
        super.onResume();
    }
}
