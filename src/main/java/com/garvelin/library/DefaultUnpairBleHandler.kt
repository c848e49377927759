package com.garvelin.library

import com.garvelin.devicesync.GarvelinApplication
import com.garvelin.localpersistence.UnpairBleHandler

object DefaultUnpairBleHandler : UnpairBleHandler {


    /**
     * If GarvelinAndroidConfig.Builder.configure() has not run, the safe calls drop the request
     * without any effect.
     */
    override fun removePairing(macAddress: String?) {
        GarvelinAndroidConfig.sharedInstance()?.garvelinApplication?.onRemovePairing(macAddress)
    }
}
