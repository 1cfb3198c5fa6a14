// Stand-in for the scrambled asynchronous HTTP client com.c.a.a.a_2: a(int) sets the timeout;
// a(url, params, handler) POSTs the params URL-encoded on a background thread and hands the reply
// (or the failure) to the handler on the main thread.
package com.c.a.a;

import android.os.Handler;
import android.os.Looper;

import b.a.a.a.e_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class a_2 {
    private int timeout = 10000;

    /** Connect and read timeout in milliseconds, for the requests sent after this call. */
    public void a(int timeout) {
        this.timeout = timeout;
    }

    public void a(final String url, ae params, final p handler) {
        final int timeout = this.timeout;
        final byte[] body;
        try {
            body = params.toString().getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        handler.setRequestUri(URI.create(url));
        final Handler mainThread = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                e_2[] headers = null;
                String reply = null;
                Throwable error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setConnectTimeout(timeout);
                        connection.setReadTimeout(timeout);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded; charset=UTF-8");
                        connection.setFixedLengthStreamingMode(body.length);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                        status = connection.getResponseCode();
                        headers = headersOf(connection);
                        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                        reply = in == null ? null : readAll(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | RuntimeException e) {
                    error = e;
                }
                final int statusCode = status;
                final e_2[] replyHeaders = headers;
                final String replyBody = reply;
                final Throwable failure = error;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.handle(statusCode, replyHeaders, replyBody, failure);
                    }
                });
            }
        }, "http-client");
        worker.setDaemon(true);
        worker.start();
    }

    private static e_2[] headersOf(HttpURLConnection connection) {
        List<e_2> headers = new ArrayList<e_2>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    headers.add(new e_2(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new e_2[0]);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
