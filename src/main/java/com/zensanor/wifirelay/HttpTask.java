/*
 * Runs one HTTP request on a background thread and hands the response text to the callback on the
 * UI thread.
 */
package com.zensanor.wifirelay;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONObject;

public class HttpTask extends AsyncTask<Void,Void,String> {
    /**
     * Callers supply the URL and JSON parameters, both read on the background thread, and receive
     * the result in Completed.
     */
    public interface Builder {
        JSONObject getParam();
        String getUrl();
        void Completed(String result);
    }
    public Builder builder = null;
    public HttpTask(Builder builder) {
        this.builder = builder;
    }
    @Override
    protected String doInBackground(Void... params) {
        String url = builder.getUrl();
        OkHttp okHttp = new OkHttp();
        String result = null;
        try {
            result = okHttp.excute(url,builder.getParam());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        builder.Completed(s);
    }
}
