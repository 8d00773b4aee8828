/*
 * Lets the signed-in user provision a relay over WiFi and manage the devices already stored. A
 * confirm click validates the name and the current network, then an Esptouch background task
 * broadcasts the SSID, BSSID and password; on success the device MAC is registered through an HTTP
 * call, stored in the local database and messaged over MQTT. The list below is backed by the
 * database: after each insert or delete it is reloaded and handed to the adapter, whose delete and
 * update callbacks index into that same list. Delete needs both MQTT and the server, while update
 * only publishes over MQTT.
 */
package com.zensanor.wifirelay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zensanor.wifirelay.adapter.DeviceAdapter;
import com.zensanor.wifirelay.database.DBHandler;
import com.zensanor.wifirelay.esptouch.EsptouchTask;
import com.zensanor.wifirelay.esptouch.IEsptouchResult;
import com.zensanor.wifirelay.esptouch.IEsptouchTask;
import com.zensanor.wifirelay.esptouch.demo_activity.EspWifiAdminSimple;
import com.zensanor.wifirelay.mqtt.MqttHelper;
import com.zensanor.wifirelay.object.Device;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Fragment chức năng cấu hình WiFi cho thiết bị
public class FragmentWifiConfig extends Fragment implements View.OnClickListener {

    private static final String TAG = "ContentValues";

    EspWifiAdminSimple wifiAdmin;
    TextView txtSSID;
    EditText edtPassword, edtDeviceName;
    ProgressBar progressBar;
    AppCompatButton btnConfirm;
    DBHandler db;
    /**
     * Rows shown by the adapter, reloaded from the database after every insert or delete; the
     * delete and update callbacks look devices up here by adapter position, so it must be the list
     * last passed to the adapter.
     */
    List<Device> listDevice;
    DeviceAdapter deviceAdapter;
    /**
     * Google account whose email is sent as USERNAME with each insert and delete request.
     */
    GoogleSignInAccount acct;
    /**
     * Connection owned by the hosting activity and shared here, not created by this fragment.
     */
    MqttHelper mqttHelper;
    RecyclerView rv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is loaded in onCreate so onCreateView can hand it straight to the adapter.
        db = new DBHandler(getActivity().getApplicationContext());
        listDevice = db.getListDevices();
        // The cast means this fragment only works when hosted by MainActivity.
        mqttHelper = ((MainActivity) getActivity()).mqttHelper;
        acct = GoogleSignIn.getLastSignedInAccount(getActivity().getApplicationContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_content, container, false);
        // Created here and read in onResume and onClick for the current SSID and BSSID.
        wifiAdmin = new EspWifiAdminSimple(getActivity());
        txtSSID = rootView.findViewById(R.id.txtSSID);
        edtPassword = rootView.findViewById(R.id.edtPassword);
        edtDeviceName = rootView.findViewById(R.id.edtDeviceName);
        btnConfirm = rootView.findViewById(R.id.btn_confirm);
        progressBar = rootView.findViewById(R.id.progressConfig);
        btnConfirm.setOnClickListener(this);

        rv = rootView.findViewById(R.id.rv_devices);
        // The adapter gets a delegate for its two per-row actions, and each action first asks for
        // confirmation in a dialog.
        deviceAdapter = new DeviceAdapter(getActivity().getApplicationContext(), listDevice, new DeviceAdapter.DelegateListener() {
            @Override
            public void delPerformClick(int position) {
                // Captured before the dialog opens, so the request acts on the row that was tapped
                // even if the list is reloaded meanwhile.
                final Device device = listDevice.get(position);
                new AlertDialog.Builder(getActivity())
                        .setMessage("Bạn có chắc chắn muốn xóa?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete is refused while MQTT is down, before any HTTP call,
                                // because a successful server delete is followed by a message to
                                // the device.
                                if (!mqttHelper.isConnected()) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Mất kết nối Server. Không thể xóa", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                HttpTask task = new HttpTask(new HttpTask.Builder() {
                                    @Override
                                    public JSONObject getParam() {
                                        JSONObject params = new JSONObject();
                                        try {
                                            // The device is identified to the server by its MAC
                                            // together with the owner's email.
                                            params.put("MAC_DEVICE", device.getMacAddress());
                                            params.put("USERNAME", acct.getEmail());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return params;
                                    }

                                    @Override
                                    public void Completed(String result) {

                                        // A null result from a failed request counts as empty here
                                        // and shows the lost-server message.
                                        if (!TextUtils.isEmpty(result)) {
                                            try {
                                                // Only code 1 changes anything: the device gets
                                                // {SETTING:0} on topic MAC + "/SETTING", e.g.
                                                // 5CCF7F0A1B2C/SETTING, the local row is removed and
                                                // the list is reloaded. Any other code leaves the
                                                // list as it was.
                                                if (new JSONObject(result).getInt("code") == 1) {
                                                    mqttHelper.publishMessage(device.getMacAddress() + "/SETTING", "{SETTING:0}");
                                                    db.delDevice(device);
                                                    listDevice = db.getListDevices();
                                                    deviceAdapter.updateDevices(listDevice);
                                                }
                                            } catch (JSONException e) {
                                                // A body that isn't JSON or lacks an integer code
                                                // lands here and is reported like a lost connection.
                                                e.printStackTrace();
                                                Toast.makeText(getActivity().getApplicationContext(), "Mất kết nối Server. Không thể xóa", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity().getApplicationContext(), "Mất kết nối Server. Không thể xóa", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public String getUrl() {
                                        return Host.DEL_DEVICE;
                                    }
                                });
                                task.execute();
                                return;
                            }

                        }).setNegativeButton("No", null)
                        .show();
            }

            @Override
            public void updatePerformClick(int position) {

                // Update makes no server call; it only sends {SETTING:1} on the device's SETTING
                // topic, and only while MQTT is connected.
                final Device device = listDevice.get(position);

                new AlertDialog.Builder(getActivity())
                        .setMessage("Thời gian Update Firmware có thể mất vài phút, thiết bị sẽ tự khởi động lại. Bạn có muốn thực hiện?")
                        .setCancelable(false)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!mqttHelper.isConnected()) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Mất kết nối Server. Không thể cập nhật", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                mqttHelper.publishMessage(device.getMacAddress() + "/SETTING", "{SETTING:1}");
                                return;
                            }

                        }).setNegativeButton("No", null)
                        .show();
            }
        });
        rv.setAdapter(deviceAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(linearLayoutManager);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume because the phone may have joined another network meanwhile; a null
        // SSID clears the field.
        String ssid = wifiAdmin.getWifiConnectedSsid();
        if (ssid != null) {
            txtSSID.setText(ssid);
        } else {
            txtSSID.setText("");
        }
        // Confirm is enabled only with a non-empty SSID, and onClick checks the field again before
        // starting.
        btnConfirm.setEnabled(!TextUtils.isEmpty(ssid));
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onClick(View v) {
        // Checks run in order: name present, name at most 50 characters, SSID present; the first
        // failure shows a message and stops. E.g. a 51-character name fails the second check.
        if (v == btnConfirm) {
            if (TextUtils.isEmpty(edtDeviceName.getText().toString())) {
                Snackbar.make(v, "Vui lòng điền đầy đủ thông tin!", Snackbar.LENGTH_SHORT).show();
                edtDeviceName.setError("Tên thiết bị không được bỏ trống");
                return;
            }
            if (edtDeviceName.length() > 50) {
                Snackbar.make(v, "Tên thiết bị không hợp lệ!", Snackbar.LENGTH_SHORT).show();
                edtDeviceName.setError("Hãy chọn một cái tên ngắn gọn hơn");
                return;
            }
            if (TextUtils.isEmpty(txtSSID.getText().toString())) {
                Snackbar.make(v, "Vui lòng kết nối thiết bị với một mạng WiFi!", Snackbar.LENGTH_SHORT).show();
                return;
            }
            String apSsid = txtSSID.getText().toString();
            String apPassword = edtPassword.getText().toString();
            // The BSSID comes from the live connection, not from the text field, so it reflects
            // the network at click time.
            String apBssid = wifiAdmin.getWifiConnectedBssid();
            Log.e(TAG, "mBtnConfirm is clicked, mEdtApSsid = " + apSsid + ", "
                    + " apBssid = "
                    + apBssid);
            // A new task is made per click, since an AsyncTask instance can be executed only once.
            EsptouchAsyncTask2 mTask = new EsptouchAsyncTask2();
            mTask.execute(apSsid, apBssid, apPassword, "1");
        }
    }

    /**
     * Runs the Esptouch broadcast off the UI thread behind a modal progress dialog and, on
     * success, registers the found device with the server.
     */
    private class EsptouchAsyncTask2 extends AsyncTask<String, Void, IEsptouchResult> {
        private ProgressDialog mProgressDialog;
        private IEsptouchTask mEsptouchTask;
        /**
         * Guards mEsptouchTask between the cancel listener on the UI thread and its creation in
         * doInBackground.
         */
        private final Object mLock = new Object();

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Cấu hình bắt đầu, quá trình có thể mất vài phút...");
            // Touches outside don't dismiss the dialog; a cancel goes through the listener below,
            // which interrupts the broadcast if it has been created.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    synchronized (mLock) {
                        Log.i(TAG, "progress dialog is canceled");
                        if (mEsptouchTask != null) {
                            mEsptouchTask.interrupt();
                        }
                    }
                }
            });
            // The button has an empty handler and is disabled after show, so it only serves as a
            // wait label.
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Xin chờ...",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            mProgressDialog.show();
            // getButton returns the button only once the dialog is shown, so disabling has to
            // follow show().
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        @Override
        protected IEsptouchResult doInBackground(String... params) {
            // Creating the task under the lock lets the cancel listener see it once it exists.
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, getActivity());
            }
            // executeForResult blocks this background thread until the broadcast ends or is
            // interrupted; it runs outside the lock so a cancel can take the lock meanwhile.
            return mEsptouchTask.executeForResult();
        }

        @Override
        protected void onPostExecute(IEsptouchResult result) {

            mProgressDialog.dismiss();
            // Three outcomes: cancelled by the user, finished without success, or success, which
            // alone goes on to the server.
            if (!result.isCancelled()) {
                if (result.isSuc()) {
                    // The device's BSSID, upper-cased, becomes its MAC key, e.g. 5ccf7f0a1b2c
                    // becomes 5CCF7F0A1B2C, which also forms its topic MAC + "/SETTING".
                    String macDevice = result.getBssid().toUpperCase();
                    // Name and SSID are read after the broadcast finishes and captured for both
                    // the request and the stored Device.
                    String deviceName = edtDeviceName.getText().toString();
                    String wifiName = txtSSID.getText().toString();
                    HttpTaskUI task = new HttpTaskUI(new HttpTaskUI.Builder() {
                        @Override
                        public JSONObject getParam() {
                            JSONObject params = new JSONObject();
                            try {
                                params.put("MAC_DEVICE", macDevice);
                                params.put("DEVICE_NAME", deviceName);
                                params.put("WIFI_NAME", wifiName);
                                params.put("USERNAME", acct.getEmail());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return params;
                        }

                        @Override
                        public ProgressBar getProgressBar() {
                            // HttpTaskUI shows this bar while the insert request runs and hides it
                            // afterwards.
                            return progressBar;
                        }

                        @Override
                        public void Completed(String result) {
                            // The Device is built from local values first so its MAC can address
                            // the device on every branch, including the failing ones.
                            Device d = new Device();
                            d.setMacAddress(macDevice);
                            d.setDeviceName(deviceName);
                            d.setWiFiName(wifiName);
                            try {
                                // A missing response is handled like an unparsable one
                                JSONObject parentObject = new JSONObject(result == null ? "" : result);
                                if (parentObject.getInt("code") == 1) {
                                    // Only on code 1 does the response supply firmware version,
                                    // last update and type; a missing key throws and falls to the
                                    // catch below.
                                    d.setFirmwareVer(parentObject.getString("FIRMWARE_VER"));
                                    d.setLastUpdate(parentObject.getString("LAST_UPDATE"));
                                    d.setDeviceType(parentObject.getInt("TYPE"));

                                    // Delete then insert writes the row afresh with the server's
                                    // values, and the list is reloaded so the adapter matches the
                                    // database.
                                    db.delDevice(d);
                                    db.insertDevice(d);
                                    listDevice = db.getListDevices();
                                    deviceAdapter.updateDevices(listDevice);

                                    // Subscribing needs a live connection, while the {SETTING:9}
                                    // message below is sent either way.
                                    if (mqttHelper.isConnected())
                                        mqttHelper.subscribeDevice(d);

                                    mqttHelper.publishMessage(d.getMacAddress() + "/SETTING", "{SETTING:9}");

                                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Thêm thành công.", Snackbar.LENGTH_SHORT).show();

                                } else if (parentObject.getInt("code") == -1) {
                                    // Code -1 gets its own not-activated message naming the MAC;
                                    // the device is sent {SETTING:0} when MQTT is up.
                                    if (mqttHelper.isConnected())
                                        mqttHelper.publishMessage(d.getMacAddress() + "/SETTING", "{SETTING:0}");

                                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Thiết bị của bạn " + macDevice + " chưa được kích hoạt. Thêm không thành công :(", Snackbar.LENGTH_LONG).show();

                                } else {
                                    // Any other code is shown as a server refusal, with the same
                                    // {SETTING:0} message to the device.
                                    if (mqttHelper.isConnected())
                                        mqttHelper.publishMessage(d.getMacAddress() + "/SETTING", "{SETTING:0}");

                                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Server từ chối. Thêm không thành công :(", Snackbar.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                // Reached for an unparsable or missing body, such as a null result
                                // turned into "" above, and for a code-1 body missing a required
                                // key; the device still gets {SETTING:0} if MQTT is up.
                                e.printStackTrace();
                                if (mqttHelper.isConnected())
                                    mqttHelper.publishMessage(d.getMacAddress() + "/SETTING", "{SETTING:0}");

                                Snackbar.make(getActivity().findViewById(android.R.id.content), "Không kết nối được Server: " + e.getMessage().toString(), Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public String getUrl() {
                            return Host.INSERT_DEVICE;
                        }
                    });
                    task.execute();

                } else {
                    // The broadcast ended without success, so nothing is sent to the server.
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Thất bại :(", Snackbar.LENGTH_SHORT).show();
                }

            } else {
                Snackbar.make(getActivity().findViewById(android.R.id.content), "Dừng cấu hình bởi người dùng", Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
