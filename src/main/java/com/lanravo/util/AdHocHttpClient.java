/*
 * Sends blocking GETs through the OkHttpClient it is given, adding If-None-Match with the ETag the
 * LanravoManager holds for the URL and storing the new ETag from each 200 reply. A network failure
 * never throws out of get: it becomes a locally built 404 whose message is the exception's.
 * defaultResponse builds the same kind of response for callers that have no request.
 */
package com.lanravo.util;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.PreferencesManager;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Synchronous GETs that keep each URL's ETag in the LanravoManager, so an unchanged resource
 * comes back as 304.
 */
public class AdHocHttpClient {

    private static final String TAG = "AD_HOC_HTTP_CLIENT";
    /**
     * Stands in on responses that were never sent; nothing requests it.
     */
    private static final String UNSENT_REQUEST_URL = "http://localhost/";

    private final OkHttpClient mClient;

    public AdHocHttpClient(OkHttpClient client) {
        mClient = client;
    }

    /**
     * ETags are kept under the request's URL, the key that FileUpdate clears on a failure.
     */
    public Response get(String url) {
        // Request.Builder.url throws IllegalArgumentException for an unparsable URL, before any
        // request.
        Request.Builder builder = new Request.Builder().url(url);
        String key = builder.build().url().toString();
        PreferencesManager.LanravoManager lanravoManager = LanravoApplicationDelegate.getLanravoPreferencesManager();
        // Null before the application's onCreate has run; then no ETag is sent or stored.
        String storedETag = lanravoManager != null ? lanravoManager.getETag(key) : null;
        if (storedETag != null) {
            builder.header("If-None-Match", storedETag);
        }
        Request request = builder.build();
        try {
            Response response = mClient.newCall(request).execute();
            String eTag = response.header("ETag");
            // A 304 keeps the stored ETag, since only a 200 carrying one replaces it.
            if (response.code() == 200 && eTag != null && lanravoManager != null) {
                lanravoManager.updateETag(key, eTag);
            }
            return response;
        } catch (IOException e) {
            ContraUtils.log(TAG, "e", e, "get failed: " + key);
            // The 404 carries the real request, so callers see which URL failed.
            return defaultResponse(request, e.getMessage());
        }
    }

    /**
     * A 404 with the message and an empty body, built here and never sent.
     */
    public Response defaultResponse(String message) {
        return defaultResponse(new Request.Builder().url(UNSENT_REQUEST_URL).build(), message);
    }

    private Response defaultResponse(Request request, String message) {
        // String.valueOf turns a null message into the text null.
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(404)
                .message(String.valueOf(message))
                .body(ResponseBody.create(MediaType.get("text/plain"), ""))
                .build();
    }
}
