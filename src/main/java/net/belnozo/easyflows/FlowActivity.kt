package net.belnozo.easyflows

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import flow.ErrorLogger

/**
 * Base of every screen: tells the flow coordinator when a screen that was launched as a flow step
 * comes up and goes away.
 */
open class FlowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ErrorLogger.onActivityCreated(this)
    }

    override fun onDestroy() {
        ErrorLogger.onActivityDestroyed(this)
        super.onDestroy()
    }
}
