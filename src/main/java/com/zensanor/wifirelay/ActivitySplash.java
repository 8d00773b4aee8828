/*
 * Launcher activity with no layout of its own: onCreate only starts a Version task with this
 * activity, the package name and 3.
 */
package com.zensanor.wifirelay;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher screen. Version checks the store and then opens ActivityLogin.
 */
public class ActivitySplash extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Version(this, getPackageName(), 3).execute();
    }
}
