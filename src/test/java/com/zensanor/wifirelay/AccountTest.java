/*
 * Robolectric tests for the account screen, reached through drawer entry 2 of MainActivity. One
 * checks the shown name, email and circular avatar loaded by Picasso; the other checks that logout
 * asks for confirmation, keeps everything when declined, and on confirmation clears the Google
 * account and the local device table and returns to ActivityLogin. Each test ends MainActivity in
 * end.
 */
package com.zensanor.wifirelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.zensanor.wifirelay.database.DBHandler;
import com.zensanor.wifirelay.object.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11 and 12: the account screen, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void end() {
        AppHost.endMain();
    }

    private MainActivity openAccount() {
        MainActivity main = AppHost.startMain();
        // Drawer position 2 is the account entry, as MainActivityTest's menu test shows.
        MainActivityTest.open(main, 2);
        return main;
    }

    @Test
    public void accountScreenShowsNameEmailAndRoundAvatar() {
        AppHost.signIn(AppHost.EMAIL, "Nguyễn Lan", getClass().getResource("/avatar.png").toString());
        MainActivity main = openAccount();
        assertEquals("Nguyễn Lan", ((TextView) main.findViewById(R.id.tv_display_name)).getText().toString());
        assertEquals(AppHost.EMAIL, ((TextView) main.findViewById(R.id.tv_email)).getText().toString());
        ImageView avatar = main.findViewById(R.id.iv_avatar);
        // Picasso batches its results on a delay, so the clock has to run.
        AppHost.idleUntil(() -> {
            // Moving the looper clock 50 ms each round lets Picasso's delayed delivery run;
            // idleUntil gives up after 20 s.
            AppHost.idleFor(50);
            return avatar.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap bitmap = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The 40 x 20 photo is cropped to its centred circle.
        assertEquals(20, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
    }

    @Test
    public void logoutAsksAndThenForgetsTheAccountAndTheDevices() {
        AppHost.signIn(AppHost.EMAIL, "Lan", null);
        DBHandler db = new DBHandler(AppHost.app());
        // A stored device lets the test see that logout empties the table.
        db.insertDevice(new Device("Đèn", "A4CF126B3D02"));
        MainActivity main = openAccount();

        main.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs what the negative button posted; nothing may change: the account, the device and no
        // activity started.
        AppHost.idleFor(0);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(AppHost.app()));
        assertEquals(1, db.getListDevices().size());
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());

        main.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(0);
        assertNull(GoogleSignIn.getLastSignedInAccount(AppHost.app()));
        assertTrue(db.getListDevices().isEmpty());
        // Confirming must start ActivityLogin; follow asserts that and starts it.
        ActivityLogin login = AppHost.follow(ActivityLogin.class);
        // A second later ActivityLogin has still started nothing, because no account remains, so
        // its sign-in button is shown.
        AppHost.idleFor(1000);
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
        assertNotNull(login.findViewById(R.id.google_login));
    }
}
