/*
 * Holds one KeyMoments object set at construction; getKeyMoment returns that same reference, and
 * there is no other state.
 */
package com.zalnotec.iceberg.events;

import com.zalnotec.iceberg.net.requestor.beans.KeyMoments;

public class UpdateKeyMomentsList {
    private KeyMoments mKeyMoments;

    public UpdateKeyMomentsList(KeyMoments mKeyMoments) {
        this.mKeyMoments = mKeyMoments;
    }

    public KeyMoments getKeyMoment() {
        return mKeyMoments;
    }
}
