/*
 * Holds a one-way used flag; the service skips listeners once markAsUsed is called.
 */
package com.pelvador.craze.receivers;

public abstract class BaseThingReceivedListener {
    private boolean mHasBeenUsed = false;

    public void markAsUsed() {
        mHasBeenUsed = true;
    }

    public boolean hasBeenUsed() {
        return mHasBeenUsed;
    }
}
