/*
 * Contract for a partition table: its size and the entries it holds.
 */
package com.garvelin.devicesync.libaums.partition;

import java.util.Collection;

public interface PartitionTable {

    int getSize();
    Collection<PartitionTableEntry> getPartitionTableEntries();

}
