/*
 * Builds the byte value of a record-access request. Bytes 0 and 1 hold the two op codes. For
 * sequence-number filters, byte 2 holds the filter type and each parameter follows as a 16-bit
 * field.
 */
package com.priveren.ddcs.lillydevice.common;

import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicEncoder {

    /**
     * At most two parameters are accepted. With SEQUENCE_NUMBER, two parameters give a 7-byte
     * value, one gives 5 and none gives 3.
     */
    public byte[] encodeFilter(int opCodeHigh, int opCodeLow, AbstractBleDevice.FilterType filterType, Integer... params) {
        if(params.length > 2) {
            throw new IllegalArgumentException("more than two params provided");
        }

        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattUuids.recordAccessUuid, 168, 0);

        switch (filterType) {
            case SEQUENCE_NUMBER:
                // The array is sized first because the offset writes below fill the existing value
                // rather than growing it.
                characteristic.setValue(new byte[3 + (params.length * 2)]);
                characteristic.setValue(filterType.filterTypeValue(), BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                int offset = 3;
                for(Integer i : params) {
                    characteristic.setValue(i, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset = offset + 2;
                }
                break;
            case USER_FACING_TIME:
                throw new IllegalStateException("timestamp filtering not supported");
            case NOT_APPLICABLE:
                // Leaves room for the two op-code bytes only, so any parameters are ignored.
                characteristic.setValue(new byte[2]);
                break;
            default:
                throw new IllegalStateException("unexpected filterType");
        }
        // The op codes are written after the switch so they land in whichever array the switch
        // installed.
        characteristic.setValue(opCodeHigh, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        characteristic.setValue(opCodeLow, BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        return characteristic.getValue();
    }
}
