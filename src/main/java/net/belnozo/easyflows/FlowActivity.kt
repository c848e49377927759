package net.belnozo.easyflows

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import flow.FlowCoordinator

/**
 * Base of every screen: tells the flow coordinator when a screen that was launched as a flow step
 * comes up and goes away.
 */
open class FlowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FlowCoordinator.onActivityCreated(this)
    }

    override fun onDestroy() {
        FlowCoordinator.onActivityDestroyed(this)
        super.onDestroy()
    }
}
