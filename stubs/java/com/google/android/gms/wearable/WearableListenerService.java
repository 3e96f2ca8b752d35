/*
 * Stand-in for Play services wearable's WearableListenerService: the app's subclasses, declared
 * with the action com.google.android.gms.wearable.BIND_LISTENER, are created by the stand-in
 * host (WearableHost) and get messages and data changes through these callbacks on the main
 * looper. Each subclass overrides what it handles.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    private final IBinder mBinder = new Binder();

    /** The host gives the service its Context, as the system does when it starts a service. */
    final void attachHostContext(Context base) {
        attachBaseContext(base);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return BIND_LISTENER_INTENT_ACTION.equals(intent.getAction()) ? mBinder : null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onPeerConnected(Node peer) {
    }
}
