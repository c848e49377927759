// Stand-in for the pump-link SDK's factory (no registry serves that SDK): builds a reader on the
// Android USB port of the attached link stick.
package com.garvelin.devicesync.minimed.ddms.deviceportreader;

import android.content.Context;

public class DevicePortReaderFactory {

    /**
     * @param deviceType the pump family; the stand-in reads every family alike
     * @param portName unused: the link stick is found on USB
     * @param retries how often opening the port is tried
     * @param linkDevice the link stick type; the stand-in supports the USB stick only
     */
    public static DevicePortReader makeDevice(Context context, int deviceType, String portName,
                                              int retries, int linkDevice) {
        return new DevicePortReader(context, new AndroidUsbPort(), retries);
    }

    private DevicePortReaderFactory() {
    }
}
