package com.zensanor.wifirelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import org.jsoup.Jsoup;

/**
 * Compares the installed version name with the one shown on the Play Store page. The result is 1
 * when the store is newer, 0 when it is not, and -1 on any failure. Every result ends by finishing
 * the activity.
 */
public class Version extends AsyncTask<String, Void, Integer> {

    Activity activity;
    String package_name;
    int delay_seconds;


    public Version(Activity activity, String package_name, int delay_seconds) {
        this.activity = activity;
        this.package_name = package_name;
        this.delay_seconds = delay_seconds;
    }


    /* remove dots and convert in long value
     * compare value in server and application
     * if server has newest one
     * go to play store to update app
     */
    private long value(String str) {
        String strPreSplit = str.trim();
        if (strPreSplit.contains(".")) {
            int lastIndexDot = strPreSplit.lastIndexOf(".");
            // Each dot-separated part takes two decimal digits. For example, "1.2.3" gives
            // (1*100+2)*100+3 = 10203. A part of 100 or more spills into the part before it.
            return value(strPreSplit.substring(0, lastIndexDot)) * 100 + value(strPreSplit.substring(lastIndexDot + 1));
        } else {
            // An empty or non-numeric part throws NumberFormatException. doInBackground catches it
            // and returns -1.
            return Long.valueOf(strPreSplit);
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        String currentVersion;
        String newVersion;

        // No network, the 30 s timeout, a page where the selector matches nothing (first() returns
        // null), or an unparsable version all end in -1.
        try {

            /* get version name recent of build */
            currentVersion = activity.getApplicationContext().getPackageManager().getPackageInfo(package_name, 0).versionName;

            /* get version name in google play store */
            newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + package_name + "&hl=vi")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .get()
                    .select("div.xyOfqd > div:gt(2) > span.htlgb")
                    .first()
                    .text();

            // Both names get ".0" parts up to the same count, so "1.1" compares as "1.1.0".
            while (currentVersion.split("\\.").length < newVersion.split("\\.").length) currentVersion += ".0";
            while (newVersion.split("\\.").length < currentVersion.split("\\.").length) newVersion += ".0";

            /* some log to debug */
            Log.e("CURVERSION", String.valueOf(value(currentVersion)));
            Log.e("NEWVERSION", String.valueOf(value(newVersion)));
            // Only a strictly higher store version counts. An equal one gives 0.
            if (value(currentVersion) < value(newVersion)) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) { //if device have no web connection, exception be called
            e.printStackTrace();
            Log.e("JSOUP_ERR", e.getMessage());
        }

        return -1;

    }

    @Override
    protected void onPostExecute(final Integer result) {
        super.onPostExecute(result);

        if (result == 1) {
            // The dialog cannot be cancelled, so one of the two buttons must be chosen. Both
            // buttons finish the activity.
            new AlertDialog.Builder(activity)   //show dialog to notice device to update application when have new one
                    .setTitle("Cập nhật")
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.LABEL_NEW_VERSION)
                    .setPositiveButton(R.string.LABEL_BTN_CAPNHAT, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + package_name));
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }).setNegativeButton(R.string.LABEL_BTN_DESAU, new DialogInterface.OnClickListener() {   //go to ActivityLogin if user not update now
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.startActivity(new Intent(activity, ActivityLogin.class));
                    activity.finish();
                }
            }).setCancelable(false).show();
        } else if (result == 0) {   //go to ActivityLogin if don't have new version
            activity.startActivity(new Intent(activity, ActivityLogin.class));
            activity.finish();
        } else {                    //go to ActivityLogin if having problem at connecting to google play store (maybe run at offline mode)
            // This is the failure path only. delay_seconds is turned into milliseconds, e.g. 3
            // gives 3000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(new Intent(activity, ActivityLogin.class));
                    activity.finish();
                }
            }, delay_seconds * 1000);
        }
    }
}
