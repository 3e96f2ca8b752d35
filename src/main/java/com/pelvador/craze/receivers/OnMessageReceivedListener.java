/*
 * Message callbacks; the service calls onError for error-path messages and onMessageReceived for
 * recommendation messages.
 */
package com.pelvador.craze.receivers;

import com.google.android.gms.wearable.MessageEvent;

public abstract class OnMessageReceivedListener extends BaseThingReceivedListener {
    public abstract void onMessageReceived(MessageEvent messageEvent);
    public abstract void onError(MessageEvent messageEvent);
}
