/*
 * Builds a fixed list of on/off notification settings directly into a LinearLayout rather than
 * through a list view. Each of the seven descriptions is paired by index with an entry of the
 * states array, where 1 means on. Toggling a switch writes 1 or 0 back into that same array, which
 * the caller passed in and can read afterwards. setTarget must be called before invalidate, which
 * clears the layout and inflates every row again.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.view.YesNoSwitcher;
import com.zalnotec.iceberg.utils.TypeFaceSpan;

public class NotificationsSettingsAdapter{
    private int[] settingsStates;
    private SpannableString[] settingsDescr;
    private LayoutInflater inflater;
    private LinearLayout mTarget;
    private Context mContext;

    /**
     * states needs at least seven entries, one for each description below, in the same order.
     */
    public NotificationsSettingsAdapter(Context context, int[] states) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        settingsStates = states;
        mContext = context;

        Resources resources = context.getResources();

        settingsDescr = new SpannableString[]{
                convertToSpannable(resources.getString(R.string.notifications_settings_event_joined)),
                convertToSpannable(resources.getString(R.string.notifications_settings_event_requested)),
                convertToSpannable(resources.getString(R.string.notifications_settings_event_unjoined)),
                convertToSpannable(resources.getString(R.string.notifications_settings_event_cancelled)),
                convertToSpannable(resources.getString(R.string.notifications_settings_event_comment)),
                convertToSpannable(resources.getString(R.string.notifications_settings_chatline_request_received)),
                convertToSpannable(resources.getString(R.string.notifications_settings_chatline_message))
        };


    }

    public void setTarget(LinearLayout v) {
        mTarget = v;
        invalidate();
    }

    public void invalidate() {
        mTarget.removeAllViews();

        for (int i=0; i<settingsDescr.length; i++) {
            View item = getView(i, mTarget);

            if (i == settingsDescr.length - 1) {                               // no divider after the last item

                item.findViewById(R.id.v_notifications_settings_divider).setVisibility(View.GONE);
            }

            mTarget.addView(item);
        }
    }

    public int getCount() {
        return settingsDescr.length;
    }

    public int getItem(int i) {
        return settingsStates[i];
    }

    private View getView(final int i, ViewGroup parent) {
        View view =  inflater.inflate(R.layout.item_notifications_settings, parent, false);

        TextView tvDescr = (TextView) view.findViewById(R.id.tv_notification_settings_descr);
        tvDescr.setText(settingsDescr[i]);

        YesNoSwitcher switcher = (YesNoSwitcher) view.findViewById(R.id.sw_notifications_settings_switch);
        // Only the value 1 turns a switch on; any other value shows it off.
        if (getItem(i) == 1) {
            switcher.setOn();
        } else {
            switcher.setOff();
        }

        switcher.setOnToggleChanged(new YesNoSwitcher.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // i is captured for each row, so each switch updates only its own entry.
                settingsStates[i] = on ? 1 : 0;
            }
        });

        return view;
    }

    /**
     * Removes the two commas from the string and sets the text between them in bold and the rest
     * in regular. Example: "A,BC,D" has its first comma at 1 and its last at 4, so endBOLD is 3.
     * In "ABCD" that makes "A" regular, "BC" bold and "D" regular; the minus one makes up for the
     * first comma being removed.
     */
    private SpannableString convertToSpannable(String title) {
        int startBOLD = title.indexOf(",");
        int endBOLD   = title.lastIndexOf(",") - 1;

        String replace = title.replace(",", "");
        SpannableString content = new SpannableString(replace);
        content.setSpan(new TypeFaceSpan(mContext, "ProximaNova-Regular.otf"), 0, startBOLD, 0);
        content.setSpan(new TypeFaceSpan(mContext, "ProximaNova-Bold.otf"), startBOLD, endBOLD, 0);
        content.setSpan(new TypeFaceSpan(mContext, "ProximaNova-Regular.otf"), endBOLD, content.length(), 0);

        return content;
    }
}
