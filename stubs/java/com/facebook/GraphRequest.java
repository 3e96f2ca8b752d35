/*
 * Stand-in for the Facebook SDK's Graph API request. There is no Facebook here, so every request
 * answers plainly, without Facebook data and without error: a GET gets {"data":[]}, anything else
 * an empty object. executeAsync calls back on the main looper, executeAndWait on the calling
 * thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final HttpMethod mMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        mCallback = callback;
    }

    public GraphResponse executeAndWait() {
        JSONObject body = new JSONObject();
        if (mMethod == HttpMethod.GET) {
            try {
                body.put("data", new JSONArray());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        GraphResponse response = new GraphResponse(body);
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
        return response;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }
}
