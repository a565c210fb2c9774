/*
 * Shows the policies of the property held in App.lastProperty. The action bar title is a string
 * resource filled with the property's name and drawn in a ProximaNova font span. The cancellation,
 * general and payment policy texts are copied into three text views. App.lastProperty must be set
 * before this screen is created, because onCreate reads it twice.
 */
package com.zalnotec.iceberg.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.cards.Property;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.TypeFaceSpan;

public class BookPolicyActivity extends IcebergFragmentActivity {
    
    /**
     * Every menu item counts as handled, because the method always returns true, but only the up
     * (home) button does anything: it runs the normal back behaviour.
     */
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
        setContentView(R.layout.activity_property_policies);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        String title = String.format(getString(R.string.title_activity_review), App.lastProperty.getName());
        final SpannableString spannableTitle = new SpannableString(title);
        // The span runs from index 0 to the title's length, so every character of the title gets
        // the font.
        spannableTitle.setSpan(new TypeFaceSpan(this, "ProximaNova-Regular.otf"), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannableTitle);
        
        TextView tvCancellation = (TextView) findViewById(R.id.tv_booking_details_cancellation_policy);
        TextView tvGeneral = (TextView) findViewById(R.id.tv_booking_details_general_policy);
        TextView tvPayment = (TextView) findViewById(R.id.tv_booking_details_payment_policy);
        Property.PrivacyPolicies policies = App.lastProperty.getPolicies();
        
        tvCancellation.setText(policies.cancelletion);
        tvGeneral.setText(policies.general);
        tvPayment.setText(policies.payment);
    }
}
