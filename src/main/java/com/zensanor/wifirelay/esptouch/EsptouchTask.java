/*
 * Runs one blocking ESPTouch provisioning session on a worker thread. executeForResults builds the
 * data bytes with datum, expands each byte into three datagram lengths with encode, then
 * alternates guide and datum datagrams on one socket that also collects device answers through
 * receive. interrupt may come from another thread: it sets a volatile flag and closes the shared
 * socket, which ends the loop through an IOException. Results gather in one list, and the listener
 * is told of each new one as it is added.
 */
package com.zensanor.wifirelay.esptouch;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.zensanor.wifirelay.esptouch.util.EspNetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the Wi-Fi credentials to devices waiting for them with ESPTouch: the data is carried by the
 * lengths of UDP datagrams sent to port 7001 of the target address, a guide code for 2 s and then
 * the datum code for 4 s, over and over, until a device answers on port 18266, interrupt() or 58 s.
 * The target address is the broadcast address unless the system property esptouch.target names
 * another.
 */
public class EsptouchTask implements IEsptouchTask {
    public static final String TARGET_PROPERTY = "esptouch.target";
    static final int TARGET_PORT = 7001;
    static final int LISTEN_PORT = 18266;
    /**
     * Offset added to every datum length: the first and third lengths of a byte lie in 40 to 295,
     * the second starts at 296.
     */
    static final int EXTRA_LEN = 40;
    static final int[] GUIDE_CODE = {515, 514, 513, 512};
    /**
     * Gap between datagrams and also the receive timeout, so each pass of the send loop lasts
     * about one interval.
     */
    static final int INTERVAL_MS = 8;
    static final long GUIDE_MS = 2000;
    static final long DATUM_MS = 4000;
    static final long TIMEOUT_MS = 58000;

    private final String mApSsid;
    private final String mApBssid;
    private final String mApPassword;
    private final Context mContext;
    /**
     * Volatile because interrupt writes it from another thread while the send loop reads it.
     */
    private volatile boolean mIsInterrupted;
    /**
     * Created and used by executeForResults, but guarded by this so that interrupt can close it at
     * any moment.
     */
    private DatagramSocket mSocket;
    private IEsptouchListener mEsptouchListener;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        mApSsid = apSsid;
        mApBssid = apBssid;
        mApPassword = apPassword;
        mContext = context;
    }

    @Override
    public synchronized void interrupt() {
        mIsInterrupted = true;
        if (mSocket != null) {
            mSocket.close();
        }
    }

    @Override
    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        mEsptouchListener = esptouchListener;
    }

    @Override
    public IEsptouchResult executeForResult() throws RuntimeException {
        // Stops at the first device that answers; element 0 is either that device or the single
        // failed result.
        return executeForResults(1).get(0);
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) throws RuntimeException {
        // The loop runs for up to about 58 s, so calls from the main thread are refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Don't call the esptouch Task at Main(UI) thread directly.");
        }
        byte[] data = datum(mApSsid, mApBssid, mApPassword, EspNetUtil.getLocalInetAddress(mContext));
        // totalLen leaves out the six trailing BSSID bytes and is what a device echoes back; an
        // 8-byte SSID and a 10-byte password give 33 data bytes, totalLen 27 and 99 datum lengths.
        int totalLen = data.length - 6;
        int[] datumCode = new int[data.length * 3];
        for (int i = 0; i < data.length; i++) {
            // Byte i fills slots 3i to 3i+2 of the datum code.
            System.arraycopy(encode(data[i] & 0xFF, i), 0, datumCode, i * 3, 3);
        }
        List<IEsptouchResult> results = new ArrayList<>();
        try {
            InetAddress target = InetAddress.getByName(System.getProperty(TARGET_PROPERTY, "255.255.255.255"));
            // Checking the flag and creating the socket under the lock means an interrupt either
            // comes first and yields a failure, or comes later and finds a socket to close.
            synchronized (this) {
                if (mIsInterrupted) {
                    return failed();
                }
                // Bound to the listen port, so the same socket sends the datagrams and receives
                // the device answers.
                mSocket = new DatagramSocket(LISTEN_PORT);
            }
            mSocket.setBroadcast(true);
            mSocket.setSoTimeout(INTERVAL_MS);
            // Each datagram is followed by up to one interval of listening, so counting datagrams
            // keeps the timings.
            for (int sent = 0; !mIsInterrupted && sent < TIMEOUT_MS / INTERVAL_MS
                    && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount); sent++) {
                // A cycle is 750 datagrams: phases 0 to 249 repeat the four guide lengths, phases
                // 250 to 749 walk the datum code from its start, wrapping when it is shorter; with
                // 99 datum lengths, phase 300 sends datumCode[50]. The whole run is at most 7250
                // datagrams.
                long phase = sent % ((GUIDE_MS + DATUM_MS) / INTERVAL_MS);
                int length = phase < GUIDE_MS / INTERVAL_MS ? GUIDE_CODE[(int) (phase % GUIDE_CODE.length)]
                        : datumCode[(int) ((phase - GUIDE_MS / INTERVAL_MS) % datumCode.length)];
                mSocket.send(new DatagramPacket(new byte[length], length, target, TARGET_PORT));
                // Answers can end the loop once expectTaskResultCount results are in; a count of
                // zero or less keeps it running until timeout or interrupt.
                receive(totalLen, results);
            }
        } catch (IOException e) {
            // An interrupt closes the socket, so the exception it causes is expected and not
            // logged.
            if (!mIsInterrupted) {
                Log.e("EsptouchTask", "esptouch failed", e);
            }
        } finally {
            // Closes the socket on every exit, including the early failure return.
            synchronized (this) {
                if (mSocket != null) {
                    mSocket.close();
                }
            }
        }
        // Never empty, so callers can always read element 0.
        return results.isEmpty() ? failed() : results;
    }

    @Override
    public boolean isCancelled() {
        return mIsInterrupted;
    }

    private List<IEsptouchResult> failed() {
        List<IEsptouchResult> results = new ArrayList<>();
        // Marked cancelled only when interrupt was called.
        results.add(new EsptouchResult(false, null, null, mIsInterrupted));
        return results;
    }

    /**
     * Waits up to one send interval for a device's answer: the total length, its MAC (6 bytes)
     * and its IPv4 address (4 bytes).
     */
    private void receive(int totalLen, List<IEsptouchResult> results) throws IOException {
        byte[] answer = new byte[11];
        DatagramPacket packet = new DatagramPacket(answer, answer.length);
        try {
            mSocket.receive(packet);
        } catch (SocketTimeoutException e) {
            return;
        }
        // Answers shorter than 11 bytes or echoing another total length are ignored; longer ones
        // are cut to 11 bytes by the packet buffer.
        if (packet.getLength() < answer.length || (answer[0] & 0xFF) != totalLen) {
            return;
        }
        StringBuilder bssid = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            // Bytes 1 to 6 become twelve lowercase hex digits, such as a4cf126b3d02.
            bssid.append(String.format("%02x", answer[i] & 0xFF));
        }
        // A device may answer repeatedly, so a BSSID already in the list is skipped and the
        // listener hears of each device once.
        for (IEsptouchResult result : results) {
            if (result.getBssid().equals(bssid.toString())) {
                return;
            }
        }
        IEsptouchResult result = new EsptouchResult(true, bssid.toString(), EspNetUtil.parseInetAddr(answer, 7, 4), false);
        results.add(result);
        if (mEsptouchListener != null) {
            // Called on the thread running executeForResults, not on the main thread.
            mEsptouchListener.onEsptouchResultAdded(result);
        }
    }

    /**
     * The data bytes in order: total length, password length, CRC-8 of the SSID, CRC-8 of the
     * BSSID, the XOR of the other bytes up to total length, the phone's IPv4 address, the password
     * and the SSID; then the six BSSID bytes.
     */
    static byte[] datum(String apSsid, String apBssid, String apPassword, InetAddress local) {
        byte[] ssid = apSsid.getBytes(StandardCharsets.UTF_8);
        byte[] password = apPassword.getBytes(StandardCharsets.UTF_8);
        byte[] bssid = EspNetUtil.parseBssid2bytes(apBssid);
        // Nine header bytes: the five single-byte fields plus the four-byte IPv4 address.
        int totalLen = 9 + password.length + ssid.length;
        byte[] data = new byte[totalLen + 6];
        data[0] = (byte) totalLen;
        data[1] = (byte) password.length;
        data[2] = (byte) crc8(ssid);
        data[3] = (byte) crc8(bssid);
        // Bytes 5 to 8 hold the IPv4 address; byte 4 stays zero here and is filled after the XOR.
        System.arraycopy(local.getAddress(), 0, data, 5, 4);
        System.arraycopy(password, 0, data, 9, password.length);
        System.arraycopy(ssid, 0, data, 9 + password.length, ssid.length);
        System.arraycopy(bssid, 0, data, totalLen, 6);
        int xor = 0;
        // The XOR runs over bytes 0 to totalLen-1 while byte 4 is still zero, so the stored value
        // covers every other header and payload byte but not the BSSID tail.
        for (int i = 0; i < totalLen; i++) {
            xor ^= data[i];
        }
        data[4] = (byte) xor;
        return data;
    }

    /** The three datagram lengths that carry data byte b at index i. */
    static int[] encode(int b, int index) {
        // The CRC of the byte and its index is split into nibbles: the first length carries the
        // CRC's high nibble over the data's high nibble, the third the two low nibbles, and the
        // middle length, 296 plus the index, marks the position, so index 2 gives 298.
        int crc = crc8(new byte[]{(byte) b, (byte) index});
        return new int[]{
                EXTRA_LEN + ((crc >> 4) << 4 | b >> 4),
                EXTRA_LEN + 256 + index,
                EXTRA_LEN + ((crc & 0xF) << 4 | b & 0xF)};
    }

    /** CRC-8 Dallas/Maxim: reflected polynomial 0x8C, initial value 0. */
    static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte value : bytes) {
            crc ^= value & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Bits are taken lowest first: after each shift the reflected polynomial is XORed
                // in when the dropped bit was set, so the result stays in 0 to 255.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
            }
        }
        return crc;
    }
}
