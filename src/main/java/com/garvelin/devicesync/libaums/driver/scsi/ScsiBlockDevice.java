/*
 * Reads fixed-size blocks from a USB mass storage device with SCSI commands over one bulk IN and
 * one bulk OUT endpoint. init must run before read, since it stores the block length that read
 * divides by. Both public calls go through transfer, which numbers each command with the shared
 * counter mTag and accepts the reply only if its status echoes that tag.
 */
package com.garvelin.devicesync.libaums.driver.scsi;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.garvelin.devicesync.libaums.driver.BlockDeviceDriver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A SCSI block device behind the USB mass storage bulk-only transport: each command goes out in a
 * command block wrapper, the data comes back, then a command status wrapper.
 */
public class ScsiBlockDevice implements BlockDeviceDriver {

    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;
    private static final int CBW_SIZE = 31;
    private static final int CSW_SIZE = 13;
    private static final int TIMEOUT = 5000;
    private static final byte READ_CAPACITY_10 = 0x25;
    private static final byte READ_10 = 0x28;

    private final UsbDeviceConnection mConnection;
    private final UsbEndpoint mInEndpoint;
    private final UsbEndpoint mOutEndpoint;
    private int mTag;
    private int mBlockSize;

    public ScsiBlockDevice(UsbDeviceConnection connection, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        mConnection = connection;
        mInEndpoint = inEndpoint;
        mOutEndpoint = outEndpoint;
    }

    @Override
    public void init() throws IOException {
        // READ CAPACITY (10) answers with 8 bytes: the last block address, then the block length
        // in bytes 4-7, both big-endian, which matches ByteBuffer's default order used below.
        byte[] capacity = new byte[8];
        transfer(new byte[]{READ_CAPACITY_10, 0, 0, 0, 0, 0, 0, 0, 0, 0}, capacity);
        mBlockSize = ByteBuffer.wrap(capacity, 4, 4).getInt();
        if (mBlockSize <= 0) {
            throw new IOException("Bad block size " + mBlockSize);
        }
    }

    @Override
    public void read(long deviceOffset, ByteBuffer buffer) throws IOException {
        int length = buffer.remaining();
        // With 512-byte blocks, a 2048-byte buffer asks for 4 blocks; the interface requires the
        // remaining size to be a multiple of the block size.
        int blocks = length / mBlockSize;
        int lba = (int) deviceOffset;
        // READ (10) carries the block address big-endian in bytes 2-5 and the block count
        // big-endian in bytes 7-8.
        byte[] command = {READ_10, 0, (byte) (lba >> 24), (byte) (lba >> 16), (byte) (lba >> 8),
                (byte) lba, 0, (byte) (blocks >> 8), (byte) blocks, 0};
        byte[] data = new byte[length];
        transfer(command, data);
        buffer.put(data);
    }

    @Override
    public int getBlockSize() {
        return mBlockSize;
    }

    private void transfer(byte[] command, byte[] data) throws IOException {
        ByteBuffer cbw = ByteBuffer.allocate(CBW_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        int tag = ++mTag;
        // The flags byte 0x80 marks a device-to-host data phase, true of both commands sent here;
        // the logical unit byte is 0.
        cbw.putInt(CBW_SIGNATURE).putInt(tag).putInt(data.length).put((byte) 0x80).put((byte) 0)
                .put((byte) command.length).put(command);
        if (mConnection.bulkTransfer(mOutEndpoint, cbw.array(), CBW_SIZE, TIMEOUT) != CBW_SIZE) {
            throw new IOException("Writing the command failed");
        }
        int received = 0;
        // The data may come in several bulk transfers, so reading repeats until data.length bytes
        // are in; a zero or negative count throws.
        while (received < data.length) {
            int count = mConnection.bulkTransfer(mInEndpoint, data, received, data.length - received, TIMEOUT);
            if (count <= 0) {
                throw new IOException("Reading data failed after " + received + " bytes");
            }
            received += count;
        }
        byte[] csw = new byte[CSW_SIZE];
        if (mConnection.bulkTransfer(mInEndpoint, csw, CSW_SIZE, TIMEOUT) != CSW_SIZE) {
            throw new IOException("Reading the status failed");
        }
        ByteBuffer status = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN);
        if (status.getInt() != CSW_SIGNATURE || status.getInt() != tag) {
            throw new IOException("Bad command status wrapper");
        }
        // Byte 12 of the status wrapper is the command status, and any non-zero value fails the
        // call even though the data was already read.
        if (csw[12] != 0) {
            throw new IOException("Command 0x" + Integer.toHexString(command[0] & 0xFF) + " failed, status " + csw[12]);
        }
    }
}
