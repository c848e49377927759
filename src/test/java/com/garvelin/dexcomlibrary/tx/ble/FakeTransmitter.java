/*
 * Stands in for a CGM transmitter inside Robolectric's Bluetooth shadows. The device's connection
 * interceptor hands each new BluetoothGatt to connected, which builds the service, remembers the
 * app's callback and puts a wrapper in its place. The wrapper passes each stack callback through
 * deliver, and answers each characteristic write with the write confirmation followed by replies
 * from answerAuthentication or answerCgm. Every reply is posted to the main looper in order, so
 * nothing reaches the app until the test idles that looper. Calls share m_app and m_gatt from
 * connected, the challenge that opcode 1 sets and opcode 4 checks, and whether a bond was already
 * reported.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.garvelin.dexcomlibrary.model.enums.AlgorithmState;
import com.garvelin.dexcomlibrary.tx.profile.CRC16;
import com.garvelin.dexcomlibrary.tx.profile.CalBoundsResponse;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.EgvResponse;
import com.garvelin.dexcomlibrary.tx.profile.FirmwareVersionResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionExtendedResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionResponse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test equipment: a CGM transmitter on BLE. It advertises to the platform's scans when asked,
 * takes GATT connections through its Bluetooth stack (the phone's radio is on), offers the CGM service with its authentication and
 * CGM control points, synchronization and exchange characteristics, and keeps a session start, a
 * clock and a list of glucose readings (one every 5 minutes). It answers each request written to
 * a control point with indications built by the library's own builders, sends backfill as exchange
 * notifications, accepts a bond (which the stack then reports) and delivers every callback later,
 * on the main thread, as the radio does.
 */
public final class FakeTransmitter {
    /**
     * These battery voltages are carried by the battery-status answer, and tests compare the
     * parsed battery against them.
     */
    public static final int STATIC_VOLTAGE = 301;
    public static final int DYNAMIC_VOLTAGE = 289;
    /**
     * This is the standard Client Characteristic Configuration descriptor, which a client writes
     * to switch notifications or indications on.
     */
    private static final UUID CLIENT_CHAR_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every reply to the app is posted here, so it arrives only when the test idles the main
     * looper.
     */
    private final Handler m_main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice m_device;
    private final String m_name;
    private final byte[] m_key;
    private final long m_sessionStart;
    private final int[] m_egvs;
    /**
     * The fixed seed makes the challenges sent in authentication repeat from run to run.
     */
    private final Random m_random = new Random(7);
    private BluetoothGattCallback m_app;
    private BluetoothGatt m_gatt;
    private BluetoothGattCharacteristic m_exchange;
    /**
     * True once no bond broadcast is needed: from the start for a bonded transmitter, or after
     * deliver has sent one.
     */
    private boolean m_bondReported;
    /**
     * Set by authentication opcode 1 and checked by opcode 4, so opcode 1 must come first.
     */
    private byte[] m_challenge;
    /** Index of a backfill packet whose last byte is flipped on the air, or -1. */
    public int corruptPacket = -1;

    /** bonded: whether the phone already holds a bond with it (as after pairing). */
    public FakeTransmitter(String address, String transmitterId, boolean bonded, long sessionStart, int... egvs) {
        // The key is the id twice, each copy preceded by "00". For "8G1234" that gives
        // "008G1234008G1234", 16 ASCII bytes, the size of an AES-128 key. An id of another length
        // yields a key size AES may refuse, and hash then throws IllegalStateException.
        m_key = ("00" + transmitterId + "00" + transmitterId).getBytes(StandardCharsets.US_ASCII);
        m_sessionStart = sessionStart;
        m_egvs = egvs;
        m_bondReported = bonded;
        BluetoothAdapter.getDefaultAdapter().enable();
        m_device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Only the id's last two characters appear in the name, so 8G1234 and 8G5634 advertise the
        // same name.
        m_name = "Dexcom" + transmitterId.substring(transmitterId.length() - 2);
        shadowOf(m_device).setName(m_name);
        // createBond on this device then reports success; the bond state itself is set on the next
        // line.
        shadowOf(m_device).setCreatedBond(true);
        shadowOf(m_device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        // When the app connects to this device, the shadow hands the new BluetoothGatt to
        // connected.
        shadowOf(m_device).setGattConnectionInterceptor(this::connected);
    }

    /**
     * The radio reports its advertisement (the CGM service and its name: the prefix and the id's
     * last two characters) to the matching scans running now.
     */
    public void advertise() {
        final byte[] name = m_name.getBytes(StandardCharsets.US_ASCII);
        // The record holds two advertising structures. The first is length 3, type 3 (complete
        // list of 16-bit service UUIDs) with 0xFEBC in little-endian order. The second is length
        // name + 1, type 9 (complete local name). For an 8-character name that is 4 + 2 + 8 = 14
        // bytes, with a name length byte of 9.
        final byte[] advertisement = ByteBuffer.allocate(6 + name.length).put(new byte[]{3, 3, (byte) 0xBC, (byte) 0xFE})
                .put((byte) (name.length + 1)).put((byte) 9).put(name).array();
        final ScanResult result = new ScanResult(m_device, ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
            // Only scans with a matching filter get the result; a scan with no filters fails
            // anyMatch and is not called.
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * Reading i is 300 s × (i + 1) after the session start: with a start of 86400, reading 0 is at
     * 86700 and reading 6 is at 88500.
     */
    public long readingTime(int index) {
        return m_sessionStart + 300L * (index + 1);
    }

    public boolean isConnected() {
        // False until the app has connected once.
        return m_gatt != null && shadowOf(m_gatt).isConnected();
    }

    private void connected(BluetoothGatt gatt) {
        final ShadowBluetoothGatt stack = shadowOf(gatt);
        m_gatt = gatt;
        // m_app must be read before setGattCallback below replaces the callback, otherwise the
        // wrapper would forward to itself.
        m_app = stack.getGattCallback();
        final BluetoothGattService service = new BluetoothGattService(TxUuid.DexcomCgmServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final int writeAndIndicate = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        addCharacteristic(service, TxUuid.AuthenticationControlPointCharUuid, writeAndIndicate);
        addCharacteristic(service, TxUuid.CgmControlPointCharUuid, writeAndIndicate);
        // Advertising sync: absolute and relative time, operating interval, adv interval, 20 s timeout.
        addCharacteristic(service, TxUuid.SynchronizationCharUuid, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(le(12).putShort((short) 0).putShort((short) 0).putInt(300).putShort((short) 100).putShort((short) 20).array());
        // Kept so backfillStream can send its packets as notifications on this characteristic.
        m_exchange = addCharacteristic(service, TxUuid.ExchangeCharUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        stack.addDiscoverableService(service);
        stack.setRssi(-60);
        // The stack answers the app's calls at once; the transmitter's side reaches the app later.
        stack.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                deliver(() -> m_app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                deliver(() -> m_app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                // The value is captured now and put back at delivery. A later write to this
                // descriptor before the posted callback runs therefore does not change what the
                // app sees.
                final byte[] value = descriptor.getValue();
                deliver(() -> {
                    descriptor.setValue(value);
                    m_app.onDescriptorWrite(g, descriptor, status);
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                deliver(() -> m_app.onCharacteristicRead(g, characteristic, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // The request is cloned because notifyApp overwrites the characteristic's value
                // with each answer. The confirmation is posted first, and the handler runs posts
                // in order, so onCharacteristicWrite reaches the app before the indications.
                final byte[] request = characteristic.getValue().clone();
                deliver(() -> notifyApp(characteristic, request, true));
                // A write to any characteristic other than the authentication control point is
                // handled as a CGM control-point request.
                final List<byte[]> answers = TxUuid.AuthenticationControlPointCharUuid.equals(characteristic.getUuid())
                        ? answerAuthentication(request) : answerCgm(request);
                for (byte[] answer : answers) {
                    deliver(() -> notifyApp(characteristic, answer, false));
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                deliver(() -> m_app.onReadRemoteRssi(g, rssi, status));
            }
        });
        // Posted, so the app's connect call returns first. notifyConnection then goes through the
        // wrapper's onConnectionStateChange and reaches the app one post later.
        m_main.post(() -> stack.notifyConnection(m_device.getAddress()));
    }

    /**
     * Every characteristic gets a configuration descriptor so the app can enable its notifications
     * or indications. The characteristic is returned so the caller can set a value or keep it.
     */
    private static BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHAR_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** A write's confirmation (written) or a value the transmitter sends on the characteristic. */
    private void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value, boolean written) {
        // The value is set at delivery time, not when queued, because several answers share one
        // characteristic object and the app reads the value inside the callback.
        characteristic.setValue(value);
        if (written) {
            m_app.onCharacteristicWrite(m_gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        } else {
            m_app.onCharacteristicChanged(m_gatt, characteristic);
        }
    }

    /** Delivers a callback on the main thread, then the stack's report of a bond made meanwhile. */
    private void deliver(Runnable callback) {
        m_main.post(() -> {
            callback.run();
            // Checked after every delivered callback. The first time the device reads as bonded
            // while no bond was reported, one ACTION_BOND_STATE_CHANGED broadcast from BONDING to
            // BONDED goes out. A transmitter created as bonded never sends it.
            if (!m_bondReported && m_device.getBondState() == BluetoothDevice.BOND_BONDED) {
                m_bondReported = true;
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, m_device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
            }
        });
    }

    private List<byte[]> answerAuthentication(byte[] request) {
        // The first byte is the opcode; an opcode not listed gets no answer beyond the write
        // confirmation.
        switch (request[0]) {
            case 1: { // challenge from the display, keyed by the transmitter id
                m_challenge = new byte[8];
                m_random.nextBytes(m_challenge);
                // Bytes 1 to 8 are the display's challenge. The answer is opcode 3, the hash of
                // that challenge and our own 8-byte challenge, 1 + 8 + 8 = 17 bytes.
                final byte[] hash = hash(Arrays.copyOfRange(request, 1, 9));
                return one(le(17).put((byte) 3).put(hash).put(m_challenge).array());
            }
            case 4: { // the display's hash of our challenge
                // This matches only if the display keyed its hash with the same transmitter id.
                // The answer carries 1 or 2 for the result, then 1 or 2 for whether the device is
                // bonded at this moment.
                final boolean ok = Arrays.equals(hash(m_challenge), Arrays.copyOfRange(request, 1, 9));
                return one(new byte[]{5, (byte) (ok ? 1 : 2), (byte) (m_device.getBondState() == BluetoothDevice.BOND_BONDED ? 1 : 2)});
            }
            case 6: // keep connection alive
                return one(new byte[]{(byte) 0xFF, 6, 1});
            default:
                return new ArrayList<>();
        }
    }

    private List<byte[]> answerCgm(byte[] request) {
        // The time and EGV answers use the newest reading, so the EGV request needs at least one
        // reading.
        final int last = m_egvs.length - 1;
        switch (request[0]) {
            case CgmControlPoint.OPCODE_CHANGE_TO_NEW_APP_LEVEL_KEY:
                return one(new byte[]{CgmControlPoint.OPCODE_APP_LEVEL_KEY_ACCEPTED});
            case CgmControlPoint.OPCODE_TX_TIME_AND_SESSION_SIGNATURE_REQUEST:
                // The answer is 16 bytes: opcode, status 0, transmitter time (newest reading + 10
                // s), session start, four zero bytes and the CRC. With seven readings from 86400,
                // the time is 88510.
                return one(withCrc(le(16).put((byte) 0x25).put((byte) 0)
                        .putInt((int) (readingTime(last) + 10)).putInt((int) m_sessionStart).putInt(0)));
            case CgmControlPoint.OPCODE_TRANSMITTER_VERSION_REQUEST:
                return one(new TransmitterVersionResponse.Builder().setTransmitterVersion("1.6.5.25")
                        .setSoftwareNumber("SW10617").setStorageTimeDays(30).setApiVersion((short) 2)
                        .setMaxRuntimeDays(112).setMaxStorageTimeDays(30).build().getRawBytes());
            case CgmControlPoint.OPCODE_FIRMWARE_VERSION_REQUEST:
                return one(new FirmwareVersionResponse.Builder().setCgmProcessorFirmwareVersion("1.6.5.25")
                        .setBleRadioFirmwareVersion("1.6.5.27").setBleSoftDeviceVersion("1.2.3")
                        .setHardwareVersion((short) 1).build().getRawBytes());
            case CgmControlPoint.OPCODE_TRANSMITTER_VERSION_EXTENDED_REQUEST:
                return one(new TransmitterVersionExtendedResponse.Builder().setSessionTimeDays(10)
                        .setBackfillEnabled().build().getRawBytes());
            case CgmControlPoint.OPCODE_EGV_REQUEST:
                // The sequence number is the count of readings; the time and value are those of
                // the newest reading.
                return one(new EgvResponse.Builder().setSequenceNumber(m_egvs.length)
                        .setTransmitterTime(readingTime(last)).setEgv(m_egvs[last])
                        .setAlgorithmState((byte) AlgorithmState.InCalibration.getValue()).setRate(0.5)
                        .build().getRawBytes());
            case CgmControlPoint.OPCODE_CAL_BOUNDS_REQUEST:
                return one(new CalBoundsResponse.Builder().setCalBoundMin(40).setCalBoundMax(400)
                        .build().getRawBytes());
            case CgmControlPoint.OPCODE_DATA_STREAM_REQUEST:
                return backfillStream(request);
            case CgmControlPoint.OPCODE_BATTERY_STATUS_REQUEST:
                // The answer is 12 bytes: opcode, status 0, the two voltages, then 1500, 20 and
                // 31, then the CRC.
                return one(withCrc(le(12).put((byte) 0x23).put((byte) 0).putShort((short) STATIC_VOLTAGE)
                        .putShort((short) DYNAMIC_VOLTAGE).putShort((short) 1500).put((byte) 20).put((byte) 31)));
            default:
                return new ArrayList<>();
        }
    }

    /** Sends the readings in the requested range as Exchange packets; returns the control point's summary. */
    private List<byte[]> backfillStream(byte[] request) {
        // Start and end are unsigned 32-bit little-endian times at bytes 4 and 8 of the request;
        // readings outside [start, end] are skipped.
        final ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        final long start = in.getInt(4) & 0xFFFFFFFFL;
        final long end = in.getInt(8) & 0xFFFFFFFFL;
        // Room for a 4-byte sequence number plus 8 bytes per reading, enough even when every
        // reading is in range.
        final ByteBuffer records = le(4 + 8 * m_egvs.length);
        int first = -1;
        for (int i = 0; i < m_egvs.length; i++) {
            if (readingTime(i) < start || readingTime(i) > end) {
                continue;
            }
            if (first < 0) {
                first = i;
                // The payload opens with the 1-based sequence number of the first reading in
                // range.
                records.putInt(i + 1);
            }
            // Each record is the time (4 bytes), value (2 bytes), algorithm state (1 byte) and a
            // zero byte.
            records.putInt((int) readingTime(i)).putShort((short) m_egvs[i])
                    .put((byte) AlgorithmState.InCalibration.getValue()).put((byte) 0);
        }
        // Only the bytes written are kept. With no reading in range the payload is empty, no
        // packet is sent, and the summary reports length 0 and CRC 0.
        final byte[] payload = Arrays.copyOf(records.array(), records.position());
        final byte streamId = 1;
        int crc = 0;
        // Splits the payload into packets of at most 18 bytes behind a 2-byte header: the stream
        // id in the top two bits and the 1-based packet number below. Stream 1, packet 1 is
        // 0x4001, sent as 01 40. Seven readings give 4 + 56 = 60 bytes, sent as 18, 18, 18 and 6.
        for (int offset = 0, number = 1; offset < payload.length; offset += 18, number++) {
            final int length = Math.min(18, payload.length - offset);
            final byte[] packet = le(2 + length).putShort((short) ((streamId << 14) | number))
                    .put(payload, offset, length).array();
            // The CRC runs over each whole packet, header included, continuing from the previous
            // packet's value.
            crc = CRC16.calculate(ByteBuffer.wrap(packet), packet.length, crc);
            // Corruption comes after the CRC, so the summary carries the CRC of the intact stream
            // and the receiver's own CRC disagrees. corruptPacket counts from 0, so a value of 1
            // hits packet number 2.
            if (number - 1 == corruptPacket) {
                packet[packet.length - 1] ^= 0x5A;
            }
            deliver(() -> notifyApp(m_exchange, packet, false));
        }
        // Posted after all packets, so the app gets the summary last. It is 20 bytes: opcode,
        // status 0, 1, stream id, start, end, payload length, stream CRC and the frame CRC.
        return one(withCrc(le(20).put(CgmControlPoint.OPCODE_DATA_STREAM_RESPONSE).put((byte) 0).put((byte) 1)
                .put(streamId).putInt((int) start).putInt((int) end).putInt(payload.length).putShort((short) crc)));
    }

    /** AES-ECB of the challenge written twice, under the key made from the transmitter id. */
    private byte[] hash(byte[] challenge) {
        try {
            // The 8-byte challenge fills both halves of one 16-byte block, so AES needs no
            // padding; only the first 8 bytes of the ciphertext are kept.
            final byte[] doubled = Arrays.copyOf(challenge, 16);
            System.arraycopy(challenge, 0, doubled, 8, 8);
            final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(m_key, "AES"));
            return Arrays.copyOf(cipher.doFinal(doubled), 8);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so a crypto failure stops the answer instead of returning a
            // hash.
            throw new IllegalStateException(e);
        }
    }

    private static ByteBuffer le(int size) {
        // Every frame in this protocol is little-endian.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] withCrc(ByteBuffer frame) {
        // Each caller sizes the frame with two bytes for the CRC and fills all the others, so the
        // CRC of the first capacity − 2 bytes lands in the last two.
        return frame.putShort((short) CRC16.calculate(frame, frame.capacity() - 2)).array();
    }

    private static List<byte[]> one(byte[] frame) {
        // Returns a mutable one-element list, of the same kind the answer methods return.
        final List<byte[]> list = new ArrayList<>();
        list.add(frame);
        return list;
    }
}
