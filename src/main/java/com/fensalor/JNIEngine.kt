/*
 * Implements INativeEngine by handing start and stop to native code in the native-lib library.
 */
package com.fensalor

import com.fenlevio.fensalor.extractor.Extractor
import com.fenlevio.fensalor.jni.INativeEngine

internal class JNIEngine : INativeEngine {
    init {
        // Runs when the object is constructed, so the library is loaded before either external
        // method can be called.
        System.loadLibrary("native-lib")
    }

    override fun start(extractors: List<Extractor>) {
        // Native code receives only each extractor's name, in list order.
        start(extractors = extractors.map { it.name }.toTypedArray())
    }

    external fun start(extractors: Array<String>)
    override external fun stop()
}
