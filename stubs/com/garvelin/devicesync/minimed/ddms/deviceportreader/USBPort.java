// Stand-in for the pump-link SDK's port interface (no registry serves that SDK); AndroidUsbPort implements it.
package com.garvelin.devicesync.minimed.ddms.deviceportreader;

import android.content.Context;

import java.io.IOException;

public interface USBPort {

    void initCommunications(Context context) throws IOException;

    void endCommunications();

    byte[] read() throws IOException;

    byte[] read(int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(byte[] bytes, int offset, int length) throws IOException;

    void clearBuffers() throws IOException;

    String getVersion();

    boolean hasHandle();
}
