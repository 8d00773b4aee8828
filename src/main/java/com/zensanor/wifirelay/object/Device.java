/*
 * Holds the data for one relay device. Name and MAC come from the constructor or setters, along
 * with the Wi-Fi name, firmware version, last-update text and type. Switch and scheduler state are
 * public fields that are read and written directly. MqttHelper builds its topics for a device from
 * getMacAddress.
 */
package com.zensanor.wifirelay.object;

public class Device {

    String device_name, mac_address, firmware_ver, wifi_name, last_update;

    public int deviceType;

    public static final String TAG_USERNAME = "USERNAME";
    /**
     * The leading slash means that appending this to a MAC address gives MAC/SETTING, the same
     * form as the MAC/ALIVE topic.
     */
    public static final String TAG_SETTING = "/SETTING";

    /**
     * Leaves every string null, the type 0 and every flag false until the setters or fields are
     * written.
     */
    public Device() {

    }

    public Device(String name, String address) {
        mac_address = address;
        device_name = name;
    }

    public String getDeviceName() {
        return device_name;
    }

    public String getMacAddress() {
        return mac_address;
    }

    public String getWiFiName() {
        return wifi_name;
    }

    public void setMacAddress(String data) {
        mac_address = data;
    }

    public void setDeviceName(String data) {
        device_name = data;
    }

    public void setWiFiName(String data) {
        wifi_name = data;
    }

    public void setFirmwareVer(String data) {
        firmware_ver = data;
    }

    public String getFirmwareVer() {
        return firmware_ver;
    }

    public void setLastUpdate(String data) {
        last_update = data;
    }

    public String getLastUpdate() {
        return last_update;
    }

    public void setDeviceType(int type) {
        deviceType = type;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * These fields have no accessors; they default to false and null.
     */
    public boolean buttonState;
    public boolean deviceState;
    public boolean schedulerState;
    public String schedulerStartAt;
    public String schedulerStopAt;

}
