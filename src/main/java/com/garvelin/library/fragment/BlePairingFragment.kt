package com.garvelin.library.fragment

/**
 * Base of the screens that pair a Bluetooth device (BleSettingsFragment).
 */
abstract class BlePairingFragment : GarvelinBaseFragment()
