/*
 * Pins EsptouchTask's wire format and its threading rules. crc8 and encode are checked on fixed
 * bytes, and datum's layout is read back field by field. executeForResult is shown to refuse the
 * test's main thread and to end cancelled when interrupted.
 */
package com.zensanor.wifirelay.esptouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zensanor.wifirelay.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/** The ESPTouch encoding that the relay's firmware reads, and the task's cancel and thread rules. */
@RunWith(RobolectricTestRunner.class)
public class EsptouchTaskTest {

    @Test
    public void encodesEachByteAsThreeLengthsWithItsCrc() {
        // 0xA1 is the usual check value for the reflected CRC-8 with polynomial 0x8C and start 0,
        // which RelayDevice.crc8 computes.
        assertEquals(0xA1, EsptouchTask.crc8("123456789".getBytes(StandardCharsets.US_ASCII)));
        // CRC-8 of {0x5A, 3} is 0x72.
        assertArrayEquals(new int[]{40 + 0x75, 40 + 256 + 3, 40 + 0x2A}, EsptouchTask.encode(0x5A, 3));
    }

    @Test
    public void datumCarriesLengthsChecksumsAddressPasswordSsidAndBssid() throws Exception {
        byte[] data = EsptouchTask.datum("ab", "a0:b1:c2:d3:e4:f5", "pw", InetAddress.getByName("192.168.1.7"));
        // 9 header bytes plus a 2-byte password and a 2-byte SSID give 13; the 6 BSSID bytes come
        // after, outside the total and the XOR.
        int total = 9 + 2 + 2;
        assertEquals(total + 6, data.length);
        assertEquals(total, data[0]);
        assertEquals(2, data[1]);
        assertEquals((byte) EsptouchTask.crc8("ab".getBytes()), data[2]);
        assertEquals((byte) EsptouchTask.crc8(new byte[]{(byte) 0xa0, (byte) 0xb1, (byte) 0xc2, (byte) 0xd3, (byte) 0xe4, (byte) 0xf5}), data[3]);
        int xor = 0;
        for (int i = 0; i < total; i++) {
            xor ^= data[i];
        }
        assertEquals(0, xor);
        // Bytes 5 to 8 hold the IPv4 address; the password and then the SSID start at byte 9.
        assertEquals((byte) 192, data[5]);
        assertEquals(7, data[8]);
        assertEquals("pwab", new String(data, 9, 4, StandardCharsets.UTF_8));
        assertEquals((byte) 0xf5, data[total + 5]);
    }

    @Test
    public void interruptCancelsAndTheMainThreadIsRefused() throws Exception {
        EsptouchTask task = new EsptouchTask("ab", "a0:b1:c2:d3:e4:f5", "pw", AppHost.app());
        assertThrows(RuntimeException.class, task::executeForResult);
        CompletableFuture<IEsptouchResult> result = CompletableFuture.supplyAsync(task::executeForResult);
        // Gives the task time to start on the pool thread before it is interrupted.
        Thread.sleep(300);
        task.interrupt();
        assertTrue(result.get().isCancelled());
        assertFalse(result.get().isSuc());
        assertTrue(task.isCancelled());
    }
}
