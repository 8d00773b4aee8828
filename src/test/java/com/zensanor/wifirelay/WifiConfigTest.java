/*
 * Drives MainActivity's Wi-Fi config page against the running broker and web service. Each test
 * signs in and opens page 1 once MQTT is connected. It then checks the effects in three places:
 * the local DBHandler database, the server's device list, and the SETTING messages that a second
 * MQTT client receives on a device's MAC topic. Adding runs ESPTouch against the address in
 * EsptouchTask.TARGET_PROPERTY, so a test that changes it relies on end() to restore it before the
 * next test.
 */
package com.zensanor.wifirelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zensanor.wifirelay.database.DBHandler;
import com.zensanor.wifirelay.esptouch.EsptouchTask;
import com.zensanor.wifirelay.object.Device;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;

/** Jobs 8 to 10: adding a device with ESPTouch, deleting it, asking for a firmware update. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest {
    /**
     * The MAC expected to be stored after the first confirm; UNLISTED is the one the app refuses
     * once the target moves to 127.0.0.2.
     */
    private static final String ACTIVATED = "A4CF126B3D01";
    private static final String UNLISTED = "A4CF126B3DFF";
    /** The ESPTouch target that surefire's argLine sets: this machine, never the broadcast address. */
    private static final String TARGET = System.getProperty(EsptouchTask.TARGET_PROPERTY);
    /**
     * Opened on the app's own context, so it reads the rows the app writes.
     */
    private final DBHandler db = new DBHandler(AppHost.app());
    private MainActivity main;

    @After
    public void end() {
        // TARGET must have been set by argLine, since System.setProperty throws on a null value.
        System.setProperty(EsptouchTask.TARGET_PROPERTY, TARGET);
        AppHost.endMain();
    }

    /** The phone joins a Wi-Fi network, with this machine's address. */
    private static void joinWifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Nha Lan");
        shadowOf(info).setBSSID("a0:b1:c2:d3:e4:f5");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // Both WifiManager's connection info and ConnectivityManager's active network are set, so
        // a check through either service sees the same Wi-Fi: SSID Nha Lan at 127.0.0.1.
        shadowOf((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** Signs in, starts the app, waits for the broker and opens the Wi-Fi config screen. */
    private void openConfig() {
        AppHost.signIn(AppHost.EMAIL, "Lan", null);
        main = AppHost.startMain();
        // Waits for the app's MQTT client, since deleting needs the broker; without it, deleting
        // only shows a toast, as the second half of the delete test shows.
        AppHost.idleUntil(() -> main.mqttHelper.isConnected());
        MainActivityTest.open(main, 1);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    /** A button of the first device row. */
    private View rowButton(int id) {
        // Row 0 must already be bound, since findViewHolderForAdapterPosition gives null
        // otherwise.
        return ((RecyclerView) view(R.id.rv_devices)).findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    private int listed() {
        return ((RecyclerView) view(R.id.rv_devices)).getAdapter().getItemCount();
    }

    private void confirm(String name) {
        ((EditText) view(R.id.edtDeviceName)).setText(name);
        view(R.id.btn_confirm).performClick();
        // Lets main-thread work queued by the click run before the caller checks the result.
        AppHost.idleFor(0);
    }

    /** Answers the latest dialog with its positive button. */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(0);
    }

    @Test
    public void confirmSendsTheCredentialsAndRegistersTheDevice() throws Exception {
        AppHost.freshServer();
        MqttClient device = AppHost.deviceSide();
        // An empty retained message clears any retained SETTING left on the topic, so the queue
        // only gets what this test causes.
        device.publish(UNLISTED + "/SETTING", new byte[0], 0, true);
        BlockingQueue<String> added = AppHost.listen(device, ACTIVATED + "/SETTING");
        BlockingQueue<String> refused = AppHost.listen(device, UNLISTED + "/SETTING");
        openConfig();
        // Before joinWifi there is no Wi-Fi connection, and the confirm button stays disabled.
        assertFalse(view(R.id.btn_confirm).isEnabled());

        joinWifi();
        // Leaving page 1 and coming back makes it read the new Wi-Fi state.
        MainActivityTest.open(main, 0);
        MainActivityTest.open(main, 1);
        assertEquals("Nha Lan", ((TextView) view(R.id.txtSSID)).getText().toString());
        assertTrue(view(R.id.btn_confirm).isEnabled());
        confirm("");
        assertEquals("Tên thiết bị không được bỏ trống", ((EditText) view(R.id.edtDeviceName)).getError().toString());
        // 16 characters repeated 4 times gives 64, which is refused as too long; like the empty
        // name, it opens no dialog.
        confirm("Đèn cổng rất dài".repeat(4));
        assertEquals("Hãy chọn một cái tên ngắn gọn hơn", ((EditText) view(R.id.edtDeviceName)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) view(R.id.edtPassword)).setText("matkhau123");
        confirm("Đèn cổng");

        AppHost.idleUntil(() -> !db.getListDevices().isEmpty());
        Device stored = db.getListDevices().get(0);
        assertEquals(ACTIVATED, stored.getMacAddress());
        assertEquals("Đèn cổng", stored.getDeviceName());
        assertEquals("Nha Lan", stored.getWiFiName());
        assertEquals(1, stored.getDeviceType());
        assertEquals(1, listed());
        // {SETTING:9} on the ACTIVATED topic is the message the newly added device gets.
        assertEquals("{SETTING:9}", AppHost.next(added));

        System.setProperty(EsptouchTask.TARGET_PROPERTY, "127.0.0.2");
        confirm("Đèn bếp");
        assertEquals("{SETTING:0}", AppHost.next(refused));
        assertTrue(AppHost.screen(main).contains("Thiết bị của bạn " + UNLISTED + " chưa được kích hoạt"));
        assertEquals(1, db.getListDevices().size());
        device.disconnect();
    }

    /** A device the user owns on the server and on the phone. */
    private void own(String mac) throws Exception {
        JSONObject device = new JSONObject().put("MAC_DEVICE", mac).put("DEVICE_NAME", "Đèn")
                .put("WIFI_NAME", "Nha Lan").put("USERNAME", AppHost.EMAIL);
        // The device goes both to Host.INSERT_DEVICE and into DBHandler, so the server and the
        // phone agree on it.
        new OkHttp().excute(Host.INSERT_DEVICE, device);
        db.insertDevice(new Device("Đèn", mac));
    }

    @Test
    public void deleteUnregistersTellsTheDeviceAndNeedsTheBroker() throws Exception {
        AppHost.freshServer();
        own("A4CF126B3D02");
        own("A4CF126B3D03");
        MqttClient device = AppHost.deviceSide();
        BlockingQueue<String> told = AppHost.listen(device, "A4CF126B3D02/SETTING");
        openConfig();
        assertEquals(2, listed());

        // The test expects row 0 to be A4CF126B3D02, the first one owned, which is why only that
        // topic is listened to.
        rowButton(R.id.btn_del_device).performClick();
        answerYes();
        AppHost.idleUntil(() -> db.getListDevices().size() == 1);
        assertEquals("{SETTING:0}", AppHost.next(told));
        assertEquals(1, listed());
        // The server's list for this user must shrink to one as well.
        String left = new OkHttp().excute(Host.GET_DEVICES, new JSONObject().put("USERNAME", AppHost.EMAIL));
        assertEquals(1, new JSONObject(left).getJSONArray("devices").length());
        device.disconnect();

        AppHost.standIns("stop", "broker");
        try {
            // Waits until the app sees the broker gone; after that, deleting only shows a toast
            // and the database keeps its row.
            AppHost.idleUntil(() -> !main.mqttHelper.isConnected());
            rowButton(R.id.btn_del_device).performClick();
            answerYes();
            assertEquals("Mất kết nối Server. Không thể xóa", ShadowToast.getTextOfLatestToast());
            assertEquals(1, db.getListDevices().size());
        } finally {
            AppHost.standIns("start");
        }
    }

    @Test
    public void updateAsksTheDeviceForNewFirmware() throws Exception {
        // Only the phone holds this device; asking for firmware needs no server entry and no
        // freshServer call.
        db.insertDevice(new Device("Đèn", "A4CF126B3D04"));
        MqttClient device = AppHost.deviceSide();
        device.publish("A4CF126B3D04/SETTING", new byte[0], 0, true);
        openConfig();
        rowButton(R.id.btn_update_firmware).performClick();
        answerYes();
        assertEquals("{SETTING:1}", AppHost.next(AppHost.listen(device, "A4CF126B3D04/SETTING")));
        device.disconnect();
    }
}
