// Stand-in for the scrambled JSON response handler com.c.a.a.p: com.c.a.a.a_2 hands it the reply,
// it parses the body with org.json and calls the matching a(...) overload (JSON object, JSON array,
// or a failure with status, text and Throwable). a() gives the request URI.
package com.c.a.a;

import android.util.Log;

import b.a.a.a.e_2;

import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class p {
    private static final String TAG = "JsonResponse";

    private URI requestUri;

    public URI a() {
        return requestUri;
    }

    void setRequestUri(URI uri) {
        requestUri = uri;
    }

    public void a(int statusCode, e_2[] headers, JSONObject response) {
        Log.w(TAG, "JSON object reply not handled");
    }

    public void a(int statusCode, e_2[] headers, JSONArray response) {
        Log.w(TAG, "JSON array reply not handled");
    }

    public void a(int statusCode, e_2[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.w(TAG, "failure not handled", throwable);
    }

    public void a(int statusCode, e_2[] headers, Throwable throwable, JSONArray errorResponse) {
        Log.w(TAG, "failure not handled", throwable);
    }

    public void a(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        Log.w(TAG, "failure not handled", throwable);
    }

    /**
     * Called on the main thread with the reply: status 0 and a non-null error when no reply came.
     * A 2xx reply must hold a JSON object or array; anything else is a failure.
     */
    void handle(int statusCode, e_2[] headers, String body, Throwable error) {
        Object json = null;
        Throwable parseError = null;
        if (body != null && !body.trim().isEmpty()) {
            try {
                json = new JSONTokener(body.trim()).nextValue();
            } catch (JSONException e) {
                parseError = e;
            }
        }
        if (error == null && statusCode / 100 == 2) {
            if (json instanceof JSONObject) {
                a(statusCode, headers, (JSONObject) json);
            } else if (json instanceof JSONArray) {
                a(statusCode, headers, (JSONArray) json);
            } else {
                a(statusCode, headers, body, parseError != null ? parseError
                        : new JSONException("Reply is not a JSON object or array: " + body));
            }
            return;
        }
        Throwable failure = error != null ? error : new IOException("HTTP status " + statusCode);
        if (json instanceof JSONObject) {
            a(statusCode, headers, failure, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            a(statusCode, headers, failure, (JSONArray) json);
        } else if (body != null) {
            a(statusCode, headers, body, failure);
        } else {
            a(statusCode, headers, failure, (JSONObject) null);
        }
    }
}
