package com.pelvador.craze.lists;

/**
 * Callback for hosts that react to a change in filtered results.
 */
public abstract class OnFiltersChangedListener {


    public OnFiltersChangedListener() {}

    /**
     *  This method is called when the state of filtered results has changed, and the host may want to
     *  perform some action
     */
    public abstract void onFiltersChanged();

}
