package com.zalnotec.iceberg.events;

/** Tells the event details screen whether the unjoin action is available. */
public class ShowUnjoinButton {
    private final boolean enable;

    public ShowUnjoinButton(boolean enable) {
        // true makes the unjoin action available.
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
