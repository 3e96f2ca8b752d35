/*
 * The app's copy of loopj's asynchronous HTTP client, under the package the app imports: loopj
 * 1.4.4's client plus the PATCH requests the app sends. Requests sent without a response handler
 * (fire and forget) get a handler that ignores the answer.
 */
package com.pelvador.craze.loopj.android.http;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    public RequestHandle patch(Context context, String url, HttpEntity entity, String contentType,
                               ResponseHandlerInterface responseHandler) {
        HttpPatch request = new HttpPatch(URI.create(url).normalize());
        if (entity != null) {
            request.setEntity(entity);
        }
        return sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), request, contentType,
                responseHandler, context);
    }

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                        String contentType, ResponseHandlerInterface responseHandler, Context context) {
        if (responseHandler == null) {
            responseHandler = new AsyncHttpResponseHandler();
        }
        return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
    }
}
