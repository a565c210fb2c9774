/*
 * Shows a list of visibility choices as rows in a radio group and reports the tapped row to the
 * host activity. Callers set the title, options and preselected index through the chaining setters
 * before the dialog is shown, because onCreateView reads those fields once when it builds the
 * rows. A tap checks the row's radio button, sends the row's position in an Intent extra through
 * OnFragmentDialogFinishListener.onDialogFinished, and closes the dialog.
 */
package com.zalnotec.iceberg.fragments.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.rebound.ui.Util;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;

import de.greenrobot.event.EventBus;

public class ChooseEventVisibilityDialog extends DialogFragment {


    /**
     * String resource IDs shown as row labels, in display order; setOptions replaces the whole
     * array.
     */
    private int[] options = {R.string.status_visibility_PUBLIC, R.string.status_visibility_PASSPORT_MEMBERS, R.string.status_visibility_ICEBERG};
    /**
     * Zero-based index of the row checked when the view is built; an index outside the array
     * leaves every row unchecked.
     */
    private int selectedIndex = 0;
    private String title;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Returns this so calls can be chained; takes effect only if called before onCreateView.
     */
    public ChooseEventVisibilityDialog setSelected(int index){
        selectedIndex = index;
        return this;
    }

    public ChooseEventVisibilityDialog setOptions(int[] options){
        this.options = options;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_choose_visibility, null);
        // A null or empty title keeps whatever text the layout provides.
        if(!TextUtils.isEmpty(title)) {
            TextView title = (TextView)rootView.findViewById(R.id.dialog_choose_visibility_title);
            title.setText(this.title);
        }

        final RadioGroup llOptions = (RadioGroup)rootView.findViewById(R.id.ll_visibility_options);
        for(int i=0;i<options.length;i++){
            View item = inflater.inflate(R.layout.item_event_visibility, llOptions, false);
            ((TextView)item.findViewById(R.id.tv_event_vis)).setText(options[i]);
            final RadioButton rb = ((RadioButton)item.findViewById(R.id.rb_event_vis));
            // The button ignores taps itself, so the row's click listener handles selection for
            // the whole row.
            rb.setClickable(false);
            if(i == selectedIndex) rb.setChecked(true);

            // Status values reported to the activity are 1-based
            final int position = i+1;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rb.setChecked(true);
                    // The host activity must implement OnFragmentDialogFinishListener, otherwise
                    // this cast throws ClassCastException on the first tap.
                    OnFragmentDialogFinishListener activity = (OnFragmentDialogFinishListener) getActivity();
                    activity.onDialogFinished(new Intent().putExtra(Extras.EXTRA_STATUS, position));
                    closeDialog();
                }
            });

            llOptions.addView(item);
            // A 24dp spacer goes between rows only, so three options give two spacers and none
            // after the last row.
            if(i < options.length - 1){
                View divider = new View(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPx(24, getResources()));
                divider.setLayoutParams(params);
                llOptions.addView(divider);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // Fixes the dialog width at 220dp and lets its height follow the content.
        getDialog().getWindow().setLayout(Util.dpToPx(220, getResources()), ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    public void closeDialog() {
        dismiss();
        EventBus.getDefault().unregister(this);
    }

    public interface OnFragmentDialogFinishListener {
        void onDialogFinished(Intent data);
    }

    public ChooseEventVisibilityDialog setTitle(String title) {
        this.title = title;
        return this;
    }
}
