package com.garvelin.devicesync.mock;

import androidx.annotation.Nullable;

import com.garvelin.util.ByteConvertible;
import com.garvelin.util.Logging;
import com.garvelin.util.StringUtility;
import com.garvelin.util.exception.MeterSyncException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AsciiMockDevice implements MockDevice<String> {
    /**
     * Every stored string joined together; allData returns it unchanged, and each subclass
     * constructor sets it.
     */
    protected String mData;
    protected ResponseProcessor mResponseProcessor;

    public static <C extends ByteConvertible> AsciiMockDevice commandMap(
            Map<C, String> map, @Nullable ResponseProcessor processor) {
        return new CommandMap<>(map, processor);
    }

    /**
     * AsciiMockDevice that sends one data element from data array
     * on one signal sent. In combination with listener for bytes received,
     * every call to request data will iterate over data array and
     * return next data item. It could be used for example to mimic meter
     * responses during blood glucose data sync.
     *
     * @param data - array of items to return with one signal sent
     * @return instance of AsciiMockDevice.
     */
    public static AsciiMockDevice dataArray(@Nullable ResponseProcessor processor,
                                            String... data) {
        return new DataArray(processor, data);
    }

    public static AsciiMockDevice rawPackages(String data,
                                              int packageLength,
                                              @Nullable ResponseProcessor processor) {
        return new RawPackages(data, packageLength, processor);
    }

    private static class CommandMap<C extends ByteConvertible> extends AsciiMockDevice {
        /**
         * Keys are wrapped in ByteBuffer so lookups compare the bytes' contents rather than array
         * identity. Each value is an iterator, so a command's reply can be served through only
         * once.
         */
        private Map<ByteBuffer, Iterator<String>> mMap;

        CommandMap(Map<C, String> map, @Nullable ResponseProcessor processor) {
            mData = StringUtility.join(map.values(), "");
            mMap = new HashMap<>();

            Set<C> keys = map.keySet();
            for (C key : keys) {
                String value = map.get(key);
                // With a processor the reply may be split into several parts; without one the
                // whole reply becomes a single part.
                Iterator<String> it = (processor != null)
                        ? processor.split(value)
                        : Collections.singletonList(value).iterator();
                mMap.put(ByteBuffer.wrap(key.getBytes()), it);
            }
            mResponseProcessor = processor;
        }

        @Override
        public Response receiveSignal(byte[] signal) throws MeterSyncException {
            // An unknown signal, or one whose parts are all used, yields null, so the caller
            // receives nothing.
            Iterator<String> it = mMap.get(ByteBuffer.wrap(signal));
            if (it != null && it.hasNext()) {
                byte[] response = it.next().getBytes();
                if (mResponseProcessor != null) {
                    response = mResponseProcessor.process(response);
                }
                Logging.getLoggerForThisClass().e("receive signal, has more " + it.hasNext());
                // hasMore stays true while parts remain. For a reply split in three, resending the
                // same signal yields parts 1, 2 and 3, and only the last has hasMore false.
                return new Response(response, it.hasNext());
            }
            return null;
        }
    }

    private static class DataArray extends AsciiMockDevice {
        private Iterator<String> mIterator;

        DataArray(@Nullable ResponseProcessor processor, String... data) {
            List<String> list = Arrays.asList(data);
            mData = StringUtility.join(list, "");
            mIterator = list.iterator();
            mResponseProcessor = processor;
        }

        @Override
        public Response receiveSignal(byte[] signal) throws MeterSyncException {
            // The signal is ignored: each call hands out the next string in array order, with
            // hasMore always false.
            if (mIterator.hasNext()) {
                byte[] response = mIterator.next().getBytes();
                if (mResponseProcessor != null) {
                    return new Response(mResponseProcessor.process(response), false);
                }
                return new Response(response, false);
            }
            return null;
        }
    }

    private static class RawPackages extends AsciiMockDevice {
        private byte[] mBytes;
        private int mPackageLength;
        /**
         * Start of the next package in mBytes; it advances by mPackageLength until it reaches the
         * end.
         */
        private int mOffset;

        RawPackages(String data,
                    int packageLength,
                    @Nullable ResponseProcessor processor) {
            mData = data;
            mBytes = data.getBytes();
            mPackageLength = packageLength;
            mOffset = 0;
            mResponseProcessor = processor;
        }

        @Override
        public Response receiveSignal(byte[] signal) throws MeterSyncException {
            if (mOffset >= mBytes.length) {
                return null;
            }
            // The start is read before the assignment updates mOffset, so the copy spans the old
            // offset to the new one. With 10 bytes and packageLength 4 the packages are bytes 0–4,
            // 4–8 and 8–10, and the fourth call returns null.
            byte[] response = Arrays.copyOfRange(mBytes, mOffset,
                    mOffset = Math.min(mOffset + mPackageLength, mBytes.length));

            if (mResponseProcessor != null) {
                return new Response(mResponseProcessor.process(response), false);
            }
            return new Response(response, false);
        }
    }

    /**
     * process maps a response's bytes to what is delivered; split is used only by the command
     * lookup, to break one reply into parts.
     */
    public interface ResponseProcessor {
        byte[] process(byte[] response);

        Iterator<String> split(String response);
    }

    @Override
    public String allData() {
        return mData;
    }
}
