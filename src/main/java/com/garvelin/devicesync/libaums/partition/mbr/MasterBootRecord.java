/*
 * Parses the partition table of a 512-byte master boot record. read returns null for a block
 * shorter than 512 bytes or without the 0x55 0xAA signature, and otherwise keeps each entry whose
 * type is non-zero, so the list holds zero to four entries in table order.
 */
package com.garvelin.devicesync.libaums.partition.mbr;

import com.garvelin.devicesync.libaums.partition.PartitionTable;
import com.garvelin.devicesync.libaums.partition.PartitionTableEntry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The partition table of a master boot record: four 16-byte entries from byte 446, then the
 * signature 0x55 0xAA.
 */
public class MasterBootRecord implements PartitionTable {

    private static final int SIZE = 512;
    private static final int TABLE_OFFSET = 446;
    private static final int ENTRY_SIZE = 16;

    private final List<PartitionTableEntry> entries = new ArrayList<>();

    private MasterBootRecord() {
    }

    /**
     * @return the table, or null when the block carries no boot record signature
     */
    public static MasterBootRecord read(ByteBuffer buffer) {
        // A duplicate has its own byte order, so setting little-endian here leaves the caller's
        // buffer as it was.
        ByteBuffer block = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (block.limit() < SIZE || (block.get(510) & 0xFF) != 0x55 || (block.get(511) & 0xFF) != 0xAA) {
            return null;
        }
        MasterBootRecord result = new MasterBootRecord();
        for (int i = 0; i < 4; i++) {
            int offset = TABLE_OFFSET + i * ENTRY_SIZE;
            // Within an entry the type sits at byte 4, the first block at 8 and the sector count
            // at 12.
            int type = block.get(offset + 4) & 0xFF;
            if (type != 0) {
                result.entries.add(new PartitionTableEntry(type, block.getInt(offset + 8), block.getInt(offset + 12)));
            }
        }
        return result;
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public Collection<PartitionTableEntry> getPartitionTableEntries() {
        return entries;
    }
}
