/*
 * Serves as a try-lock over one volatile flag: synchronized setRunning claims it only when it is
 * free and returns whether it did, and setFinished releases it.
 */
package com.cyvaria.tools;

public class BooleanLock {
    private volatile boolean isLocked;

    public BooleanLock() {
    }

    public synchronized boolean setRunning() {
        if(isLocked) {
            return false;
        }
        isLocked = true;
        return true;
    }

    public boolean isRunning() {
        return isLocked;
    }

    public void setFinished() {
        isLocked = false;
    }

    public boolean isFinished() {
        return !isLocked;
    }
}
