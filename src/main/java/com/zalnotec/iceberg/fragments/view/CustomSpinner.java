package com.zalnotec.iceberg.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zalnotec.iceberg.views.IcebergSpinner;

// The overflow-menu spinner of the user info dialog: the same widget as IcebergSpinner
public class CustomSpinner extends IcebergSpinner {

    public CustomSpinner(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor; without it the spinner cannot be
     * declared in XML.
     */
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
