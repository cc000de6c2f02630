/*
 * Stand-in for sardine-android (com.thegrizzlylabs.sardine-android), which no Maven registry serves.
 * Written for this project from its callers (util/webdav/MyResponseHandler.kt, WebdavRepo.kt); it
 * holds only the members they use. An HTTP failure of a WebDAV request, with its status code and
 * reason phrase.
 */
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.IOException;

public class SardineException extends IOException {
    private final int statusCode;
    private final String responsePhrase;

    public SardineException(String message, int statusCode, String responsePhrase) {
        super(message);
        this.statusCode = statusCode;
        this.responsePhrase = responsePhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponsePhrase() {
        return responsePhrase;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + " (" + statusCode + " " + responsePhrase + ")";
    }
}
