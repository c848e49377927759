/*
 * Builds a partition table from a block device by reading two 512-byte buffers at positions 0 and
 * 1 and parsing only the first one as a master boot record.
 */
package com.garvelin.devicesync.libaums.partition;

import com.garvelin.devicesync.libaums.driver.BlockDeviceDriver;
import com.garvelin.devicesync.libaums.partition.mbr.MasterBootRecord;

import java.io.IOException;
import java.nio.ByteBuffer;

public class PartitionTableFactory {

    public static PartitionTable createPartitionTable(BlockDeviceDriver blockDeviceDriver) throws IOException {
        ByteBuffer mbrBuffer = ByteBuffer.allocate(512);
        blockDeviceDriver.read(0, mbrBuffer);

        ByteBuffer pbrBuffer = ByteBuffer.allocate(512);
        blockDeviceDriver.read(1, pbrBuffer);
        return MasterBootRecord.read(mbrBuffer);
    }
}
