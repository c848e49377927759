// Stand-in for the device engine's native library (native-lib, loaded by com.fensalor.JNIEngine),
// which can't be had. It keeps the extractors it was started with; with no native extractors to run,
// device data reaches the project's callbacks (DeviceCallback, JNI extractor callbacks) from the device
// stand-ins instead.
package com.fenlevio.fensalor.jni

import com.fenlevio.fensalor.extractor.Extractor

class StandInNativeEngine : INativeEngine {
    @Volatile
    var extractors: List<Extractor> = emptyList()
        private set

    override fun start(list: List<Extractor>) {
        extractors = list.toList()
    }

    override fun stop() {
        extractors = emptyList()
    }
}
