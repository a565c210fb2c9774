package com.zalnotec.iceberg.fragments.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialog without title and with a transparent window, so the content's own rounded
 * background shows. Content comes from setRootView or from a subclass's onCreateView.
 */
public class RoundedDialog extends DialogFragment {

    /**
     * This is held only in memory and is not saved, so a recreated fragment starts with it null.
     */
    private View rootView;
    private DialogInterface.OnCancelListener onCancelListener;

    /**
     * The framework needs the empty public constructor to recreate the fragment.
     */
    public RoundedDialog() {
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set. The transparent window
        // background lets the content's rounded corners show instead of a rectangle.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // recreated (rotation, process restore) without setRootView: nothing to show, so no dialog and it closes
        if (rootView == null) {
            setShowsDialog(false);
            dismiss();
        }
        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener runs after DialogFragment's own cancel handling, and only if one was set.
        if (onCancelListener != null) onCancelListener.onCancel(dialog);
    }
}
