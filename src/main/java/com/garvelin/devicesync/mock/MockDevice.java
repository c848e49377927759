/*
 * A simulated device answers a signal with a response or null and reports all its data; hasMore
 * asks the caller for more.
 */
package com.garvelin.devicesync.mock;

import com.garvelin.util.exception.MeterSyncException;

public interface MockDevice<D> {
    Response receiveSignal(final byte[] signal) throws MeterSyncException;
    D allData();

    class Response {
        public byte[] data;
        public boolean hasMore;

        public Response(byte[] data, boolean hasMore) {
            this.hasMore = hasMore;
            this.data = data;
        }
    }
}
