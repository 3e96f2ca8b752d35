/* The app's copy of loopj's response handler, under the package the app imports: loopj 1.4.4's handler as it is (callbacks on the looper of the thread that made it; failures carry an HttpResponseException with the status code). */
package com.pelvador.craze.loopj.android.http;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
