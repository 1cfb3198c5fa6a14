/*
 * Narrows the JSON handler's callbacks to two: each failure variant is reduced to a throwable plus
 * the response as text, and an object success yields just the object. Subclasses implement only
 * those two methods.
 */
package com.garrebex.api;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiResponseHandler extends JsonHttpResponseHandler {

    public abstract void onFailure(Throwable throwable, String response);

    public abstract void onSuccess(JSONObject response);

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // A null error body becomes an empty string here, so the subclass receives text rather
        // than null on this path.
        String response = (errorResponse == null) ? "" : errorResponse.toString();
        onFailure(throwable, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onFailure(throwable, errorResponse.toString());
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(throwable, responseString);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        onSuccess(response);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // An array success never reaches onSuccess(JSONObject); it is only logged as a non-fatal
        // exception, so the subclass gets no callback for it.
        super.onSuccess(statusCode, headers, response);

        // An array response is unexpected; report it together with the request URI
        String msg = String.format("Server returned JSON: %s\nRequesting URI: %s", response.toString(), getRequestURI().toString());
        Crashlytics.logException(new Throwable(msg));
    }
}
