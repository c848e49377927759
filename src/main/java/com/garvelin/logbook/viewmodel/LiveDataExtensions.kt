package com.garvelin.logbook.viewmodel

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * Hands a value to the observers: at once on the main thread, else posted to it.
 */
fun <T> MutableLiveData<T>.send(value: T) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        this.value = value
    } else {
        postValue(value)
    }
}
