package com.zalnotec.iceberg.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

// Spinner used as an overflow menu; onDetachedFromWindow() is public so callers can close its popup
public class IcebergSpinner extends Spinner {

    public IcebergSpinner(Context context) {
        super(context);
    }

    public IcebergSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overridden only to widen access from protected to public. The behaviour is Spinner's own.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
