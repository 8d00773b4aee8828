/*
 * Sends one blocking form POST in which every key of the JSON object becomes a form field holding
 * its value as text, and returns the reply body as a string.
 */
package com.zensanor.wifirelay;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Posts the fields of a JSONObject as a form and returns the response body.
 */
public class OkHttp {
    /**
     * One client shared by every instance, so all calls share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public String excute(String url, JSONObject param) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        Iterator<String> keys = param.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            form.add(key, param.optString(key));
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // The response is closed once the body is read; the body is returned whatever the HTTP
        // status, and network failures surface as IOException.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
