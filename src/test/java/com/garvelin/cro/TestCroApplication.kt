package com.garvelin.cro

import com.garvelin.garvelin.HostApplication

/** The cro flavour's Application under Robolectric, with the host's part the main flavour's has. */
class TestCroApplication : CroApplication(), HostApplication {
    override fun onCreate() {
        hostCreate(CroApplication::class.java.name)
        super.onCreate()
    }
}
