/*
 * Same request flow as HttpTask, but keeps the caller's progress bar visible from construction
 * until the callback has run.
 */
package com.zensanor.wifirelay;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;

import org.json.JSONObject;

public class HttpTaskUI extends AsyncTask<Void,Void,String> {
    public interface Builder {
        JSONObject getParam();
        String getUrl();
        ProgressBar getProgressBar();
        void Completed(String result);
    }
    public Builder builder = null;
    public HttpTaskUI(Builder builder) {
        this.builder = builder;
        // The bar is shown in the constructor, so the task has to be created on the UI thread,
        // before execute.
        builder.getProgressBar().setVisibility(View.VISIBLE);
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
        // Hidden only after Completed returns, so the bar also covers the callback's work; GONE
        // frees its layout space as well.
        builder.getProgressBar().setVisibility(View.GONE);
    }
}
