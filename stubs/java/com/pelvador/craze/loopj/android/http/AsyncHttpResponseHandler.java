/* The app's copy of loopj's response handler, under the package the app imports: loopj 1.4.4's handler, its replies held until delivered (callbacks on the looper of the thread that made it; failures carry an HttpResponseException with the status code). */
package com.pelvador.craze.loopj.android.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    /*
     * loopj 1.4.4 posts each reply through a Handler that holds this object only weakly, so a
     * reply was lost when the collector ran before the looper took it (the app keeps no other
     * reference to most handlers); posted from here, the pending reply holds the handler.
     */
    private final Handler mHandler = Looper.myLooper() != null ? new Handler() : null;

    @Override
    protected void sendMessage(final Message msg) {
        if (getUseSynchronousMode() || mHandler == null) {
            super.sendMessage(msg);
        } else if (!Thread.currentThread().isInterrupted()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleMessage(msg);
                }
            });
        }
    }
}
