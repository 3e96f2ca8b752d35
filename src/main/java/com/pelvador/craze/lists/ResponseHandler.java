/*
 * Runnable that carries an events count and an adapter count. setParams returns this, so both
 * values can be set in the same expression that hands the handler on.
 */
package com.pelvador.craze.lists;

public abstract class ResponseHandler implements Runnable {


    private int mEventsCount;
    private int mEventAdapterCount;

    public ResponseHandler setParams(int eventsCount, int eventAdapterCount) {

        this.mEventsCount = eventsCount;
        this.mEventAdapterCount = eventAdapterCount;

        return this;
    }

    public int getEventsCount() {
        return mEventsCount;
    }

    public int getEventAdapterCount() {
        return mEventAdapterCount;
    }
}
