/* The app's copy of loopj's request parameters, under the package the app imports: loopj 1.4.4's as they are. */
package com.pelvador.craze.loopj.android.http;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
