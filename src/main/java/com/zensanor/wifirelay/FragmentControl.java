/*
 * Lists the stored devices with their switch and schedule controls, keeps the list in step with
 * MQTT messages, and sends the user's changes back to each device. Every incoming message and
 * every user action first writes a column through db.updateDevice, then reloads listDevice from db
 * and hands it to adapter.updateDevices. A user change is published as the device's full control
 * state on its MAC topic, and only while mqttHelper reports a connection. The MQTT client belongs
 * to MainActivity, so this fragment must be hosted there.
 */
package com.zensanor.wifirelay;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TimePicker;

import com.zensanor.wifirelay.adapter.ControlAdapter;
import com.zensanor.wifirelay.database.DBHandler;
import com.zensanor.wifirelay.mqtt.MqttHelper;
import com.zensanor.wifirelay.object.Device;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentControl extends Fragment implements AdapterView.OnItemClickListener {

    RecyclerView rvMain;
    ControlAdapter adapter;
    /**
     * Reloaded from db after every change. Positions from the adapter index into it, so its order
     * must match the rows the adapter shows.
     */
    List<Device> listDevice ;
    ImageView ivAdd;
    DBHandler db;
    MqttHelper mqttHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBHandler(getActivity().getApplicationContext());
        listDevice = db.getListDevices();

        // The cast fails for any other host activity, and mqttHelper must already be set there,
        // because onCreateView registers listeners on it.
        mqttHelper = ((MainActivity)getActivity()).mqttHelper;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, container, false);
        rvMain = view.findViewById(R.id.rv_main);
        ivAdd = view.findViewById(R.id.btn_add);

        // The fragment is given to the adapter as its AdapterView.OnItemClickListener. onItemClick
        // expects the clicked control as the view and the row index as position.
        adapter = new ControlAdapter(getContext(), listDevice, this);
        rvMain.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvMain.setLayoutManager(manager);


        // Each payload must be JSON; if it is not, the JSONException is printed and the message is
        // dropped without touching the database.
        mqttHelper.setOnMqttReceiver(new MqttHelper.ReceiverListener() {
            @Override
            public void onReceiver(String topic, MqttMessage message) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("RECIVER", topic + ": " + String.valueOf(message));
                        JSONObject payLoad;
                        try {
                            payLoad = new JSONObject(new String(message.getPayload()));
                            if (payLoad.has("ALIVE")) {
                                // topic is "<mac>/..." for alive messages
                                String[] sTopic = topic.split("/");
                                if (sTopic.length > 0) {
                                    String mac = sTopic[0];
                                    // The boolean is stored as "1" or "0", so {"ALIVE":false} sets
                                    // ALIVE to 0 for that MAC.
                                    db.updateDevice(mac, "ALIVE",
                                            String.valueOf(payLoad.getBoolean("ALIVE") ? 1 : 0));
                                }
                            } else {
                                // State messages use the whole topic as the MAC key and must carry
                                // all four fields. Each getter throws on a missing key, so if
                                // SCHEDULER_STOP_AT is absent the first three columns are already
                                // written but the list is not reloaded.
                                db.updateDevice(topic, "BTN_STATE",
                                        String.valueOf(payLoad.getBoolean("BTN_STATE") ? 1 : 0));
                                db.updateDevice(topic, "SCHEDULER_STATE",
                                        String.valueOf(payLoad.getBoolean("SCHEDULER_STATE") ? 1 : 0));
                                db.updateDevice(topic, "SCHEDULER_START_AT",
                                        payLoad.getString("SCHEDULER_START_AT"));
                                db.updateDevice(topic, "SCHEDULER_STOP_AT",
                                        payLoad.getString("SCHEDULER_STOP_AT"));
                            }
                            listDevice = db.getListDevices();
                            adapter.updateDevices(listDevice);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // When the connection is lost, every listed device gets ALIVE = -1, a value that stays
        // distinct from the 1 and 0 written by alive messages.
        mqttHelper.setOnConnectionLost(new MqttHelper.ConnectionLostListener() {
            @Override
            public void onConnectionLost() {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Walks the list held in memory, so a device added to the database since
                        // the last reload is not marked.
                        for (int i = 0; i < listDevice.size(); i++) {
                            Device device = listDevice.get(i);
                            db.updateDevice(device.getMacAddress(), "ALIVE", String.valueOf(-1));
                        }
                        listDevice = db.getListDevices();
                        adapter.updateDevices(listDevice);
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the database rather than listDevice, so the add button matches the table each
        // time the fragment resumes. The click listener is attached only while the table is empty;
        // otherwise the button is hidden.
        if (db.getListDevices().size() == 0) {
            ivAdd.setVisibility(View.VISIBLE);
            ivAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the main frame and adds the transaction to the back stack, so Back
                    // returns to this list after Wi-Fi setup.
                    FragmentWifiConfig fragmentWifiConfig = new FragmentWifiConfig();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, fragmentWifiConfig);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                }
            });
        } else{
            ivAdd.setVisibility(View.GONE);
        }

    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Returning here while RecyclerView computes its layout keeps adapter.updateDevices from
        // running mid-layout, which RecyclerView rejects with an exception. Such a click is
        // dropped, not retried.
        if (rvMain.isComputingLayout()){
            return;
        }
        // This is the snapshot from before the write below. Its state is compared with the
        // control's new state to decide whether to publish.
        final Device device = listDevice.get(position);
        final String updateKey = device.getMacAddress();
        int btnId = view.getId();
        switch (btnId) {

            case R.id.switch_button:
                Log.e("ACTION", "Switch Button");
                CompoundButton switchButton = (CompoundButton) view;
                String state = switchButton.isChecked() ? "1" : "0";
                // The local row is written even when offline, so the new state stays in the list
                // although no message is sent.
                db.updateDevice(updateKey, "BTN_STATE", state);
                listDevice = db.getListDevices();
                adapter.updateDevices(listDevice);
                if (mqttHelper.isConnected()) {
                    // Publishes only when the stored value differs from the switch, so a listener
                    // call with an unchanged value sends nothing. For example, stored false with
                    // the switch now checked sends a message.
                    if (device.buttonState != switchButton.isChecked()) {
                        JSONObject payload = new JSONObject();
                        // The row is re-read at the same position after the reload, which relies
                        // on getListDevices keeping a stable order. The payload always carries all
                        // four fields, so the device receives its full control state, not just the
                        // change.
                        Device updateDevice = listDevice.get(position);
                        try {
                            payload.put("BTN_STATE", updateDevice.buttonState);
                            payload.put("SCHEDULER_STATE", updateDevice.schedulerState);
                            payload.put("SCHEDULER_START_AT", updateDevice.schedulerStartAt);
                            payload.put("SCHEDULER_STOP_AT", updateDevice.schedulerStopAt);
                            Log.e("MAC", updateDevice.getMacAddress());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The MAC is the publish topic, the same bare-MAC topic that state
                        // messages arrive on.
                        mqttHelper.publishMessage(updateDevice.getMacAddress(), payload.toString());
                    }

                }
                break;
            // Same flow as the button switch, but it writes SCHEDULER_STATE and publishes only
            // when that differs from the stored value.
            case R.id.switch_scheduler_state:
                Log.e("ACTION", "Schedule_button");
                CompoundButton scheduler_button = (Switch) view;
                String scheduler_stt = scheduler_button.isChecked() ? "1" : "0";
                db.updateDevice(updateKey, "SCHEDULER_STATE", scheduler_stt);
                listDevice = db.getListDevices();
                adapter.updateDevices(listDevice);
                if (mqttHelper.isConnected()) {
                    if (device.schedulerState != scheduler_button.isChecked()) {
                        JSONObject payload = new JSONObject();
                        Device updateDevice = listDevice.get(position);
                        try {
                            payload.put("BTN_STATE", updateDevice.buttonState);
                            payload.put("SCHEDULER_STATE", updateDevice.schedulerState);
                            payload.put("SCHEDULER_START_AT", updateDevice.schedulerStartAt);
                            payload.put("SCHEDULER_STOP_AT", updateDevice.schedulerStopAt);
                            Log.e("MAC", updateDevice.getMacAddress());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mqttHelper.publishMessage(updateDevice.getMacAddress(), payload.toString());
                    }

                }
                break;
            case R.id.tv_start_at:
                Log.e("ACTION", "Start At");
                // The stored start time must be "HH:mm". A value without a colon, or with
                // non-digits, makes the index or parseInt throw before the dialog opens. For
                // example, "07:30" opens the picker at 7 and 30.
                String startAt = device.schedulerStartAt;
                String[] sStartAt = startAt.split(":");
                int hour = Integer.parseInt(sStartAt[0]);
                int minute = Integer.parseInt(sStartAt[1]);
                // The final true selects a 24-hour picker, so onTimeSet gets hours from 0 to 23.
                TimePickerDialog mTimePickerStartAt = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {

                        // Hours and minutes are zero-padded to two digits, so 7 and 5 become
                        // "07:05", the form that is parsed when the dialog opens.
                        String sHour = hourOfDay < 10 ? "0" + hourOfDay : String.valueOf(hourOfDay);
                        String sMin = minuteOfHour < 10 ? "0" + minuteOfHour : String.valueOf(minuteOfHour);
                        String stringTimePicker = sHour + ":" + sMin;
                        db.updateDevice(updateKey, "SCHEDULER_START_AT", stringTimePicker);
                        listDevice = db.getListDevices();
                        adapter.updateDevices(listDevice);
                        // Unlike the switches, a picked time is published whenever the client is
                        // connected, even if it equals the stored time.
                        if (mqttHelper.isConnected()) {
                            JSONObject payload = new JSONObject();
                            try {
                                Device updateDevice = listDevice.get(position);
                                payload.put("BTN_STATE", updateDevice.buttonState);
                                payload.put("SCHEDULER_STATE", updateDevice.schedulerState);
                                payload.put("SCHEDULER_START_AT", updateDevice.schedulerStartAt);
                                payload.put("SCHEDULER_STOP_AT", updateDevice.schedulerStopAt);
                                mqttHelper.publishMessage(updateDevice.getMacAddress(), payload.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, hour, minute, true);
                mTimePickerStartAt.setTitle("Chọn giờ bật");
                mTimePickerStartAt.show();
                break;
            case R.id.tv_stop_at:
                Log.e("ACTION", "Stop At");
                // Mirrors the start-time case for the stop time, with the same "HH:mm" requirement
                // and padding.
                String stopAt = device.schedulerStopAt;
                String[] sStopAt = stopAt.split(":");
                int h = Integer.parseInt(sStopAt[0]);
                int m = Integer.parseInt(sStopAt[1]);
                TimePickerDialog mTimePickerStopAt = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {

                        String sHour = hourOfDay < 10 ? "0" + hourOfDay : String.valueOf(hourOfDay);
                        String sMin = minuteOfHour < 10 ? "0" + minuteOfHour : String.valueOf(minuteOfHour);
                        String stringTimePicker = sHour + ":" + sMin;
                        db.updateDevice(updateKey, "SCHEDULER_STOP_AT", stringTimePicker);
                        listDevice = db.getListDevices();
                        adapter.updateDevices(listDevice);
                        if (mqttHelper.isConnected()) {
                            JSONObject payload = new JSONObject();
                            try {
                                Device updateDevice = listDevice.get(position);
                                payload.put("BTN_STATE", updateDevice.buttonState);
                                payload.put("SCHEDULER_STATE", updateDevice.schedulerState);
                                payload.put("SCHEDULER_START_AT", updateDevice.schedulerStartAt);
                                payload.put("SCHEDULER_STOP_AT", updateDevice.schedulerStopAt);
                                mqttHelper.publishMessage(updateDevice.getMacAddress(), payload.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, h, m, true);
                mTimePickerStopAt.setTitle("Chọn giờ tắt");
                mTimePickerStopAt.show();
                break;
        }
    }


}
