/*
 * Holds one partition's type byte, first block and block count from a partition table;
 * MasterBootRecord builds these, and the FAT12 reader takes the first block as the start of its
 * volume.
 */
package com.garvelin.devicesync.libaums.partition;

/**
 * One partition: its type byte, first block and block count.
 */
public class PartitionTableEntry {

    private final int partitionType;
    private final int logicalBlockAddress;
    private final int totalNumberOfSectors;

    public PartitionTableEntry(int partitionType, int logicalBlockAddress, int totalNumberOfSectors) {
        this.partitionType = partitionType;
        this.logicalBlockAddress = logicalBlockAddress;
        this.totalNumberOfSectors = totalNumberOfSectors;
    }

    public int getPartitionType() {
        return partitionType;
    }

    public int getLogicalBlockAddress() {
        return logicalBlockAddress;
    }

    public int getTotalNumberOfSectors() {
        return totalNumberOfSectors;
    }
}
