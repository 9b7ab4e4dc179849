// Stand-in for the Beidou terminal (a device) on the far side of the phone's Bluetooth LE stack under Robolectric.
package com.ctc.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A plain terminal: it advertises service 0000ffe0 to LE scans, accepts GATT connections, offers
 * characteristic 0000ffe1 with its 0x2902 descriptor, collects the frames the app writes there and
 * answers with notifications on 0000ffe1. The app's command words are blank, so it answers by what
 * it can see: the first command frame of a connection gets the card ($IDSC, $ICXX) and the status
 * ($ZJXX), a bare request the settings echo ($YHXX) and the time ($SJXX), a two-byte request the
 * time, each $CCRMO,BSI poll the beams ($BDBSI), $QCPU the CPU version, and every other frame a
 * $FKXX (see feedback). It reports no software version ($VERO) unless a test asks it to, and no
 * account state by itself: account replies go out only when a test calls for them.
 */
public class TerminalStandIn {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String ADDRESS = "00:15:83:00:42:17";

    private static TerminalStandIn current;

    /** What the terminal reports; tests may change these before the app connects. */
    public int card = 212888;
    public int segmentStart = 200000;
    public int segmentEnd = 299999;
    public int serviceFrequency = 60;
    public int level = 2;
    public int battery = 80;
    public int reportFrequency = 60;
    public int[] beams = {4, 4, 3, 0, 0, 0, 0, 0, 0, 0};
    public long[] sosNumbers = {13800138000L, 0, 0};
    public String cpuVersion = "STANDIN-1.0";
    public boolean inRange = true;
    /** The $FKXX flag it answers a communication request with (0 done, 1 failed, ...). */
    public int feedback = 0;

    public final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> frames = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private boolean notifying;
    private int commandFrames;

    private TerminalStandIn() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("BD terminal");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Puts a new terminal in range of the phone; the previous one is gone. */
    public static TerminalStandIn install() {
        if (current != null) {
            current.unlink();
        }
        current = new TerminalStandIn();
        return current;
    }

    public static TerminalStandIn get() {
        return current;
    }

    /** Called by the phone's Bluetooth when an LE scan starts. */
    static void advertiseTo(UUID[] filter, final BluetoothAdapter.LeScanCallback callback) {
        final TerminalStandIn terminal = current;
        if (terminal == null || !terminal.inRange
                || (filter != null && filter.length > 0 && !Arrays.asList(filter).contains(SERVICE))) {
            return;
        }
        terminal.main.post(() -> callback.onLeScan(terminal.device, -60, new byte[0]));
    }

    /** Called by the phone's Bluetooth when it is turned off. */
    static void bluetoothOff() {
        if (current != null) {
            current.dropConnection();
        }
    }

    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ch);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(appCallback));
        main.post(() -> {
            if (inRange && !shadow.isClosed()) {
                synchronized (this) {
                    gatt = newGatt;
                    app = appCallback;
                    characteristic = ch;
                    notifying = false;
                    commandFrames = 0;
                    pending.reset();
                }
                shadow.notifyConnection(ADDRESS);
            }
        });
    }

    /** The link breaks from the terminal's side (switched off, out of range). */
    public void dropConnection() {
        BluetoothGatt linked = unlink();
        if (linked != null && shadowOf(linked).isConnected()) {
            shadowOf(linked).notifyDisconnection(ADDRESS);
        }
    }

    private synchronized BluetoothGatt unlink() {
        BluetoothGatt linked = gatt;
        gatt = null;
        notifying = false;
        return linked;
    }

    public synchronized boolean isLinked() {
        return gatt != null && notifying && !shadowOf(gatt).isClosed();
    }

    /** Every complete frame the app has written, in order. */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** Sends a frame to the app as notifications of at most 20 bytes, as BLE carries them. */
    public synchronized void push(byte[] frame) {
        if (!isLinked()) {
            return;
        }
        for (int i = 0; i < frame.length; i += 20) {
            characteristic.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** The beams as they are now ($ZJXX carries beams 1-6). */
    public void pushStatus() {
        push(binary("$ZJXX", new byte[] {0, 0, (byte) battery, 0, (byte) beams[0], (byte) beams[1],
                (byte) beams[2], (byte) beams[3], (byte) beams[4], (byte) beams[5]}));
    }

    /** A software version report with the given 10-character code. */
    public void pushVersion(String code) {
        push(binary("$VERO", code.getBytes(StandardCharsets.US_ASCII)));
    }

    /** A binary frame: word, total length, the card address, payload and the XOR of all before. */
    public byte[] binary(String word, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(word.getBytes(StandardCharsets.US_ASCII), 0, word.length());
        int length = word.length() + 2 + 3 + payload.length + 1;
        out.write(length >> 8);
        out.write(length);
        out.write(card >> 16);
        out.write(card >> 8);
        out.write(card);
        out.write(payload, 0, payload.length);
        return withXor(out.toByteArray());
    }

    /** A text sentence: $body*hh CR LF, hh the XOR of the body in hex. */
    public static byte[] sentence(String body) {
        byte sum = 0;
        for (byte b : body.getBytes(StandardCharsets.US_ASCII)) {
            sum ^= b;
        }
        return String.format("$%s*%02X\r\n", body, sum & 0xff).getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] withXor(byte[] bytes) {
        byte sum = 0;
        for (byte b : bytes) {
            sum ^= b;
        }
        byte[] out = Arrays.copyOf(bytes, bytes.length + 1);
        out[bytes.length] = sum;
        return out;
    }

    private static byte[] bytes(long value, int count) {
        byte[] out = new byte[count];
        for (int i = count - 1; i >= 0; i--) {
            out[i] = (byte) value;
            value >>= 8;
        }
        return out;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Chunks written by the app, on the writing thread; complete frames are answered. */
    private void received(byte[] chunk) {
        List<byte[]> complete = new ArrayList<>();
        synchronized (this) {
            pending.write(chunk, 0, chunk.length);
            byte[] data = pending.toByteArray();
            int start = 0;
            int size;
            while ((size = frameSize(data, start)) > 0 && start + size <= data.length) {
                complete.add(Arrays.copyOfRange(data, start, start + size));
                start += size;
            }
            if (size < 0) {
                start = data.length;
            }
            pending.reset();
            pending.write(data, start, data.length - start);
            frames.addAll(complete);
        }
        for (byte[] frame : complete) {
            answer(frame);
        }
    }

    /**
     * The size of the frame at start, 0 while too little has arrived, -1 if it makes no sense.
     * Sentences end in CR LF; headed frames carry their length after "$" and four letters; frames
     * whose word is blank start with their length, which still counts the five missing bytes, and
     * the card (0 before it is known).
     */
    private int frameSize(byte[] data, int start) {
        int left = data.length - start;
        if (left < 2) {
            return 0;
        }
        int named = left < 6 ? 0
                : (data[start + 2] & 0xff) << 16 | (data[start + 3] & 0xff) << 8 | (data[start + 4] & 0xff);
        if (data[start] != '$' && named != card && named != 0) {
            // A frame sent with its head left out (a blank raw head) names no card: it is one write.
            return left;
        }
        if (data[start] != '$') {
            int length = (((data[start] & 0xff) << 8) | (data[start + 1] & 0xff)) - 5;
            return length < 6 || length > 1024 ? -1 : length;
        }
        if (left < 7) {
            return 0;
        }
        if (data[start + 6] == ',') {
            for (int i = start; i < data.length - 1; i++) {
                if (data[i] == '\r' && data[i + 1] == '\n') {
                    return i + 2 - start;
                }
            }
            return 0;
        }
        int length = ((data[start + 5] & 0xff) << 8) | (data[start + 6] & 0xff);
        return length < 11 || length > 1024 ? -1 : length;
    }

    private void answer(byte[] frame) {
        String head = new String(frame, 0, Math.min(6, frame.length), StandardCharsets.US_ASCII);
        if (head.startsWith("$CCRMO")) {
            StringBuilder body = new StringBuilder("BDBSI,01,00");
            for (int beam : beams) {
                body.append(',').append(beam);
            }
            push(sentence(body.toString()));
        } else if (head.startsWith("$QCPU")) {
            push(binary("$CPUV", cpuVersion.getBytes(StandardCharsets.US_ASCII)));
        } else if (frame[0] == '$') {
            feedback(frame);
        } else {
            int order;
            synchronized (this) {
                order = ++commandFrames;
            }
            // A command frame still counts the five bytes of its blank word in its length.
            boolean command = frame.length >= 6 && ((frame[0] & 0xff) << 8 | (frame[1] & 0xff)) - 5 == frame.length;
            int payload = frame.length - 6;
            if (order == 1) {
                push(binary("$IDSC", join(bytes(segmentStart, 3), bytes(segmentEnd, 3))));
                push(binary("$ICXX", join(new byte[4], new byte[] {1}, bytes(serviceFrequency, 2),
                        new byte[] {(byte) level, 0, 0, 0})));
                pushStatus();
            } else if (command && payload == 0) {
                // A bare request: the user settings and the time.
                push(binary("$YHXX", join("PDXX".getBytes(StandardCharsets.US_ASCII), bytes(reportFrequency, 2))));
                push(binary("$YHXX", join("JJXX".getBytes(StandardCharsets.US_ASCII), bytes(sosNumbers[0], 5),
                        bytes(sosNumbers[1], 5), bytes(sosNumbers[2], 5))));
                pushTime();
            } else if (command && payload == 2) {
                // Two bytes asked for: the time output frequency, 0 for once.
                pushTime();
            } else {
                feedback(frame);
            }
        }
    }

    /**
     * Done ($FKXX) for the frame. Its name is not in the frame, so it is told by the size of what
     * the frame carries: a one-byte flag is a receipt setting, a three-byte address a receipt
     * request (both flag 0), anything else a communication request (the feedback flag).
     */
    private void feedback(byte[] frame) {
        int payload = frame[0] == '$' ? frame.length - 11 : frame.length - 6;
        String name = payload == 1 ? "HZSZ" : payload == 3 ? "HZSQ" : "TXSQ";
        byte flag = (byte) (payload == 1 || payload == 3 ? 0 : feedback);
        push(binary("$FKXX", join(new byte[] {flag}, name.getBytes(StandardCharsets.US_ASCII))));
    }

    /**
     * An incoming message ($TXXX) from sender: category, sender, hour and minute, the content's
     * length in bits, the content (read by its first bytes), and a CRC flag of 0.
     */
    public void pushMessage(int sender, byte[] content) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        push(binary("$TXXX", join(new byte[] {0x60}, bytes(sender, 3), new byte[] {
                (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE)},
                bytes(content.length * 8L, 2), content, new byte[] {0})));
    }

    /** A text message: A4 and the text in GB2312. */
    public void pushText(int sender, String text) {
        pushMessage(sender, join(new byte[] {(byte) 0xA4}, text.getBytes(GB2312)));
    }

    /**
     * An SOS (A4 A4 A7) or safety report (A4 A4 A8) from sender: the text, a spare byte, the UTC
     * time, longitude and latitude in base-100 digits, speed, height (bit 15 the sign), direction.
     */
    public void pushAlarm(int sender, boolean sos, String text, double longitude, double latitude) {
        byte[] words = text.getBytes(GB2312);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        pushMessage(sender, join(new byte[] {(byte) 0xA4, (byte) 0xA4, (byte) (sos ? 0xA7 : 0xA8),
                (byte) words.length}, words, new byte[] {1, (byte) (utc.get(Calendar.YEAR) - 2000),
                (byte) (utc.get(Calendar.MONTH) + 1), (byte) utc.get(Calendar.DAY_OF_MONTH),
                (byte) utc.get(Calendar.HOUR_OF_DAY), (byte) utc.get(Calendar.MINUTE),
                (byte) utc.get(Calendar.SECOND)}, centesimal(longitude), centesimal(latitude), new byte[6]));
    }

    /**
     * The service centre's receipt (1F packet, sub-type B4) for the message numbered
     * messageNumber with its result (0B delivered, 00 sent, 01 in arrears ...); packet is the
     * receipt's own number.
     */
    public void pushReceipt(int packet, int messageNumber, int result) {
        pushMessage(2093101, join(new byte[] {0x1F}, bytes(packet, 3), new byte[] {(byte) 0xB4,
                (byte) messageNumber, (byte) (messageNumber >> 8), (byte) result}));
    }

    /** $FKXX flag 4: sending is too early, the next slot is seconds away. */
    public void pushWait(int seconds) {
        push(binary("$FKXX", join(new byte[] {4}, bytes(seconds, 4))));
    }

    /** The Beidou time now, in UTC ($SJXX: year (2), month, day, hour, minute, second). */
    public void pushTime() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        push(binary("$SJXX", join(bytes(utc.get(Calendar.YEAR), 2), new byte[] {
                (byte) (utc.get(Calendar.MONTH) + 1), (byte) utc.get(Calendar.DAY_OF_MONTH),
                (byte) utc.get(Calendar.HOUR_OF_DAY), (byte) utc.get(Calendar.MINUTE),
                (byte) utc.get(Calendar.SECOND)})));
    }

    /** The account server's reply to an account query: in arrears, as it is until a test pays. */
    public void pushAccountInfo() {
        pushCentrePacket(11, ACCOUNT_SERVER, "1,10,25,0.00,1,0,2024-01-01");
    }

    /** A recharge notice: the account reply once paid (arrears and expiry flags 0). Tests only. */
    public void pushRechargeNotice() {
        pushCentrePacket(11, ACCOUNT_SERVER, "1,10,25,100.00,0,0,2024-06-01");
    }

    /** The account server's bind result: kind 9, "1#number" (bound, or unbound for 88888...). */
    public void pushBindResult(String number) {
        pushCentrePacket(9, ACCOUNT_SERVER, "1#" + number);
    }

    /** The report address the terminal holds ($YHXX BDDZ). */
    public void pushReportAddress(int address) {
        pushSetting("BDDZ", bytes(address, 3));
    }

    /** The centre's IPv4 address, port and commander ($YHXX IPDZ). */
    public void pushCentre(String ip, int port, int commanderId) {
        byte[] address = new byte[4];
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            address[i] = (byte) Integer.parseInt(parts[i]);
        }
        pushSetting("IPDZ", join(address, bytes(port, 2), bytes(commanderId, 3)));
    }

    /** The communication mode ($YHXX TXMS): 0 Beidou only, 2 automatic. */
    public void pushMode(int mode) {
        pushSetting("TXMS", new byte[] {(byte) mode});
    }

    /** A preset text ($YHXX KYXX): type 1 SOS, 2 safety report, then length (2) and GB2312 text. */
    public void pushPresetText(int type, String text) {
        byte[] body = text.getBytes(GB2312);
        pushSetting("KYXX", join(new byte[] {(byte) type}, bytes(body.length, 2), body));
    }

    /**
     * A report config frame: $WZCOT (track report: commander, frequency) or $WZSET (continue
     * report: address, frequency), each after a blank byte.
     */
    public void pushReportConfig(String word, int number, int frequency) {
        pushConfig(word, join(new byte[1], bytes(number, 3), bytes(frequency, 2)));
    }

    /** $HZDXX: the continue report flag at [13], the auto report flag at [16], the call mode at [19]. */
    public void pushReportFlags(boolean continueReport, boolean auto, int callMode) {
        pushConfig("$HZDXX", new byte[] {0, 0, (byte) (continueReport ? 1 : 0), 0, 0, (byte) (auto ? 1 : 0), 0, 0,
                (byte) callMode});
    }

    private static final long ACCOUNT_SERVER = 18888888888L;
    private static final Charset GB2312 = Charset.forName("GB2312");
    private int centrePackets;

    private void pushSetting(String kind, byte[] value) {
        push(binary("$YHXX", join(kind.getBytes(StandardCharsets.US_ASCII), value)));
    }

    /** A six-letter config frame: word, total length (2), card (3), fields, XOR. */
    private void pushConfig(String word, byte[] fields) {
        push(withXor(join(word.getBytes(StandardCharsets.US_ASCII), bytes(word.length() + 6 + fields.length, 2),
                bytes(card, 3), fields)));
    }

    /**
     * A packet from the service centre, passed on in a $TXXX from the centre's number 2093101:
     * 0x1F, the packet number (3, counted up), 0xB3, the kind, minutes ago (2), the 6-byte source,
     * the text length and the GB2312 text.
     */
    private void pushCentrePacket(int kind, long source, String text) {
        byte[] body = text.getBytes(GB2312);
        pushMessage(2093101, join(new byte[] {0x1F}, bytes(++centrePackets, 3), new byte[] {(byte) 0xB3, (byte) kind,
                0, 0}, bytes(source, 6), new byte[] {(byte) body.length}, body));
    }

    /**
     * The terminal's own Beidou fix ($DWXX): time now (UTC), longitude then latitude as degrees,
     * minutes, seconds and tenths, the height in metres.
     */
    public void pushOwnFix(double longitude, double latitude, int height) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        push(binary("$DWXX", join(new byte[] {0, 0, 0, 0, (byte) utc.get(Calendar.HOUR_OF_DAY),
                (byte) utc.get(Calendar.MINUTE), (byte) utc.get(Calendar.SECOND), 0}, dms(longitude), dms(latitude),
                bytes(Math.abs(height) | (height < 0 ? 0xC000 : 0), 2), new byte[] {0, 0})));
    }

    /** Another user's position report ($GIRT) from sender, stamped now (Beijing time). */
    public void pushPosition(int sender, double longitude, double latitude) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        push(binary("$GIRT", join(bytes(sender, 3), centesimal(longitude), centesimal(latitude), new byte[6],
                new byte[] {(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                        (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                        (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)})));
    }

    /** A location call ($GPCO) from caller: report type 0, frequency in seconds. */
    public void pushLocationCall(int caller, int frequency) {
        push(binary("$GPCO", join(new byte[] {0, (byte) frequency}, bytes(caller, 3))));
    }

    /** A GGA sentence from the terminal's satellite receiver carrying only the altitude in metres. */
    public void pushAltitude(double metres) {
        push(sentence(String.format(Locale.ROOT, "GNGGA,,,,,,1,08,1.0,%.1f,M,,M,,", metres)));
    }

    /** Degrees as degrees, minutes, seconds and tenths of a second, one byte each. */
    private static byte[] dms(double degrees) {
        long tenths = Math.round(degrees * 36000);
        return new byte[] {(byte) (tenths / 36000), (byte) (tenths / 600 % 60), (byte) (tenths / 10 % 60),
                (byte) (tenths % 10)};
    }

    /** Degrees in four base-100 bytes: whole degrees, then hundredths, ten-thousandths and millionths. */
    private static byte[] centesimal(double degrees) {
        long micro = Math.round(degrees * 1e6);
        return new byte[] {(byte) (micro / 1000000), (byte) (micro / 10000 % 100), (byte) (micro / 100 % 100),
                (byte) (micro % 100)};
    }

    /**
     * Sits between the phone's GATT and the app's callback: it takes the chunks the app writes, and
     * hands the other events on later on the main thread, as the Bluetooth stack does.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Link(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            main.post(() -> target.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            main.post(() -> target.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (TerminalStandIn.this) {
                if (g == gatt) {
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (g == gatt && ch.getValue() != null) {
                received(ch.getValue().clone());
            }
        }
    }
}
