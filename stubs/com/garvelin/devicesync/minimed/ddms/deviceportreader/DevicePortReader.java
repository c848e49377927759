// Stand-in for the pump-link SDK's reader (no registry serves it; the pump protocol is not rebuilt).
// It runs a plain exchange over the USBPort: an identify request answered with the pump's product
// number, serial number and clock, then a read request carrying the history page numbers the
// listener gives, answered with the snapshot. Each answer is a 4-byte big-endian length, then data.
package com.garvelin.devicesync.minimed.ddms.deviceportreader;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class DevicePortReader {

    static final byte CMD_IDENTIFY = 'I';
    static final byte CMD_READ = 'R';
    static final byte CMD_READ_ISIG = 'S';

    private final Context context;
    private final USBPort port;
    private final int retries;
    private String serialNumber;
    private String productNumber;
    private Date clock;
    private byte[] snapshot;
    private long lastHistoryPageNumber;
    private long lastGlucoseHistoryPageNumber;
    private String lastCommandDescription = "";
    private volatile boolean halted;

    DevicePortReader(Context context, USBPort port, int retries) {
        this.context = context;
        this.port = port;
        this.retries = retries;
    }

    public void readData(DeviceListener listener, String portName, String serial, boolean readTraceHistories)
            throws IOException, ConnectToPumpException {
        read(listener, serial, CMD_READ, 0, 0);
    }

    public void readIsigDataRange(DeviceListener listener, String portName, String serial, Date start, Date end)
            throws IOException, ConnectToPumpException {
        read(listener, serial, CMD_READ_ISIG, start.getTime() / 1000, end.getTime() / 1000);
    }

    private void read(DeviceListener listener, String serial, byte command, long from, long to)
            throws IOException, ConnectToPumpException {
        halted = false;
        snapshot = null;
        listener.deviceUpdatePhase(2, "Opening port");
        openPort();
        try {
            listener.deviceUpdatePhase(3, "Identifying pump");
            listener.allowDeviceOperation(this);
            ByteBuffer id = ByteBuffer.wrap(exchange("identify", new byte[]{CMD_IDENTIFY}, null));
            String[] fields = new String(id.array(), 0, id.capacity() - 8, StandardCharsets.US_ASCII).split("\n");
            productNumber = fields[0];
            serialNumber = fields.length > 1 ? fields[1] : serial;
            clock = new Date(id.getLong(id.capacity() - 8));
            listener.deviceUpdatePhase(4, "Reading pump " + productNumber);
            long history = listener.getLastHistoryPageNumber(productNumber, "history");
            long glucose = command == CMD_READ
                    ? listener.getLastGlucoseHistoryPageNumber(productNumber, "glucose history") : 0;
            long partialHistory = listener.getRequestPartialHistoryPageNumber(productNumber, "history");
            long partialGlucose = command == CMD_READ
                    ? listener.getRequestPartialGlucoseHistoryPageNumber(productNumber, "glucose history") : 0;
            ByteBuffer request = ByteBuffer.allocate(49).put(command).putLong(history).putLong(glucose)
                    .putLong(partialHistory).putLong(partialGlucose).putLong(from).putLong(to);
            snapshot = exchange("read", request.array(), listener);
            ByteBuffer tail = ByteBuffer.wrap(snapshot, Math.max(0, snapshot.length - 16), Math.min(16, snapshot.length));
            if (snapshot.length >= 16) {
                lastHistoryPageNumber = tail.getLong();
                lastGlucoseHistoryPageNumber = tail.getLong();
            }
            listener.deviceUpdatePhase(6, "Done");
        } finally {
            port.endCommunications();
        }
    }

    private void openPort() throws IOException {
        IOException failure = null;
        for (int attempt = 0; attempt < Math.max(1, retries); attempt++) {
            try {
                port.initCommunications(context);
                return;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private byte[] exchange(String description, byte[] request, DeviceListener listener) throws IOException {
        lastCommandDescription = description;
        port.write(request);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] packet = port.read();
        int length = ByteBuffer.wrap(packet).getInt();
        answer.write(packet, 4, Math.min(length, packet.length - 4));
        while (answer.size() < length && !halted) {
            packet = port.read();
            answer.write(packet, 0, Math.min(length - answer.size(), packet.length));
            if (listener != null) {
                listener.deviceUpdateProgress((int) (100L * answer.size() / length));
            }
        }
        if (listener != null && !halted) {
            listener.deviceUpdateProgress(100);
        }
        return answer.toByteArray();
    }

    public void halt() {
        halted = true;
    }

    public long getLastHistoryPageNumber() {
        return lastHistoryPageNumber;
    }

    public long getLastGlucoseHistoryPageNumber() {
        return lastGlucoseHistoryPageNumber;
    }

    /**
     * Trace histories are not read by this stand-in.
     */
    public TraceHistorySet getTraceHistorySet() {
        return null;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLastCommandDescription() {
        return lastCommandDescription;
    }

    public Date getClock() {
        return clock;
    }

    public InputStream createSnapshot() throws BadDeviceValueException, IOException {
        if (snapshot == null) {
            throw new BadDeviceValueException("No data has been read");
        }
        return new ByteArrayInputStream(snapshot);
    }

    public byte[] getSnapshotBytes() throws IOException {
        if (snapshot == null) {
            throw new IOException("No data has been read");
        }
        return snapshot;
    }
}
