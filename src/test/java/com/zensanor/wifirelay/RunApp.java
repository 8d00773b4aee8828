/*
 * Starts ActivitySplash under Robolectric and reports where it ends up. After setup it advances
 * the main looper in 100 ms steps until an activity start is queued or an alert dialog exists. A
 * dialog is printed as title, message and its two button labels, and the run stops there.
 * Otherwise AppHost.follow moves on to ActivityLogin, and that screen's text is printed.
 */
package com.zensanor.wifirelay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher would, lets the looper and the clock run, and prints the screen
 * it reaches. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        Robolectric.buildActivity(ActivitySplash.class).setup();
        AppHost.idleUntil(() -> {
            // Each check moves the clock 100 ms, so delayed posts come due while waiting.
            AppHost.idleFor(100);
            return shadowOf(AppHost.app()).peekNextStartedActivity() != null
                    || ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            ShadowAlertDialog shown = shadowOf(dialog);
            System.out.println("DIALOG: " + shown.getTitle() + " | " + shown.getMessage() + " | "
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " | "
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            return;
        }
        Activity activity = AppHost.follow(ActivityLogin.class);
        System.out.println("SCREEN: " + AppHost.screen(activity));
    }
}
