// Stand-in for the relay device's ESPTouch side (a device: plain stand-in). It listens on
// <address>:7001, reads the guide and datum codes back from the lengths of the datagrams it gets
// (each byte's CRC-8 checked), and once it holds all the data answers the phone it decoded on its
// port 18266 with 11 bytes: the total length, its MAC and its IPv4 address. Run by stubs/start.sh:
//   java stubs/server/RelayDevice.java <address> <MAC as 12 hex digits>
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RelayDevice {
    static final int EXTRA_LEN = 40;

    public static void main(String[] args) throws Exception {
        InetAddress own = InetAddress.getByName(args[0]);
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(args[1].substring(2 * i, 2 * i + 2), 16);
        }
        // Receives through an ordinary UDP socket bound to port 7001, whereas an ESP8266 under
        // ESPTouch is not yet on the network and reads these lengths by sniffing frames.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(own, 7001))) {
            System.out.println("listening on " + args[0] + ":7001 as " + args[1]);
            int[] data = new int[128];
            int[] last = new int[3];
            byte[] buffer = new byte[1500];
            reset(data);
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                int value = packet.getLength() - EXTRA_LEN;
                last[0] = last[1];
                last[1] = last[2];
                last[2] = value;
                // A datum triple: high nibbles, 256 + index, low nibbles.
                if (last[1] < 256 || last[1] > 256 + 127 || last[0] < 0 || last[0] >= 256 || last[2] < 0 || last[2] >= 256) {
                    continue;
                }
                int index = last[1] - 256;
                int b = (last[0] & 0xF) << 4 | last[2] & 0xF;
                int crc = (last[0] >> 4) << 4 | last[2] >> 4;
                if (crc8(new byte[]{(byte) b, (byte) index}) != crc) {
                    continue;
                }
                data[index] = b;
                byte[] answer = complete(data, mac, own);
                if (answer != null) {
                    InetAddress phone = InetAddress.getByAddress(new byte[]{(byte) data[5], (byte) data[6], (byte) data[7], (byte) data[8]});
                    socket.send(new DatagramPacket(answer, answer.length, phone, 18266));
                    reset(data);
                }
            }
        }
    }

    static void reset(int[] data) {
        Arrays.fill(data, -1);
    }

    /** The answer once every byte is there and the checksums hold, else null. */
    static byte[] complete(int[] data, byte[] mac, InetAddress own) {
        int total = data[0];
        if (total < 9 || total + 6 > data.length) {
            return null;
        }
        for (int i = 0; i < total + 6; i++) {
            if (data[i] < 0) {
                return null;
            }
        }
        int xor = 0;
        for (int i = 0; i < total; i++) {
            xor ^= i == 4 ? 0 : data[i];
        }
        int passwordLen = data[1];
        byte[] ssid = new byte[total - 9 - passwordLen];
        for (int i = 0; i < ssid.length; i++) {
            ssid[i] = (byte) data[9 + passwordLen + i];
        }
        byte[] bssid = new byte[6];
        for (int i = 0; i < 6; i++) {
            bssid[i] = (byte) data[total + i];
        }
        if (xor != data[4] || crc8(ssid) != data[2] || crc8(bssid) != data[3]) {
            return null;
        }
        System.out.println("learned SSID " + new String(ssid, StandardCharsets.UTF_8) + " (password of " + passwordLen + " bytes)");
        byte[] answer = new byte[11];
        answer[0] = (byte) total;
        System.arraycopy(mac, 0, answer, 1, 6);
        System.arraycopy(own.getAddress(), 0, answer, 7, 4);
        return answer;
    }

    static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte value : bytes) {
            crc ^= value & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
            }
        }
        return crc;
    }
}
