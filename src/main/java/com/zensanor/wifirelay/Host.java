/*
 * Holds the server endpoints and MQTT settings; every HTTPS path and the MQTT address are built
 * from Domain, so changing Domain moves them all.
 */
package com.zensanor.wifirelay;

public class Host {
    public static final String Domain = "iot.device-shop.example";
    public static final String GET_DEVICES = "https://" + Domain + "/get_devices.php";
    public static final String INSERT_DEVICE = "https://" + Domain + "/insert_device.php";
    public static final String DEL_DEVICE = "https://" + Domain + "/del_device.php";
    public static final String REGISTER = "https://" + Domain + "/register.php";
    
    /**
     * The MQTT broker is reached over SSL on port 8883.
     */
    public static final String serviceURI = "ssl://"+ Domain +":8883";
    public static final String clientId = "";
    public static final String mqttUsername = "YOUR_MQTT_USERNAME";
    public static final String mqttPassword = "YOUR_MQTT_PASSWORD";
}
