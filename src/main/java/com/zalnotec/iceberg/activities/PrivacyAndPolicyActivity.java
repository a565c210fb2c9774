/*
 * Shows one of two fixed text resources with a matching title, chosen by an int extra. Any value
 * other than PRIVACY_POLICY, including a missing extra, gives the terms.
 */
package com.zalnotec.iceberg.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.views.IcebergToolbar;

// Shows the terms and conditions or the privacy policy (SHOW_TYPE); the terms link opens it without extras.
public class PrivacyAndPolicyActivity extends IcebergFragmentActivity {

    /**
     * Intent extra key whose int value picks between the two constants below.
     */
    public static final String SHOW_TYPE = "SHOW_TYPE";
    public static final int TERMS_AND_CONDIONS = 0;
    public static final int PRIVACY_POLICY = 1;

    /**
     * Kept in a field because onResume needs it again to pick the page name for analytics.
     */
    private int showType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        showType = getIntent().getIntExtra(SHOW_TYPE, TERMS_AND_CONDIONS);
        boolean privacy = showType == PRIVACY_POLICY;

        IcebergToolbar toolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
        toolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(privacy ? R.string.policy_privacy_title : R.string.policy_terms_title, Gravity.CENTER_VERTICAL);

        ((TextView) findViewById(R.id.tv_privacy_policy_text))
                .setText(privacy ? R.string.policy_privacy_text : R.string.policy_terms_text);
    }

    @Override
    protected void onResume() {
        // Makes the same choice as onCreate, so the tracked page matches the text on screen.
        Analytics.trackPageView(showType == PRIVACY_POLICY ? Pages.PRIVACY_POLICY_SCREEN : Pages.TERMS);
        super.onResume();
    }
}
