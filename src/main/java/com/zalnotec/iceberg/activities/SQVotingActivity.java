/*
 * Collects five star ratings for one participant and posts them, then hands the participant's
 * updated score from the reply back to the caller. The vote button turns on only once every bar
 * has at least one star, and one shared listener rechecks all the bars on each change. MARKS and
 * ratingBars are parallel arrays: the i-th name is sent with the i-th bar's value. On success the
 * activity returns RESULT_OK with USER_ID and USER_SQ and closes; on error it stays open with the
 * ratings still set.
 */
package com.zalnotec.iceberg.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.squareup.picasso.Picasso;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.utils.CircleTransform;
import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergToolbar;

import de.greenrobot.event.EventBus;

// Rates a participant of a past event on five marks (1..5); returns USER_ID and the new USER_SQ.
public class SQVotingActivity extends IcebergFragmentActivity {

    /**
     * Request field names in the same order as ratingBars. Reordering one array without the other
     * sends marks under the wrong names.
     */
    private static final String[] MARKS = {"attended", "likability", "creativity", "presence", "recommendability"};

    /**
     * Both ids default to 0 when missing, and both go into the rating request path.
     */
    private int eventId;
    private int userId;
    private RatingBar[] ratingBars;
    private View btnVote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sq_voting);

        eventId = getIntent().getIntExtra(Extras.EVENT_ID, 0);
        userId = getIntent().getIntExtra(Extras.USER_ID, 0);
        String userName = getIntent().getStringExtra(Extras.USER_NAME);
        // Optional; without an avatar the image view keeps whatever the layout gives it.
        Uri avatar = getIntent().getParcelableExtra(Extras.USER_AVATAR);

        IcebergToolbar toolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
        toolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(R.string.sq_voting_title, Gravity.CENTER_VERTICAL);

        ((TextView) findViewById(R.id.tv_sq_voting_question)).setText(getString(R.string.sq_voting_question, userName));
        if (avatar != null) {
            Picasso.with(this).load(avatar).transform(new CircleTransform())
                    .placeholder(R.drawable.default_avatar_on_fail_load)
                    .into((ImageView) findViewById(R.id.iv_sq_voting_avatar));
        }

        // The order matches MARKS entry by entry.
        ratingBars = new RatingBar[]{
                (RatingBar) findViewById(R.id.rb_sq_voting_attended),
                (RatingBar) findViewById(R.id.rb_sq_voting_likability),
                (RatingBar) findViewById(R.id.rb_sq_voting_creativity),
                (RatingBar) findViewById(R.id.rb_sq_voting_presence),
                (RatingBar) findViewById(R.id.rb_sq_voting_recommendability)};
        // Its starting enabled state comes from the layout; after that only the rating listener
        // changes it.
        btnVote = findViewById(R.id.btn_sq_voting_vote);

        // the vote is possible once every mark is given
        RatingBar.OnRatingBarChangeListener ratingListener = new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                boolean allRated = true;
                for (RatingBar bar : ratingBars) {
                    // Any bar below one star, including an untouched one at 0, clears the flag.
                    // For example, four rated bars and one at 0 leave the button disabled.
                    allRated &= bar.getRating() >= 1;
                }
                btnVote.setEnabled(allRated);
            }
        };
        // One listener serves all bars, because any single change requires the whole set to be
        // rechecked.
        for (RatingBar bar : ratingBars) {
            bar.setOnRatingBarChangeListener(ratingListener);
        }

        btnVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote();
            }
        });
    }

    private void vote() {
        // The base activity receives this event and shows the shared progress dialog.
        EventBus.getDefault().post(new ShowProgressEvent(true));
        String accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/mobile-api",
                "/events/" + eventId + "/ratings/" + userId + "/?t=" + accessToken, Request.Method.POST,
                VolleyRequestData.getDefaultVolleyHeaders(), UserProfileJsonObject.class);
        // Each rating is cast to int, which truncates it. For example, a bar showing 3.5 stars
        // sends "3".
        for (int i = 0; i < MARKS.length; i++) {
            volleyRequestData.putAttribute(MARKS[i], String.valueOf((int) ratingBars[i].getRating()));
        }

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Intent result = new Intent();
                result.putExtra(Extras.USER_ID, userId);
                // The score arrives as text and is parsed to a double for the result extra; a
                // non-numeric value throws inside this callback.
                result.putExtra(Extras.USER_SQ, Double.parseDouble(((UserProfileJsonObject) response).data.sq));
                // RESULT_OK is set only here. Leaving by back or the toolbar arrow returns the
                // default cancelled result with no extras.
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(SQVotingActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }
}
