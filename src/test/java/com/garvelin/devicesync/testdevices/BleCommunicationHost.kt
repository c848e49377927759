package com.garvelin.devicesync.testdevices

import android.app.Application
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import com.garvelin.dexcomlibrary.tx.ble.BleCommunicationService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * The system's part for the CGM library's BleCommunicationService, which the library starts and binds
 * (TransmitterMediatorComponent.enableCommunicationLoop), then unbinds and stops (disableCommunicationLoop):
 * a bind reaches the running service, created at the first bind; stopping it destroys it, as Android destroys
 * a stopped service that nothing binds, so the next sync's start creates a new one.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ShadowBleCommunicationHost : ShadowContextImpl() {
    @Implementation
    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        if (service.component?.className == BleCommunicationService::class.java.name &&
            running?.get()?.application !== RuntimeEnvironment.getApplication()) {
            val created = Robolectric.buildService(BleCommunicationService::class.java, service).create()
            shadowOf(RuntimeEnvironment.getApplication() as Application)
                .setComponentNameAndServiceForBindServiceForIntent(service, service.component, created.get().onBind(service))
            running = created
        }
        return super.bindService(service, conn, flags)
    }

    @Implementation
    override fun stopService(name: Intent): Boolean {
        if (name.component?.className == BleCommunicationService::class.java.name) {
            // Android destroys it on the main thread, after the caller has gone on.
            running?.let { stopped -> Handler(Looper.getMainLooper()).post { stopped.destroy() } }
            running = null
        }
        return super.stopService(name)
    }

    companion object {
        private var running: ServiceController<BleCommunicationService>? = null
    }
}
