/*
 * Runs whole connections through BleCommunicationService against a FakeTransmitter and checks the
 * ConnectData that ends each one. The cases are the normal path with authentication, time, battery
 * and backfill, and a corrupted backfill packet. Two more cover a transmitter with a different id
 * but the same advertised name, and the notification the service ran in the foreground with.
 * connect starts the service, makes the transmitter advertise, and idles the main looper until a
 * connection-ending event delivers its ConnectData.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.BackfillCriteria;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.ConnectCriteria;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TransmitterInfo;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.ble.BleCommunicationService;
import com.garvelin.dexcomlibrary.tx.ble.EventListener;
import com.garvelin.dexcomlibrary.tx.ble.FakeTransmitter;
import com.garvelin.dexcomlibrary.tx.mediator.profile.GlucoseConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CgmConnectionStatechartTest {

    /**
     * The session start is in transmitter seconds; with it, reading 6 of a FakeTransmitter is at
     * 86400 + 2100 = 88500.
     */
    private static final long SESSION_START = 86_400;
    private static final String ADDRESS = "00:11:22:33:44:66";
    /** The notification the communication service last ran in the foreground with. */
    private static Notification foreground;

    /**
     * Connects as the app's component does when pairing, through the library's communication service,
     * with criteria holding only the id (so it scans for the transmitter), nothing stored yet and no
     * app key; returns the session's data.
     */
    private static ConnectData connect(String transmitterId, FakeTransmitter transmitter) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        final TransmitterInfo info = new TransmitterInfo.Builder()
                .setSystemTime(SystemTime.getCurrentSystemTime())
                .setTransmitterId(new TransmitterId(transmitterId)).build();
        final ConnectCriteria criteria = new ConnectCriteria(info, null, new ArrayList<>(),
                new BackfillCriteria(new ArrayList<>(), TransmitterTime.Unknown, 240 * 3600),
                null, null, null, null, null, null);
        // A one-element array lets the listener lambda hand back the result.
        final ConnectData[] ended = new ConnectData[1];
        // The proxy answers every listener method with null. For any method whose name starts with
        // evConnection, it records the first argument as the session's ConnectData.
        final EventListener listener = (EventListener) Proxy.newProxyInstance(EventListener.class.getClassLoader(),
                new Class<?>[]{EventListener.class}, (proxy, method, arguments) -> {
                    if (method.getName().startsWith("evConnection")) {
                        ended[0] = (ConnectData) arguments[0];
                    }
                    return null;
                });
        final ServiceController<BleCommunicationService> service = Robolectric.buildService(BleCommunicationService.class).create();
        ((BleCommunicationService.ServiceBinder) service.get().onBind(null)).startCommunication(() -> criteria, listener, 1, null);
        // Advertised only after communication starts, because advertise reaches only scans already
        // running.
        transmitter.advertise();
        // Each idle runs the tasks posted so far, and each answer the transmitter posts can lead
        // to a new request. After at most 500 rounds ended[0] is still null if no connection
        // ended.
        for (int i = 0; i < 500 && ended[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Saved for the foreground test, which reads it after connect returns.
        foreground = shadowOf(service.get()).getLastForegroundNotification();
        service.destroy();
        return ended[0];
    }

    private static List<Integer> backfilledValues(ConnectData data) {
        final List<Integer> values = new ArrayList<>();
        // Decodes the backfill stream into readings, using the transmitter's sync time and session
        // signature.
        for (Glucose glucose : GlucoseConverter.createWithBackfillStream(data.getTransmitterId(),
                data.getTransmitterSyncTime(), data.getSessionSignature(), data.getBackfillStream())) {
            values.add(glucose.getGlucoseValue());
        }
        return values;
    }

    @Test
    public void authenticatesPairsReadsTimeAndBatteryAndBackfillsTheTransmittersReadings() {
        final FakeTransmitter transmitter = new FakeTransmitter(ADDRESS, "8G1234", false, SESSION_START, 101, 108, 117, 125, 131, 128, 122);

        final ConnectData data = connect("8G1234", transmitter);

        // The message carries the failure and the warnings, so a wrong end step shows why.
        assertEquals(data.getFailure() + " " + data.getWarnings(), ConnectStep.ConnectEnd, data.getConnectStep());
        assertFalse(transmitter.isConnected());
        assertTrue(data.isConnectSuccess());
        assertEquals(122, data.getEgvResponse().getEgv());
        assertEquals(SESSION_START, data.getSessionSignature().getTimeInSeconds());
        // This is the time the transmitter reported: the newest reading plus 10, which is 88510.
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
        // The next backfill starts one second after the newest reading received, at 88501.
        assertEquals(transmitter.readingTime(6) + 1, data.getBackfillMinStartTime().getTimeInSeconds());
    }

    @Test
    public void aCorruptedBackfillPacketFailsTheStreamCrcAndNothingIsBackfilled() {
        // Five readings make a 44-byte payload, sent as packets of 18, 18 and 8 bytes;
        // corruptPacket 1 flips the last byte of the second packet.
        final FakeTransmitter transmitter = new FakeTransmitter(ADDRESS, "8G5678", false, SESSION_START, 101, 108, 117, 125, 131);
        transmitter.corruptPacket = 1;

        final ConnectData data = connect("8G5678", transmitter);

        // The connection stops at the end of the backfill stream, with no stream kept.
        assertEquals(ConnectStep.BackfillStreamEnd, data.getConnectStep());
        assertFalse(transmitter.isConnected());
        assertNull(data.getBackfillStream());
        assertTrue(data.getWarnings().toString(), data.getWarnings().get(data.getWarnings().size() - 1).startsWith("Invalid stream CRC"));
    }

    @Test
    public void aTransmitterWithAnotherIdAndTheSameAdvertisedNameFailsAuthentication() {
        // 8G5634 and 8G1234 advertise the same name, so the scan accepts this transmitter. Their
        // keys differ, however, so the transmitter's hash check fails.
        final FakeTransmitter transmitter = new FakeTransmitter(ADDRESS, "8G5634", false, SESSION_START, 101);

        final ConnectData data = connect("8G1234", transmitter);

        assertFalse(transmitter.isConnected());
        assertTrue(data.isImmediateScanValid());
        assertFalse(data.isConnectSuccess());
        assertTrue(data.getWarnings().contains("Failed authentication with Tx ID."));
    }

    @Test
    public void withoutANotificationOfItsOwnTheServiceRunsInTheForegroundOnAChannelWithAnIcon() {
        connect("8G9012", new FakeTransmitter(ADDRESS, "8G9012", false, SESSION_START, 101));

        final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(foreground.getChannelId());
        assertNotNull(manager.getNotificationChannel(foreground.getChannelId()));
        assertNotNull(foreground.getSmallIcon());
    }
}
