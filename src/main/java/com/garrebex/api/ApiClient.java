package com.garrebex.api;

import com.c.a.a.a_2;
import com.c.a.a.ae;
import com.c.a.a.p;
import com.garrebex.util.AppSettings;

public class ApiClient {

    private static String baseUrl = "https://www.todo-api.example/";

    private static a_2 httpClient = new a_2();

    private static ApiClient instance = null;

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    public void register(String userName, String password, String email, p handler) {

        ae params = new ae();
        params.a("userName", userName);
        params.a("password", password);
        params.a("email", email);

        // The client is shared, so each call sets its own value before sending. Account calls use
        // 15000; newDevice and sync use 30000.
        httpClient.a(15000);
        httpClient.a(buildUrl("api/user/reg/"), params, handler);
    }

    public void login(String userName, String password, p handler) {
        ae params = new ae();
        params.a("userName", userName);
        params.a("password", password);

        httpClient.a(15000);
        httpClient.a(buildUrl("api/user/login/"), params, handler);
    }

    public void logout(String deviceToken, p handler) {
        ae params = new ae();
        // Signed-in calls send the stored user name and token under the short keys un and ut.
        params.a("un", AppSettings.getUserName());
        params.a("ut", AppSettings.getUserToken());
        params.a("deviceToken", deviceToken);

        httpClient.a(15000);
        httpClient.a(buildUrl("api/user/logout/"), params, handler);
    }

    public void newDevice(String deviceToken, p handler) {
        ae params = new ae();
        params.a("un", AppSettings.getUserName());
        params.a("ut", AppSettings.getUserToken());
        params.a("deviceToken", deviceToken);

        httpClient.a(30000);
        httpClient.a(buildUrl("api/user/newdevice/"), params, handler);
    }

    public void sync(ae params, p handler) {

        httpClient.a(30000);
        httpClient.a(buildUrl("api/todo/sync/"), params, handler);
    }

    /**
     * baseUrl, or the system property garrebex.api.url that replaces it when set, already ends with
     * a slash, so actions are given without a leading one.
     */
    private static String buildUrl(String action) {
        return System.getProperty("garrebex.api.url", baseUrl) + action;
    }
}
