/*
 * Tests for ActivityLogin against the web server started by the stubs scripts. A completed sign-in
 * must register, fetch the account's devices, replace the local table with them and open
 * MainActivity, and the kept account must skip the button on the next start; a cancelled sign-in
 * must leave the login screen as it is.
 */
package com.zensanor.wifirelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zensanor.wifirelay.database.DBHandler;
import com.zensanor.wifirelay.object.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 2: Google sign-in, register.php, get_devices.php, the devices stored, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signInRegistersAndReplacesTheLocalDevicesWithTheServerOnes() throws Exception {
        // Starts from an empty server, so only the device inserted next belongs to the account.
        AppHost.freshServer();
        JSONObject device = new JSONObject().put("MAC_DEVICE", "A4CF126B3D02")
                .put("DEVICE_NAME", "Đèn sân").put("WIFI_NAME", "Nha Lan").put("USERNAME", AppHost.EMAIL);
        // Goes through the app's own OkHttp helper and expects code 1 in the reply.
        assertEquals(1, new JSONObject(new OkHttp().excute(Host.INSERT_DEVICE, device)).getInt("code"));
        DBHandler db = new DBHandler(AppHost.app());
        // A local device the server does not know; it must be gone after sign-in.
        db.insertDevice(new Device("Cũ", "00:00:00:00:00:09"));

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.google_login).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivity();
        // Answers the chooser as a user picking the account.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, AppHost.chosenAccount(AppHost.EMAIL, "Lan", null));
        // The requests run off the main thread, so the test waits in real time for MainActivity to
        // be started.
        AppHost.idleUntil(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        List<Device> devices = db.getListDevices();
        assertEquals(1, devices.size());
        assertEquals("A4CF126B3D02", devices.get(0).getMacAddress());
        assertEquals("Đèn sân", devices.get(0).getDeviceName());
        assertEquals("3", devices.get(0).getFirmwareVer());
        // The progress bar must be hidden again once sign-in is done.
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());

        // The account is kept: the next start goes straight to get_devices and MainActivity.
        Robolectric.buildActivity(ActivityLogin.class).setup();
        // The earlier intent was consumed, so this waits for the start made by the second
        // activity.
        AppHost.idleUntil(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledSignInStaysOnTheLoginScreen() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.google_login).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent());
        // A second of looper time shows that no delayed start follows.
        AppHost.idleFor(1000);
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.google_login).getVisibility());
    }
}
