/*
 * Builds a rounded alert dialog with a title, a message, an optional extra message and up to three
 * buttons, all configured through setters before it is shown. The setters only store text, views
 * and listeners in fields. onCreateView reads those fields once to fill in or hide parts of a base
 * layout, so changes made after the view exists have no effect until it is rebuilt. Each button
 * runs its listener, if one is set, and then dismisses the dialog. The getSimpleInstance factories
 * cover the common one-button case, and show adds the dialog through a fragment transaction that
 * tolerates lost state.
 */
package com.zalnotec.iceberg.fragments.view.dialogs;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.views.noghteh.JustifiedTextView;

public class IcebergDialog extends RoundedDialog {

    /**
     * The title and message views are kept as fields, while the other views are looked up as
     * locals in onCreateView.
     */
    private  JustifiedTextView mTitle;
    private  JustifiedTextView mMessage;
    /**
     * Optional caller-supplied views used in place of, or alongside, the title and message text.
     */
    private  View mContentTitle;
    private  View mContentMessage;

    private  String textTitle = null;
    private  String textMessage = null;
    private  String textExtraMessage = null;

    private  String textPositive = null;
    private  String textNegative = null;
    private  String textNeutral = null;

    private  OnActionClickListener lPositive;
    private  OnActionClickListener lNegative;
    private  OnActionClickListener lNeutral;

    private  int mTitleGravity = -1;
    private  int mMessageGravity = -1;

    /**
     * True stacks the buttons with margin views between them; false lays them side by side and
     * drops the neutral button.
     */
    private  boolean isVertical = true;

    public IcebergDialog() {
    }

    public static IcebergDialog getSimpleInstance(int titleResId, String message, int positiveResId) {
        IcebergDialog simple = new IcebergDialog();
        simple.setTitle(titleResId);
        simple.setMessage(message);
        simple.setPositiveButton(positiveResId);
        return simple;
    }

    public static IcebergDialog getSimpleInstance(String title, String message, int positiveResId) {
        IcebergDialog simple = new IcebergDialog();
        simple.setTitle(title);
        simple.setMessage(message);
        simple.setPositiveButton(positiveResId);
        return simple;
    }

    public static IcebergDialog getSimpleInstance(int titleResId, int messResId, int positiveResId) {
        IcebergDialog simple = new IcebergDialog();
        simple.setTitle(titleResId);
        simple.setMessage(messResId);
        simple.setPositiveButton(positiveResId);
        return simple;
    }

    public static IcebergDialog getSimpleInstance(String message, int positiveResId) {
        IcebergDialog simple = new IcebergDialog();
        // setTitle ignores an empty string, so this leaves textTitle null and the title area
        // hidden unless a title view is set.
        simple.setTitle("");
        simple.setMessage(message);
        simple.setPositiveButton(positiveResId);
        return simple;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_iceberg_base, container, false);

        mTitle = (JustifiedTextView) root.findViewById(R.id.tv_dialog_title);
        mMessage = (JustifiedTextView) root.findViewById(R.id.tv_dialog_message);
        TextView mExtraMessage = (TextView) root.findViewById(R.id.tv_dialog_extra_mess);

        LinearLayout mTitleContainer = (LinearLayout) root.findViewById(R.id.ll_dialog_title_container);
        LinearLayout mMessageContainer = (LinearLayout) root.findViewById(R.id.ll_dialog_message_container);
        LinearLayout mButtonContainer = (LinearLayout) root.findViewById(R.id.ll_dialog_buttons_container);

        Button mPositiveButton = (Button) root.findViewById(R.id.btn_dialog_positive);
        Button mNegativeButton = (Button) root.findViewById(R.id.btn_dialog_negative);
        Button mNeutralButton = (Button) root.findViewById(R.id.btn_dialog_neutral);

        View mMessageDivider = root.findViewById(R.id.v_dialog_message_divider);
        View mButtonDivider1 = root.findViewById(R.id.v_dialog_button_margin);
        View mButtonDivider2 = root.findViewById(R.id.v_dialog_button_margin2);


        // Fonts are loaded from assets each time the view is created, so these font files must
        // exist under assets/fonts.
        mTitle.setAlignment(Paint.Align.LEFT);
        mTitle.setTypeFace(Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Semibold.otf"));
        mMessage.setAlignment(Paint.Align.LEFT);
        mMessage.setTypeFace(Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Regular.otf"));


        // The title area and the divider under it are removed only when there is neither title
        // text nor a custom title view.
        if (TextUtils.isEmpty(textTitle) && mContentTitle == null) {
            mTitleContainer.setVisibility(View.GONE);
            mMessageDivider.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(textTitle)) {
            mTitle.setVisibility(View.GONE);
        }

        // Title text takes precedence: a custom title view is added only when no title text was
        // set.
        if (textTitle != null) {
            mTitle.setText(textTitle);
        } else if (mContentTitle != null) {
            mTitleContainer.addView(mContentTitle);
        }


        if (mContentMessage != null) {
            // Index 0 puts the custom message view above the message text inside the container.
            mMessageContainer.addView(mContentMessage, 0);
        }

        if (textMessage != null) {
            mMessage.setText(textMessage);
        } else mMessage.setVisibility(View.GONE);

        // An empty message string still sets the text above, but with no custom view the whole
        // message container is hidden.
        if (TextUtils.isEmpty(textMessage) && mContentMessage == null) {
            mMessageDivider.setVisibility(View.GONE);
            mMessageContainer.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams btnParams = null;
        // Horizontal mode gives each button weight 1 at the fixed dimension height, with both
        // buttons sharing one LayoutParams object, and hides the margin views.
        if (!isVertical) {
            mButtonDivider1.setVisibility(View.GONE);
            mButtonDivider2.setVisibility(View.GONE);
            mButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
            int height = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_base_button_height);
            btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            btnParams.weight = 1;
        }

        if (btnParams != null) {
            mPositiveButton.setLayoutParams(btnParams);
            mPositiveButton.setBackgroundResource(R.drawable.dialog_btn_negative_left);
            mPositiveButton.setTextColor(getActivity().getResources().getColor(R.color.dialog_base_button_negative_textcolor));
        }
        // The positive button is always visible, even when no text was set.
        mPositiveButton.setText(textPositive);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss; with a null listener the button only
                // dismisses.
                if (lPositive != null) lPositive.onActionClick();
                dismiss();
            }
        });

        if (textNegative != null) {
            if (btnParams != null) {
                mNegativeButton.setLayoutParams(btnParams);
                mNegativeButton.setBackgroundResource(R.drawable.dialog_btn_positive_right);
                mNegativeButton.setTextColor(getActivity().getResources().getColor(R.color.dialog_base_button_positive_textcolor));
            }
            mNegativeButton.setText(textNegative);
            mNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lNegative != null) lNegative.onActionClick();
                    dismiss();
                }
            });
        } else {
            // Without negative text, both the button and the margin view after it are hidden.
            mNegativeButton.setVisibility(View.GONE);
            mButtonDivider1.setVisibility(View.GONE);
        }

        // The neutral button is only shown in the vertical layout
        if (btnParams == null) {
            if (textNeutral != null) {
                if (btnParams != null) {
                    mNeutralButton.setLayoutParams(btnParams);
                    mButtonDivider2.setVisibility(View.VISIBLE);
                }

                mNeutralButton.setText(textNeutral);
                mNeutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (lNeutral != null) lNeutral.onActionClick();
                        dismiss();
                    }
                });
            } else {
                mNeutralButton.setVisibility(View.GONE);
                mButtonDivider2.setVisibility(View.GONE);
            }
        } else {
            mNeutralButton.setVisibility(View.GONE);
            mButtonDivider2.setVisibility(View.GONE);
        }

        // The extra message line appears only when text was set; an empty string still makes it
        // visible.
        if (textExtraMessage != null) {
            mExtraMessage.setText(textExtraMessage);
            mExtraMessage.setVisibility(View.VISIBLE);
        } else {
            mExtraMessage.setVisibility(View.GONE);
        }

        return root;
    }

    public void setTitle(int resId) {
        // Strings are resolved through the application context, so these setters work before the
        // dialog is attached to an activity.
        setTitle(App.getContext().getResources().getString(resId));
    }

    /**
     * A null or empty title is ignored and keeps any title set earlier.
     */
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title))
            textTitle = title.toString();
    }

    public void setTitleContent(View v) {
        mContentTitle = v;
    }

    public void setMessage(int resId) {
        setMessage(App.getContext().getString(resId));
    }

    public void setMessage(String mess) {
        textMessage = mess;
    }

    public void setMessageContent(View v) {
        mContentMessage = v;
    }

    public void setExtraMessage(int resId) {
        setExtraMessage(App.getContext().getString(resId));
    }

    public void setExtraMessage(String mess) {
        textExtraMessage = mess;
    }

    public void setNegativeButton(int resId) {
        setNegativeButton(App.getContext().getResources().getString(resId));
    }

    /**
     * Setting the text alone clears any listener set earlier, so the button then only dismisses.
     */
    public void setNegativeButton(String text) {
        textNegative = text;
        lNegative = null;
    }

    public void setNegativeButton(int resId, OnActionClickListener listener) {
        setNegativeButton(App.getContext().getResources().getString(resId), listener);
    }

    public void setNegativeButton(String text, OnActionClickListener listener) {
        textNegative = text;
        lNegative = listener;
    }

    public void setPositiveButton(int resId) {
        setPositiveButton(App.getContext().getResources().getString(resId));
    }

    /**
     * As with the negative button, a text-only call drops any earlier listener.
     */
    public void setPositiveButton(String text) {
        textPositive = text;
        lPositive = null;
    }

    public void setPositiveButton(int resId, OnActionClickListener listener) {
        setPositiveButton(App.getContext().getResources().getString(resId), listener);
    }

    public void setPositiveButton(String text, OnActionClickListener listener) {
        textPositive = text;
        lPositive = listener;
    }

    public void setNeutralButton(int resId) {
        setNeutralButton(App.getContext().getResources().getString(resId));
    }

    public void setNeutralButton(String text) {
        textNeutral = text;
        lNeutral = null;
    }

    public void setNeutralButton(int resId, OnActionClickListener listener) {
        setNeutralButton(App.getContext().getResources().getString(resId), listener);
    }

    public void setNeutralButton(String text, OnActionClickListener listener) {
        textNeutral = text;
        lNeutral = listener;
    }

    public void setTitleGravity(int gravity) {
        mTitleGravity = gravity;
    }

    public void setmMessageGravity(int gravity) {
        mMessageGravity = gravity;
    }

    public void setVerticalButtonsOrientation(boolean b) {
        isVertical = b;
    }

    /**
     * Adds the fragment under the tag "IcebergDialog" with commitAllowingStateLoss, so it can be
     * shown after the host has saved its state. An IllegalStateException from the transaction is
     * logged at debug level instead of being thrown.
     */
    public void show(FragmentManager manager) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, "IcebergDialog");
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("IcebergDialog", e.getMessage());
        }
    }

    public interface OnActionClickListener {
        void onActionClick();
    }
}
