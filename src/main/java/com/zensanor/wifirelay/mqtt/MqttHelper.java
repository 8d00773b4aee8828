/*
 * Wraps a Paho Android MQTT client for the devices stored in DBHandler. The constructor loads the
 * device list, builds the client from Host settings and starts an asynchronous connect. Each
 * completed connect or automatic reconnect calls connectComplete, which reports the connection to
 * the ConnectListener and subscribes every stored device to its MAC topic and its MAC/ALIVE topic.
 * Incoming messages go to the ReceiverListener, and a lost connection notifies both the
 * ConnectListener and the ConnectionLostListener. All three listeners need to be set before the
 * first callback, because the callbacks use them without a null check.
 */
package com.zensanor.wifirelay.mqtt;

import android.content.Context;
import android.util.Log;

import com.zensanor.wifirelay.Host;
import com.zensanor.wifirelay.database.DBHandler;
import com.zensanor.wifirelay.object.Device;

import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttHelper  {
    public static final String PATH = "/";
    Context ctx;
    DBHandler db;
    List<Device> listDevice;
    private MqttAndroidClient mqttClient;
    private ReceiverListener receiverListener;
    private ConnectionLostListener connectionLostListener;
    private ConnectListener connectListener;

    public MqttHelper(Context ctx) {
        this.ctx = ctx;
        db = new DBHandler(ctx);
        // subscribeAllDevice reads the stored devices again, so that a reconnect covers devices
        // added since; unsubscribeAllDevice covers the devices read last.
        listDevice = db.getListDevices();

        mqttClient = new MqttAndroidClient(ctx, Host.serviceURI, Host.clientId);
        // The connect is asynchronous, so the client may still be connecting when the constructor
        // returns.
        connect();

    }

    public MqttAndroidClient getMQTTClient () {
        return mqttClient;
    }

    private void connect()  {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        // A clean session makes the broker drop subscriptions whenever a new session starts, so
        // connectComplete subscribes again after each connect.
        options.setCleanSession(true);
        options.setUserName(Host.mqttUsername);
        options.setPassword(Host.mqttPassword.toCharArray());

        try {
            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // The offline buffer is set only after a successful connect. It holds up to
                    // 100 publishes made while disconnected, keeps them in memory only, and
                    // refuses new ones when full instead of dropping the oldest.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttClient.setBufferOpts(disconnectedBufferOptions);
                    Log.e("Connect success", "...");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
                    Log.e("Mqtt", "Failed to connect to: " + Host.serviceURI + throwable.toString());
                }

            });
        } catch (MqttException e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

      // The callback is registered after the connect request is issued. Its reconnect flag tells a
      // first connect from an automatic reconnect, and both cases take the same path.
      mqttClient.setCallback(new MqttCallbackExtended() {
          @Override
          public void connectComplete(boolean reconnect, String serverURI) {
              Log.e("Connect success", "..." + reconnect);
              connectListener.onConnectedChange(true);
              subscribeAllDevice();
          }

          @Override
          public void connectionLost(Throwable throwable) {
              // Both listeners are told about the loss, the ConnectListener first.
              connectListener.onConnectedChange(false);
              connectionLostListener.onConnectionLost();

          }

          @Override
          public void messageArrived(String topic, MqttMessage message) throws Exception {
            // Messages from every subscribed topic go to the single receiver together with their
            // topic, so the listener must tell device topics from ALIVE topics itself.
            receiverListener.onReceiver(topic, message);
          }

          @Override
          public void deliveryComplete(IMqttDeliveryToken token) {

          }
      });
    }

    public boolean isConnected() {
        return mqttClient.isConnected();
    }

    // MQTT SUBSCRIBE
    public void subscribeDevice(Device device){
        // Each device uses two topics, the bare MAC address and MAC/ALIVE.
        subscribeTopic(device.getMacAddress());
        subscribeTopic(device.getMacAddress() + "/ALIVE");

    }

    void subscribeTopic(final String topic) {
        try {
            // A subscription the broker refuses or fails is logged with its topic.
            mqttClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("Mqtt", "Failed to subscribe to: " + topic + " " + exception);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void subscribeAllDevice(){
        listDevice = db.getListDevices();
        for (int i = 0; i < listDevice.size(); i++){
            subscribeDevice(listDevice.get(i));
        }
    }

    public void unsubscribeAllDevice(){
        // This uses the list from the last read, so devices stored after that read are not
        // unsubscribed.
        for (int i = 0; i < listDevice.size(); i++){
            unsubscribeDevice(listDevice.get(i));
        }
    }

    // MQTT UNSUBSCRIBE
    public void unsubscribeDevice(Device device) {
        // Removes both topics that subscribeDevice added.
        unsubscribeTopic(device.getMacAddress());
        unsubscribeTopic(device.getMacAddress() + "/ALIVE");
    }


    void unsubscribeTopic(final String topic) {
        try {
            // Failures are ignored here, unlike in subscribeTopic, which logs them.
            mqttClient.unsubscribe(topic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // MQTT SEND MESSAGE
    public void publishMessage(String topic, String msg) {
        try {
            // The message is sent at QoS 0 with the retained flag set, so the broker keeps the
            // last payload on the topic for later subscribers. getBytes uses the platform default
            // charset.
            mqttClient.publish(topic, msg.getBytes(), 0, true);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // MQTT DISCONNECT
    public void mqttDisconnect() {
        try {
            mqttClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.e("MQTT Disconnected"  , "...");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one listener of each kind is held, and a later call replaces the earlier listener.
     */
    public void setOnMqttReceiver (ReceiverListener listener)  {
        this.receiverListener = listener;
    }

    public void setOnMqttConnectedChange(ConnectListener listener) {
        this.connectListener = listener;
    }

    public void setOnConnectionLost(ConnectionLostListener listener){
        this.connectionLostListener = listener;
    }
    public interface ReceiverListener {
        void onReceiver(String topic, MqttMessage message);
    }

    public interface ConnectionLostListener {
        void onConnectionLost();
    }
    public interface ConnectListener {
        void onConnectedChange(boolean isConnected);

    }

}
