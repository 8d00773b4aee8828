/*
 * Converts Wi-Fi address values between Android's int form, raw bytes, text and InetAddress.
 * getLocalInetAddress reads the Wi-Fi IPv4 address as an int, splits it with intToByteArray,
 * rebuilds dotted text in reverse byte order in formatIpAddress, and resolves that text.
 * parseInetAddr builds an address from bytes inside a buffer, and parseBssid2bytes turns a
 * colon-separated BSSID into bytes. Both resolving methods return null on UnknownHostException
 * instead of throwing.
 */
package com.zensanor.wifirelay.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EspNetUtil {
    public static InetAddress getLocalInetAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = formatIpAddress(ipAddress);
        InetAddress localInetAddress = null;
        try {
            // A numeric dotted literal is parsed directly by getByName, with no name lookup.
            localInetAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return localInetAddress;
    }

    // WifiInfo stores the address with the first octet in the lowest byte
    private static String formatIpAddress(int ipAdress)  {
        String ip = "";
        byte[] bytes = intToByteArray(ipAdress);
        // Reading the big-endian array from its end puts the lowest byte first; 0x0101A8C0 gives
        // bytes {1,1,168,192} and prints as 192.168.1.1.
        for (int j = bytes.length - 1; j >= 0; j--) {
            // The mask turns a signed byte such as -64 back into 192.
            ip = ip + (bytes[j] & 0xFF);
            if (j > 0) {
                ip = ip + ".";
            }
        }
        return ip;
    }

    /**
     * 方法描述：将Int整型IP转化为字节
     */
    private static byte[] intToByteArray(int i) {
        byte[] targets = new byte[4];
        // Index 0 takes the top byte (shift 24) and index 3 the lowest (shift 0), so the array is
        // big-endian.
        for (int j = 0; j < targets.length; j++) {
            int offset = (targets.length - 1 - j) * 8;
            targets[j] = (byte) ((i >>> offset) & 0xFF);
        }
        return targets;
    }

    /**
     * Joins len bytes from data, starting at pos, as unsigned decimal octets; len 4 gives IPv4
     * text. The caller must keep pos+len within data, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public static InetAddress parseInetAddr(byte[] data, int pos, int len) {

        StringBuilder ipStr = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int ipInt = data[pos + i] & 0xFF;
            ipStr.append(Integer.toString(ipInt));
            if (i != len - 1) {
                ipStr.append('.');
            }
        }
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(ipStr.toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }

    /**
     * method to transfer bssid string to byte array
     */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] bssidSplits = bssid.split(":");
        byte[] result = new byte[bssidSplits.length];
        for (int i = 0; i < bssidSplits.length; i++) {
            // Each field is parsed as hex, and values above 127 wrap to negative bytes in the
            // cast. A non-hex field throws NumberFormatException.
            result[i] = (byte) Integer.parseInt(bssidSplits[i], 16);
        }
        return result;
    }
}
