package com.garvelin.devicesync.metersync.usb;

import com.garvelin.devicesync.meter.SyncDevice;

public class UsbPacketUtility {

	/**
	 * Adds a simple header to the given buffer
	 * @param buffer The buffered to be wrapped
	 * @param offset The starting offset of the wrapped content
	 * @param length The length of the wrapped content
	 * @param header The header to be added
	 * @param headerSize The position at which the header is placed in the result
	 * @return The buffer with header added
	 */
	private static byte[] addHeader(byte[] buffer, int offset, int length, byte[] header, int headerSize) {
	    // Result layout: headerSize zero bytes, then the header, then length bytes of content.
	    // createUsbPacket passes 0, so the header starts at index 0.
	    byte[] buffer2 = new byte[headerSize + header.length + length];
	    System.arraycopy(header, 0, buffer2, headerSize, header.length);
	    System.arraycopy(buffer, offset, buffer2, headerSize + header.length, length);
	    return buffer2;
    }

	/**
	 * Wraps the content with the header to be sent via USB.
	 */
	public static byte[] createUsbPacket(byte[] buffer, int offset, int length, SyncDevice syncDevice) {
        UsbCommunicationParameters usbParams = UsbCommunicationParameters.getCommParamsAsUsb(syncDevice);
        // Without a header this is an empty array, and the packet is just the content slice.
        byte[] header = usbParams.getHeader(length);
        return addHeader(buffer, offset, length, header, 0);
    }

	private static byte[] removeHeader(byte[] buffer, int offset, int length) {
        byte[] newBuffer = new byte[length];
        System.arraycopy(buffer, offset, newBuffer, 0, length);
        return newBuffer;
    }

	/**
	 * Removes the USB header.
	 * If UsbCommunicationParameters.isRawHid is true, the second byte of the message gives
	 * the number of bytes to keep.
	 */
	public static byte[] removeUsbHeader(byte[] message, SyncDevice syncDevice) {
        UsbCommunicationParameters usbParams = UsbCommunicationParameters.getCommParamsAsUsb(syncDevice);
        // Number of leading bytes to drop, which includes the added leading zero byte.
        int offset = usbParams.headerSize;
        if (offset == 0) {
            // With no header, the same array is returned rather than a copy.
            return message;
        }

        int length = message.length - offset;

        if (usbParams.isRawHid && message.length > 1) {
            // For raw HID (headerSize 2), the second byte is the payload length. For example, {1,
            // 3, x, y, z, pad} yields {x, y, z}.
            length = message[1];
        }

        return removeHeader(message, offset, length);
    }
}
