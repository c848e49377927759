package com.garvelin.dexcomlibrary.tx.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.BackfillCriteria;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.ConnectCriteria;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TransmitterInfo;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.ble.ConnectionController;
import com.garvelin.dexcomlibrary.tx.mediator.profile.GlucoseConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CgmConnectionStatechartTest {

    private static final long SESSION_START = 86_400;

    /** Connects as the controller does: criteria with only the id, nothing stored yet, no app key. */
    private static ConnectData connect(String transmitterId, FakeTransmitter transmitter) {
        final TransmitterInfo info = new TransmitterInfo.Builder()
                .setSystemTime(SystemTime.getCurrentSystemTime())
                .setTransmitterId(new TransmitterId(transmitterId)).build();
        final ConnectCriteria criteria = new ConnectCriteria(info, null, new ArrayList<>(),
                new BackfillCriteria(new ArrayList<>(), TransmitterTime.Unknown, 240 * 3600),
                null, null, "00:11:22:33:44:55", null, null, null);
        final ConnectData data = new ConnectionController(RuntimeEnvironment.getApplication(), () -> criteria, null)
                .connected("00:11:22:33:44:55");
        transmitter.connect(new CgmConnectionStatechart(data));
        return data;
    }

    private static List<Integer> backfilledValues(ConnectData data) {
        final List<Integer> values = new ArrayList<>();
        for (Glucose glucose : GlucoseConverter.createWithBackfillStream(data.getTransmitterId(),
                data.getTransmitterSyncTime(), data.getSessionSignature(), data.getBackfillStream())) {
            values.add(glucose.getGlucoseValue());
        }
        return values;
    }

    @Test
    public void authenticatesPairsReadsTimeAndBatteryAndBackfillsTheTransmittersReadings() {
        final FakeTransmitter transmitter = new FakeTransmitter("8G1234", SESSION_START, 101, 108, 117, 125, 131, 128, 122);

        final ConnectData data = connect("8G1234", transmitter);

        assertEquals(data.getFailure() + " " + data.getWarnings(), ConnectStep.ConnectEnd, data.getConnectStep());
        assertFalse(transmitter.isConnected());
        assertTrue(data.isConnectSuccess());
        assertEquals(122, data.getEgvResponse().getEgv());
        assertEquals(SESSION_START, data.getSessionSignature().getTimeInSeconds());
        assertEquals(transmitter.readingTime(6) + 10, data.getTransmitterSyncTime().getTransmitterTime().getTimeInSeconds());
        assertEquals(FakeTransmitter.STATIC_VOLTAGE, data.getTransmitterBattery().getStaticVoltage());
        assertEquals(FakeTransmitter.DYNAMIC_VOLTAGE, data.getTransmitterBattery().getDynamicVoltage());
        // The app key the exchange handed over is kept for the next connection.
        assertEquals(16, data.getAppAuthenticationPrimaryKey().length());

        final List<Integer> expected = new ArrayList<>();
        for (int egv : new int[]{101, 108, 117, 125, 131, 128, 122}) {
            expected.add(egv);
        }
        assertEquals(expected, backfilledValues(data));
        assertEquals(transmitter.readingTime(6) + 1, data.getBackfillMinStartTime().getTimeInSeconds());
    }

    @Test
    public void aCorruptedBackfillPacketFailsTheStreamCrcAndNothingIsBackfilled() {
        final FakeTransmitter transmitter = new FakeTransmitter("8G5678", SESSION_START, 101, 108, 117, 125, 131);
        transmitter.corruptPacket = 1;

        final ConnectData data = connect("8G5678", transmitter);

        assertEquals(ConnectStep.BackfillStreamEnd, data.getConnectStep());
        assertFalse(transmitter.isConnected());
        assertNull(data.getBackfillStream());
        assertTrue(data.getWarnings().toString(), data.getWarnings().get(data.getWarnings().size() - 1).startsWith("Invalid stream CRC"));
    }

    @Test
    public void aTransmitterWithAnotherIdFailsAuthentication() {
        final FakeTransmitter transmitter = new FakeTransmitter("8G9999", SESSION_START, 101);

        final ConnectData data = connect("8G1234", transmitter);

        assertFalse(transmitter.isConnected());
        assertTrue(data.isImmediateScanValid());
        assertFalse(data.isConnectSuccess());
        assertTrue(data.getWarnings().contains("Failed authentication with Tx ID."));
    }
}
