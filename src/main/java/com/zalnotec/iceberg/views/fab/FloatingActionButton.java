package com.zalnotec.iceberg.views.fab;

import android.content.Context;
import android.util.AttributeSet;

// The app's floating action button: the melnykov one under the app's own name
public class FloatingActionButton extends com.melnykov.fab.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
