package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.model.enums.AlgorithmState;
import com.garvelin.dexcomlibrary.tx.profile.CRC16;
import com.garvelin.dexcomlibrary.tx.profile.CalBoundsResponse;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.EgvResponse;
import com.garvelin.dexcomlibrary.tx.profile.FirmwareVersionResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionExtendedResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionResponse;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test equipment: a stand-in CGM transmitter at the library's BleAdapter seam. It keeps a session
 * start, a clock and a list of glucose readings (one every 5 minutes), answers each request the
 * statechart writes with the frame the library's own builders and parsers use, and delivers the
 * callbacks later through a queue, as a radio would.
 */
final class FakeTransmitter implements BleAdapter {
    static final int STATIC_VOLTAGE = 301;
    static final int DYNAMIC_VOLTAGE = 289;

    private final byte[] m_key;
    private final long m_sessionStart;
    private final int[] m_egvs;
    private final ArrayDeque<Runnable> m_events = new ArrayDeque<>();
    private final Random m_random = new Random(7);
    private CgmConnectionStatechart m_statechart;
    private byte[] m_challenge;
    private boolean m_bonded = false;
    private boolean m_connected = true;
    /** Index of a backfill packet whose last byte is flipped on the air, or -1. */
    int corruptPacket = -1;

    FakeTransmitter(String transmitterId, long sessionStart, int... egvs) {
        m_key = ("00" + transmitterId + "00" + transmitterId).getBytes(StandardCharsets.US_ASCII);
        m_sessionStart = sessionStart;
        m_egvs = egvs;
    }

    long readingTime(int index) {
        return m_sessionStart + 300L * (index + 1);
    }

    /** Connects, starts the statechart and delivers events until the link drops. */
    void connect(CgmConnectionStatechart statechart) {
        m_statechart = statechart;
        statechart.start(this);
        while (m_connected && !m_events.isEmpty()) {
            m_events.poll().run();
        }
    }

    boolean isConnected() {
        return m_connected;
    }

    @Override
    public void disconnect() {
        m_connected = false;
    }

    @Override
    public void discoverServices() {
        m_events.add(() -> m_statechart.onServicesDiscovered(this, 0));
    }

    @Override
    public void readCharacteristic(Handle handle) {
        // Advertising sync: absolute and relative time, operating interval, adv interval, 20 s timeout.
        final byte[] sync = le(12).putShort((short) 0).putShort((short) 0).putInt(300)
                .putShort((short) 100).putShort((short) 20).array();
        m_events.add(() -> m_statechart.onCharacteristicRead(this, handle, sync, 0));
    }

    @Override
    public void disableIndications(Handle handle) {
        m_events.add(() -> m_statechart.onCharacteristicChangedDisabled(this, handle, 0));
    }

    @Override
    public void enableIndications(Handle handle) {
        m_events.add(() -> m_statechart.onCharacteristicChangedEnabled(this, handle, 0));
    }

    @Override
    public void enableNotifications(Handle handle) {
        enableIndications(handle);
    }

    @Override
    public void writeCharacteristic(Handle handle, byte[] value) {
        m_events.add(() -> m_statechart.onCharacteristicWrite(this, handle, value, 0));
        final List<byte[]> answers = handle == Handle.AuthenticationControlPoint
                ? answerAuthentication(value) : answerCgm(value);
        for (byte[] answer : answers) {
            m_events.add(() -> m_statechart.onCharacteristicChanged(this, handle, answer));
        }
    }

    @Override
    public void createBond() {
        m_bonded = true;
        m_events.add(() -> m_statechart.onBonded(this));
    }

    @Override
    public boolean isBonded() {
        return m_bonded;
    }

    @Override
    public boolean isSuccess(int result) {
        return result == 0;
    }

    @Override
    public boolean isHandlesCached() {
        return true;
    }

    @Override
    public void readRemoteRssi() {
        m_events.add(() -> m_statechart.onReadRemoteRssi(this, -60, 0));
    }

    @Override
    public void updateConnectionPriority() {
    }

    private List<byte[]> answerAuthentication(byte[] request) {
        switch (request[0]) {
            case 1: { // challenge from the display, keyed by the transmitter id
                m_challenge = new byte[8];
                m_random.nextBytes(m_challenge);
                final byte[] hash = hash(Arrays.copyOfRange(request, 1, 9));
                return one(le(17).put((byte) 3).put(hash).put(m_challenge).array());
            }
            case 4: { // the display's hash of our challenge
                final boolean ok = Arrays.equals(hash(m_challenge), Arrays.copyOfRange(request, 1, 9));
                return one(new byte[]{5, (byte) (ok ? 1 : 2), (byte) (m_bonded ? 1 : 2)});
            }
            case 6: // keep connection alive
                return one(new byte[]{(byte) 0xFF, 6, 1});
            default:
                return new ArrayList<>();
        }
    }

    private List<byte[]> answerCgm(byte[] request) {
        final int last = m_egvs.length - 1;
        switch (request[0]) {
            case CgmControlPoint.OPCODE_CHANGE_TO_NEW_APP_LEVEL_KEY:
                return one(new byte[]{CgmControlPoint.OPCODE_APP_LEVEL_KEY_ACCEPTED});
            case CgmControlPoint.OPCODE_TX_TIME_AND_SESSION_SIGNATURE_REQUEST:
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
                return one(withCrc(le(12).put((byte) 0x23).put((byte) 0).putShort((short) STATIC_VOLTAGE)
                        .putShort((short) DYNAMIC_VOLTAGE).putShort((short) 1500).put((byte) 20).put((byte) 31)));
            default:
                return new ArrayList<>();
        }
    }

    /** Sends the readings in the requested range as Exchange packets; returns the control point's summary. */
    private List<byte[]> backfillStream(byte[] request) {
        final ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        final long start = in.getInt(4) & 0xFFFFFFFFL;
        final long end = in.getInt(8) & 0xFFFFFFFFL;
        final ByteBuffer records = le(4 + 8 * m_egvs.length);
        int first = -1;
        for (int i = 0; i < m_egvs.length; i++) {
            if (readingTime(i) < start || readingTime(i) > end) {
                continue;
            }
            if (first < 0) {
                first = i;
                records.putInt(i + 1);
            }
            records.putInt((int) readingTime(i)).putShort((short) m_egvs[i])
                    .put((byte) AlgorithmState.InCalibration.getValue()).put((byte) 0);
        }
        final byte[] payload = Arrays.copyOf(records.array(), records.position());
        final byte streamId = 1;
        int crc = 0;
        for (int offset = 0, number = 1; offset < payload.length; offset += 18, number++) {
            final int length = Math.min(18, payload.length - offset);
            final byte[] packet = le(2 + length).putShort((short) ((streamId << 14) | number))
                    .put(payload, offset, length).array();
            crc = CRC16.calculate(ByteBuffer.wrap(packet), packet.length, crc);
            if (number - 1 == corruptPacket) {
                packet[packet.length - 1] ^= 0x5A;
            }
            m_events.add(() -> m_statechart.onCharacteristicChanged(this, Handle.Exchange, packet));
        }
        return one(withCrc(le(20).put(CgmControlPoint.OPCODE_DATA_STREAM_RESPONSE).put((byte) 0).put((byte) 1)
                .put(streamId).putInt((int) start).putInt((int) end).putInt(payload.length).putShort((short) crc)));
    }

    /** AES-ECB of the challenge written twice, under the key made from the transmitter id. */
    private byte[] hash(byte[] challenge) {
        try {
            final byte[] doubled = Arrays.copyOf(challenge, 16);
            System.arraycopy(challenge, 0, doubled, 8, 8);
            final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(m_key, "AES"));
            return Arrays.copyOf(cipher.doFinal(doubled), 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] withCrc(ByteBuffer frame) {
        return frame.putShort((short) CRC16.calculate(frame, frame.capacity() - 2)).array();
    }

    private static List<byte[]> one(byte[] frame) {
        final List<byte[]> list = new ArrayList<>();
        list.add(frame);
        return list;
    }
}
