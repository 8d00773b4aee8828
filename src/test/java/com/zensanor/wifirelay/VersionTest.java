/*
 * Checks ActivitySplash's version step three ways. When the versions match, the app goes straight
 * to ActivityLogin. A lower installed versionName brings up an update dialog, and its negative
 * button leads on to ActivityLogin. An unreachable web service opens ActivityLogin only after 3000
 * ms. Every test goes through start(), which runs the background check at one chosen point before
 * the main looper handles its result.
 */
package com.zensanor.wifirelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 1: the launcher checks the store's version, then opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    /** Starts the launcher and lets Version's check run to its answer. */
    private void start() {
        // AsyncTask work queues on this paused executor instead of running at once, so runAll
        // executes the check here and idleFor(0) then handles what it posted.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Robolectric.buildActivity(ActivitySplash.class).setup();
        background.runAll();
        AppHost.idleFor(0);
    }

    @Test
    public void sameVersionOpensLoginAtOnce() {
        start();
        AppHost.follow(ActivityLogin.class);
    }

    @Test
    public void newerStoreVersionAsksToUpdateAndLaterOpensLogin() {
        // Lowering the installed versionName to 0.9 makes the store's version the newer one, which
        // is what brings up the dialog.
        shadowOf(AppHost.app().getPackageManager())
                .getInternalMutablePackageInfo(AppHost.app().getPackageName()).versionName = "0.9";
        start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cập nhật", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Để sau", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.follow(ActivityLogin.class);
    }

    @Test
    public void unreachableStoreOpensLoginAfterTheDelay() throws Exception {
        AppHost.standIns("stop", "web");
        try {
            start();
            // Login opens 3000 ms after start: at 2900 ms nothing has started, and the next 100 ms
            // reaches it.
            AppHost.idleFor(2900);
            assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
            AppHost.idleFor(100);
            AppHost.follow(ActivityLogin.class);
        } finally {
            AppHost.standIns("start");
        }
    }
}
