/*
 * Opens a FAT12 volume on a block device and reads one file from its root directory. read finds
 * the volume's boot sector at block 0 or at the first MBR partition, and the constructor derives
 * the FAT, root directory and data area positions from it. readOmnipodFile scans the root
 * directory for the last entry with the IBF extension, then readFile follows that file's cluster
 * chain through the FAT with nextCluster. Every read goes through readBlocks.
 */
package com.garvelin.devicesync.libaums.fs.fat12;

import com.garvelin.devicesync.libaums.driver.BlockDeviceDriver;
import com.garvelin.devicesync.libaums.partition.PartitionTable;
import com.garvelin.devicesync.libaums.partition.PartitionTableEntry;
import com.garvelin.devicesync.libaums.partition.PartitionTableFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads files from the root directory of a FAT12 volume, either the whole device or the first
 * partition of its master boot record.
 */
public class Fat12FileSystem {

    private static final String OMNIPOD_FILE_EXTENSION = "IBF";
    private static final int DIR_ENTRY_SIZE = 32;
    private static final int ATTR_VOLUME_ID = 0x08;
    private static final int ATTR_DIRECTORY = 0x10;
    private static final int DELETED = 0xE5;
    private static final int END_OF_CHAIN = 0xFF8;

    private final BlockDeviceDriver device;
    private final long volumeStart;
    private final int bytesPerSector;
    private final int sectorsPerCluster;
    private final long fatStart;
    private final long rootDirStart;
    private final int rootEntries;
    private final long dataStart;
    private final int sectorsPerFat;

    private Fat12FileSystem(BlockDeviceDriver device, long volumeStart, ByteBuffer bootSector) {
        this.device = device;
        this.volumeStart = volumeStart;
        // Boot sector fields read little-endian (readBlocks sets that order): bytes per sector at
        // 11, sectors per cluster at 13, reserved sectors at 14, FAT count at 16, root entries at
        // 17, sectors per FAT at 22.
        bytesPerSector = bootSector.getShort(11) & 0xFFFF;
        sectorsPerCluster = bootSector.get(13) & 0xFF;
        int reservedSectors = bootSector.getShort(14) & 0xFFFF;
        int numberOfFats = bootSector.get(16) & 0xFF;
        rootEntries = bootSector.getShort(17) & 0xFFFF;
        sectorsPerFat = bootSector.getShort(22) & 0xFFFF;
        // These starts are sectors relative to the volume; callers add volumeStart. Example: 1
        // reserved sector, 2 FATs of 9 sectors and 224 root entries in 512-byte sectors give
        // fatStart 1, rootDirStart 19, dataStart 19 + 14 = 33.
        fatStart = reservedSectors;
        rootDirStart = fatStart + (long) numberOfFats * sectorsPerFat;
        dataStart = rootDirStart + (rootEntries * DIR_ENTRY_SIZE + bytesPerSector - 1) / bytesPerSector;
    }

    public static Fat12FileSystem read(BlockDeviceDriver device) throws IOException {
        // An unpartitioned device has the boot sector at block 0; otherwise the partition table is
        // read and only its first entry is used.
        ByteBuffer first = readBlocks(device, 0, 1);
        long volumeStart = 0;
        if (!isBootSector(first)) {
            PartitionTable table = PartitionTableFactory.createPartitionTable(device);
            if (table == null || table.getPartitionTableEntries().isEmpty()) {
                throw new IOException("No FAT12 volume found");
            }
            PartitionTableEntry entry = table.getPartitionTableEntries().iterator().next();
            volumeStart = entry.getLogicalBlockAddress();
            first = readBlocks(device, volumeStart, 1);
            if (!isBootSector(first)) {
                throw new IOException("Partition holds no FAT boot sector");
            }
        }
        Fat12FileSystem fs = new Fat12FileSystem(device, volumeStart, first);
        // Sector numbers go straight to device.read as block numbers, so the sector size must
        // equal the device's block size.
        if (fs.bytesPerSector != device.getBlockSize() || fs.sectorsPerCluster == 0) {
            throw new IOException("Unsupported FAT12 geometry");
        }
        return fs;
    }

    /**
     * A FAT boot sector starts with a jump instruction and ends with 0x55 0xAA; a boot record with
     * a partition table has no jump.
     */
    private static boolean isBootSector(ByteBuffer block) {
        int jump = block.get(0) & 0xFF;
        return (jump == 0xEB || jump == 0xE9) && (block.get(510) & 0xFF) == 0x55
                && (block.get(511) & 0xFF) == 0xAA;
    }

    private static ByteBuffer readBlocks(BlockDeviceDriver device, long block, int count) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(count * device.getBlockSize()).order(ByteOrder.LITTLE_ENDIAN);
        device.read(block, buffer);
        buffer.flip();
        return buffer;
    }

    /**
     * Reads the pump's log file: the last file in the root directory with the IBF extension.
     *
     * @return a buffer whose backing array is exactly the file's bytes
     */
    public ByteBuffer readOmnipodFile() throws IOException {
        // The root directory fills the sectors from rootDirStart up to dataStart, so one call
        // reads it whole.
        ByteBuffer root = readBlocks(device, volumeStart + rootDirStart, (int) (dataStart - rootDirStart));
        int firstCluster = -1;
        int size = 0;
        for (int i = 0; i < rootEntries; i++) {
            int offset = i * DIR_ENTRY_SIZE;
            int firstByte = root.get(offset) & 0xFF;
            // A zero first byte marks the end of the used entries.
            if (firstByte == 0) {
                break;
            }
            int attributes = root.get(offset + 11) & 0xFF;
            if (firstByte == DELETED || (attributes & (ATTR_VOLUME_ID | ATTR_DIRECTORY)) != 0) {
                continue;
            }
            byte[] extension = new byte[3];
            root.position(offset + 8);
            root.get(extension);
            // Bytes 8-10 hold the space-padded extension; a later match overwrites an earlier one,
            // so the last wins. The first cluster is at 26 and the size at 28.
            if (new String(extension, "US-ASCII").trim().equalsIgnoreCase(OMNIPOD_FILE_EXTENSION)) {
                firstCluster = root.getShort(offset + 26) & 0xFFFF;
                size = root.getInt(offset + 28);
            }
        }
        if (firstCluster < 0) {
            throw new IOException("No ." + OMNIPOD_FILE_EXTENSION + " file on the volume");
        }
        return readFile(firstCluster, size);
    }

    private ByteBuffer readFile(int firstCluster, int size) throws IOException {
        ByteBuffer fat = readBlocks(device, volumeStart + fatStart, sectorsPerFat);
        // Each cluster's data is cut to what the result still lacks, so 1500 bytes in 512-byte
        // clusters take three clusters with 476 bytes from the last.
        ByteBuffer result = ByteBuffer.allocate(size);
        int cluster = firstCluster;
        while (result.hasRemaining()) {
            // Data clusters are numbered from 2, and values from 0xFF8 up end a chain; leaving
            // that range while bytes remain throws.
            if (cluster < 2 || cluster >= END_OF_CHAIN) {
                throw new IOException("Cluster chain ends before the file does");
            }
            ByteBuffer data = readBlocks(device,
                    volumeStart + dataStart + (long) (cluster - 2) * sectorsPerCluster, sectorsPerCluster);
            data.limit(Math.min(data.limit(), result.remaining()));
            result.put(data);
            cluster = nextCluster(fat, cluster);
        }
        result.flip();
        return result;
    }

    /**
     * A FAT12 entry takes 12 bits: cluster n starts at byte n * 1.5, in the low bits for even n
     * and the high bits for odd n.
     */
    private static int nextCluster(ByteBuffer fat, int cluster) {
        // Cluster 5 gives offset 7: bytes 7 and 8 join little-endian and shift right by 4. Cluster
        // 4 gives offset 6 and keeps the low 12 bits.
        int offset = cluster + cluster / 2;
        int value = (fat.get(offset) & 0xFF) | ((fat.get(offset + 1) & 0xFF) << 8);
        return (cluster & 1) == 0 ? value & 0xFFF : value >> 4;
    }
}
