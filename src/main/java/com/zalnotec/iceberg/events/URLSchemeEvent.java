/*
 * Wraps one Intent given at construction and returns it unchanged from getIntent.
 */
package com.zalnotec.iceberg.events;

import android.content.Intent;

public class URLSchemeEvent {
    private Intent intent;

    public URLSchemeEvent(Intent i) {
        intent = i;
    }

    public Intent getIntent() {
        return intent;
    }
}
