/*
 * Robolectric tests that connect MainActivity through Paho's service to the local broker and play
 * the relay device with a plain Paho client. They check the toolbar's connection icon and
 * resubscription after a broker restart; that the relay and schedule controls store to the device
 * table and publish JSON on the device's topic; and that the device's state and ALIVE messages
 * update the table and cards, with every device marked offline when the broker goes. Tests that
 * stop the broker start it again in finally, so later tests find it.
 */
package com.zensanor.wifirelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensanor.wifirelay.database.DBHandler;
import com.zensanor.wifirelay.object.Device;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;

/** Jobs 4 to 7: the broker connection, the relay and schedule controls, the device's reports. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own handler over the same app
     * database.
     */
    private final DBHandler db = new DBHandler(AppHost.app());

    @After
    public void end() {
        AppHost.endMain();
    }

    /** Stores the devices as online, with no retained message left on their topics. */
    private void store(MqttClient device, String... macs) throws Exception {
        for (String mac : macs) {
            // An empty retained payload deletes the topic's retained message, so nothing left from
            // an earlier run reaches the app.
            device.publish(mac, new byte[0], 0, true);
            device.publish(mac + "/ALIVE", new byte[0], 0, true);
            // The name takes the MAC from index 10, its last two characters.
            db.insertDevice(new Device("Đèn " + mac.substring(10), mac));
            // Stored as online locally before the app starts.
            db.updateDevice(mac, "ALIVE", "1");
        }
    }

    private static int icon(MenuItem status) {
        // Drawables are compared by the resource they were created from.
        return shadowOf(status.getIcon()).getCreatedFromResId();
    }

    private static MenuItem status(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.connect_status);
    }

    private MainActivity startConnected() {
        AppHost.signIn(AppHost.EMAIL, "Lan", null);
        MainActivity main = AppHost.startMain();
        // Waits in real time until the icon shows the broker connection.
        AppHost.idleUntil(() -> icon(status(main)) == R.drawable.connected);
        return main;
    }

    private Device row(String mac) {
        for (Device device : db.getListDevices()) {
            if (device.getMacAddress().equals(mac)) {
                return device;
            }
        }
        // A missing MAC fails the test with the MAC as its message.
        throw new AssertionError(mac);
    }

    private static View card(MainActivity main, int position, int id) {
        // Gives the RecyclerView 100 ms of looper time to lay out; a position that is not laid out
        // has no view holder, and the lookup throws.
        AppHost.idleFor(100);
        return ((RecyclerView) main.findViewById(R.id.rv_main)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void toolbarIconFollowsTheBrokerConnectionAndAReconnectSubscribesDevicesAddedSinceTheStart() throws Exception {
        MainActivity main = startConnected();
        assertTrue(main.mqttHelper.isConnected());
        String mac = "A4CF126B3DA1";
        store(AppHost.deviceSide(), mac);
        // The row was added after startMain, so it is subscribed by hand; the reconnect must
        // subscribe it again.
        main.mqttHelper.subscribeDevice(row(mac));
        AppHost.standIns("stop", "broker");
        try {
            // Stopping the broker must turn the icon to disconnected; finally restarts the broker
            // even if the wait fails.
            AppHost.idleUntil(() -> icon(status(main)) == R.drawable.disconnected);
        } finally {
            AppHost.standIns("start");
        }
        AppHost.idleUntil(() -> icon(status(main)) == R.drawable.connected);
        MqttClient device = AppHost.deviceSide();
        device.publish(mac + "/ALIVE", "{\"ALIVE\":false}".getBytes(), 0, true);
        // The row going offline shows that the reconnect subscribed the device added after the
        // start.
        AppHost.idleUntil(() -> !row(mac).deviceState);
        // Clears the retained message for later runs.
        device.publish(mac + "/ALIVE", new byte[0], 0, true);
        device.disconnect();
    }

    @Test
    public void relaySwitchIsStoredAndPublishedRetained() throws Exception {
        MqttClient device = AppHost.deviceSide();
        String mac = "A4CF126B3D51";
        store(device, mac);
        MainActivity main = startConnected();
        ((CompoundButton) card(main, 0, R.id.switch_button)).performClick();
        assertTrue(row(mac).buttonState);
        // The subscription is made after the click, so the message arrives only because it was
        // published retained; the untouched scheduler fields are sent with their defaults.
        JSONObject sent = new JSONObject(AppHost.next(AppHost.listen(device, mac)));
        assertTrue(sent.getBoolean("BTN_STATE"));
        assertFalse(sent.getBoolean("SCHEDULER_STATE"));
        assertEquals("00:00", sent.getString("SCHEDULER_START_AT"));
        device.disconnect();
    }

    @Test
    public void schedulerSwitchAndTimesAreStoredAndPublished() throws Exception {
        MqttClient device = AppHost.deviceSide();
        String mac = "A4CF126B3D61";
        store(device, mac);
        MainActivity main = startConnected();
        // Subscribed before any click, so the three messages queue in the order they are sent.
        BlockingQueue<String> sent = AppHost.listen(device, mac);
        ((CompoundButton) card(main, 0, R.id.switch_scheduler_state)).performClick();
        assertTrue(row(mac).schedulerState);
        assertTrue(new JSONObject(AppHost.next(sent)).getBoolean("SCHEDULER_STATE"));

        // Each row is view id, hour, minute.
        int[][] times = {{R.id.tv_start_at, 7, 5}, {R.id.tv_stop_at, 22, 30}};
        for (int[] time : times) {
            card(main, 0, time[0]).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Hours and minutes are zero-padded when stored and sent, so 7 and 5 become 07:05.
            picker.updateTime(time[1], time[2]);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idleFor(0);
        }
        assertEquals("07:05", row(mac).schedulerStartAt);
        assertEquals("22:30", row(mac).schedulerStopAt);
        assertEquals("07:05", new JSONObject(AppHost.next(sent)).getString("SCHEDULER_START_AT"));
        // The third message carries the stop time and still the scheduler state set first, so
        // every message holds the full state.
        JSONObject last = new JSONObject(AppHost.next(sent));
        assertEquals("22:30", last.getString("SCHEDULER_STOP_AT"));
        assertTrue(last.getBoolean("SCHEDULER_STATE"));
        device.disconnect();
    }

    @Test
    public void deviceReportsUpdateTableAndCardsAndALostBrokerMarksAllOffline() throws Exception {
        MqttClient device = AppHost.deviceSide();
        String mac = "A4CF126B3D71";
        store(device, mac, "A4CF126B3D72");
        // Marked offline locally, so the retained ALIVE true has to bring it back.
        db.updateDevice(mac, "ALIVE", "0");
        MainActivity main = startConnected();
        device.publish(mac + "/ALIVE", "{\"ALIVE\":true}".getBytes(), 0, true);
        device.publish(mac, ("{\"BTN_STATE\":true,\"SCHEDULER_STATE\":true,"
                + "\"SCHEDULER_START_AT\":\"06:30\",\"SCHEDULER_STOP_AT\":\"22:15\"}").getBytes(), 0, true);
        // Waits until both messages are applied: ALIVE and the full state.
        AppHost.idleUntil(() -> row(mac).deviceState && "22:15".equals(row(mac).schedulerStopAt));
        assertTrue(row(mac).buttonState);
        assertTrue(row(mac).schedulerState);
        assertEquals("ON", ((TextView) card(main, 0, R.id.switch_button)).getText().toString());
        assertEquals("Bật lúc 06:30", ((TextView) card(main, 0, R.id.tv_start_at)).getText().toString());
        assertEquals(R.drawable.online, shadowOf(((ImageView) card(main, 0, R.id.iv_status)).getDrawable()).getCreatedFromResId());

        // A message that is not JSON is dropped; the one after it still arrives.
        device.publish(mac, "BTN_STATE=0".getBytes(), 0, false);
        // Sent after the non-JSON message, so once it is applied the earlier one has been handled
        // and must have changed nothing.
        device.publish(mac + "/ALIVE", "{\"ALIVE\":false}".getBytes(), 0, false);
        AppHost.idleUntil(() -> !row(mac).deviceState);
        assertTrue(row(mac).buttonState);
        assertEquals("06:30", row(mac).schedulerStartAt);
        device.disconnect();

        AppHost.standIns("stop", "broker");
        try {
            // The other device never reported; losing the broker must still mark it offline,
            // together with the first.
            AppHost.idleUntil(() -> !row("A4CF126B3D72").deviceState);
            assertFalse(row(mac).deviceState);
            // The second card shows the offline label in place of the switch text.
            assertEquals("Ngoại tuyến", ((TextView) card(main, 1, R.id.switch_button)).getText().toString());
        } finally {
            AppHost.standIns("start");
        }
    }
}
