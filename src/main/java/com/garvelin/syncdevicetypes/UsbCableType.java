/*
 * Enumerates USB cable kinds, each pairing a drawable resource with a string resource for its
 * label.
 */
package com.garvelin.syncdevicetypes;

public enum UsbCableType {
    MICRO_TO_MICRO(R.drawable.micro_to_micro_cable, R.string.micro_to_micro),
    MICRO_TO_FEMALE(R.drawable.micro_to_female_cable, R.string.micro_to_female),
    MICRO_TO_MINI(R.drawable.micro_to_mini_cable, R.string.micro_to_mini);

    public final int largeResId;
    public final int textResId;

    UsbCableType(int largeResId, int textResId) {
        this.largeResId = largeResId;
        this.textResId = textResId;
    }
}
