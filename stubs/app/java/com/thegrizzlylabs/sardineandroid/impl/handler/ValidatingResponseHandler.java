/*
 * Stand-in for sardine-android (com.thegrizzlylabs.sardine-android), which no Maven registry serves.
 * Written for this project from its only caller, util/webdav/MyResponseHandler.kt: the base of a
 * handler that checks an OkHttp response and turns it into a result of type T.
 */
package com.thegrizzlylabs.sardineandroid.impl.handler;

import java.io.IOException;

import okhttp3.Response;

public abstract class ValidatingResponseHandler<T> {
    public abstract T handleResponse(Response response) throws IOException;
}
