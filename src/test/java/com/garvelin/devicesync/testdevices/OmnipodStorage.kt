package com.garvelin.devicesync.testdevices

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Test equipment: the pump controller as a USB drive. It holds a FAT12 volume (behind a boot
 * record partition table) with its log file, read over bulk-only transport.
 */
class OmnipodStorage(logFile: ByteArray, fileName: String = "PUMPLOG IBF") : BulkOnlyDrive() {
    val image: ByteArray = fat12Image(logFile, fileName)

    override val blockCount get() = image.size / SECTOR

    override fun readBlocks(lba: Int, count: Int) = image.copyOfRange(lba * SECTOR, (lba + count) * SECTOR)

    companion object {
        private const val PARTITION_START = 1
        private const val FAT_SECTORS = 1
        private const val ROOT_ENTRIES = 16

        /** MBR, then a volume: boot sector, one FAT, root directory, one-sector clusters. */
        fun fat12Image(file: ByteArray, name: String): ByteArray {
            val clusters = (file.size + SECTOR - 1) / SECTOR
            val dataStart = 1 + FAT_SECTORS + ROOT_ENTRIES * 32 / SECTOR
            val volumeSectors = dataStart + clusters
            val image = ByteBuffer.allocate((PARTITION_START + volumeSectors) * SECTOR).order(ByteOrder.LITTLE_ENDIAN)
            // Boot record with one FAT12 partition (type 0x01).
            image.put(446 + 4, 1.toByte()).putInt(446 + 8, PARTITION_START).putInt(446 + 12, volumeSectors)
            image.put(510, 0x55.toByte()).put(511, 0xAA.toByte())
            val v = PARTITION_START * SECTOR
            image.put(v, 0xEB.toByte()).put(v + 1, 0x3C.toByte()).put(v + 2, 0x90.toByte())
            image.putShort(v + 11, SECTOR.toShort()).put(v + 13, 1.toByte()).putShort(v + 14, 1).put(v + 16, 1.toByte())
                .putShort(v + 17, ROOT_ENTRIES.toShort()).putShort(v + 19, volumeSectors.toShort())
                .putShort(v + 22, FAT_SECTORS.toShort())
            image.put(v + 510, 0x55.toByte()).put(v + 511, 0xAA.toByte())
            // FAT: media entries, then the file's chain from cluster 2, packed 12 bits each.
            val fat = IntArray(clusters + 2) { if (it < 2) 0xFF8 else if (it == clusters + 1) 0xFFF else it + 1 }
            val fatOffset = v + SECTOR
            for (n in fat.indices) {
                val at = fatOffset + n + n / 2
                if (n % 2 == 0) {
                    image.put(at, fat[n].toByte())
                    image.put(at + 1, ((image.get(at + 1).toInt() and 0xF0) or (fat[n] shr 8)).toByte())
                } else {
                    image.put(at, ((image.get(at).toInt() and 0x0F) or ((fat[n] and 0x0F) shl 4)).toByte())
                    image.put(at + 1, (fat[n] shr 4).toByte())
                }
            }
            // Root directory: a volume label, then the file.
            val root = fatOffset + FAT_SECTORS * SECTOR
            image.position(root); image.put("PDM        ".toByteArray()); image.put(root + 11, 0x08.toByte())
            image.position(root + 32); image.put(name.toByteArray())
            image.putShort(root + 32 + 26, 2).putInt(root + 32 + 28, file.size)
            image.position(v + dataStart * SECTOR); image.put(file)
            return image.array()
        }
    }
}
