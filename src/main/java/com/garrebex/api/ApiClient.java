package com.garrebex.api;

import com.garrebex.util.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ApiClient {

    private static String baseUrl = "https://www.todo-api.example/";

    /**
     * One client is shared by all requests, so each method sets the timeout just before posting;
     * that setting then stays on the client for whatever call comes next.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();

    private static ApiClient instance = null;

    /**
     * Instances carry no state of their own; the client and base URL are static, so every instance
     * behaves the same.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    public void register(String userName, String password, String email, JsonHttpResponseHandler handler) {

        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("password", password);
        params.put("email", email);

        httpClient.setTimeout(15000);
        httpClient.post(buildUrl("api/user/reg/"), params, handler);
    }

    public void login(String userName, String password, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("password", password);

        httpClient.setTimeout(15000);
        httpClient.post(buildUrl("api/user/login/"), params, handler);
    }

    public void logout(String deviceToken, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("un", AppSettings.getUserName());
        params.put("ut", AppSettings.getUserToken());
        params.put("deviceToken", deviceToken);

        httpClient.setTimeout(15000);
        httpClient.post(buildUrl("api/user/logout/"), params, handler);
    }

    public void newDevice(String deviceToken, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("un", AppSettings.getUserName());
        params.put("ut", AppSettings.getUserToken());
        params.put("deviceToken", deviceToken);

        // Device registration and sync get 30 seconds, twice the 15 seconds used for the register,
        // login and logout calls.
        httpClient.setTimeout(30000);
        httpClient.post(buildUrl("api/user/newdevice/"), params, handler);
    }

    public void sync(RequestParams params, JsonHttpResponseHandler handler) {

        httpClient.setTimeout(30000);
        httpClient.post(buildUrl("api/todo/sync/"), params, handler);
    }

    /**
     * baseUrl, or the system property garrebex.api.url that replaces it when set, already ends with
     * a slash, so actions are given without a leading one.
     */
    private static String buildUrl(String action) {
        return System.getProperty("garrebex.api.url", baseUrl) + action;
    }
}
