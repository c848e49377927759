package com.garvelin.devicesync.libaums.driver;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A device read in fixed-size blocks.
 */
public interface BlockDeviceDriver {

    void init() throws IOException;

    /**
     * Fills the buffer's remaining space with the blocks starting at the given block number. The
     * buffer's remaining size must be a multiple of the block size.
     */
    void read(long deviceOffset, ByteBuffer buffer) throws IOException;

    int getBlockSize();
}
