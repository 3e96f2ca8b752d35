/* Stand-in for the Facebook SDK's Graph request error; the stand-in's Graph requests never fail, so none is made. */
package com.facebook;

public final class FacebookRequestError {
    private FacebookRequestError() {
    }
}
