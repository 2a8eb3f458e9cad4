package com.quatavan.base.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP calls to the platform's servers (control, community and ads APIs). A POST sends
 * the map as form fields (application/x-www-form-urlencoded), a GET as query parameters. Strings,
 * numbers and booleans go as their text; nested JSON (JsonObject, JsonArray) and lists go as
 * their JSON text, so the request's "params" reaches the server as exactly the text
 * QuatavanApiRequest signed. Null values are left out. Returns the reply body; a status other
 * than 2xx is thrown as an IOException.
 */
public class HttpClient {
    private static final int DEFAULT_TIMEOUT = 30 * 1000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .build();

    public static String get(String url, Map<String, Object> params) throws IOException {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.addQueryParameter(entry.getKey(), fieldValue(entry.getValue()));
            }
        }
        return execute(CLIENT, new Request.Builder().url(builder.build()).get().build());
    }

    public static String post(String url, Map<String, Object> params) throws IOException {
        return post(url, params, null);
    }

    public static String post(String url, Map<String, Object> params, Options options) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.add(entry.getKey(), fieldValue(entry.getValue()));
            }
        }
        OkHttpClient client = CLIENT;
        if (options != null) {
            client = CLIENT.newBuilder()
                    .readTimeout(options.getTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(options.getTimeout(), TimeUnit.MILLISECONDS)
                    .build();
        }
        return execute(client, new Request.Builder().url(url).post(form.build()).build());
    }

    /**
     * The text a field's value is sent as; also used for the fields of OkHttpClientUtil's
     * multipart uploads.
     */
    static String fieldValue(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JsonElement) {
            return value.toString();
        }
        return GSON.toJson(value);
    }

    private static String execute(OkHttpClient client, Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + request.url());
            }
            return response.body().string();
        }
    }
}
