/*
 * Holds an Intent that opens MainActivity with carelink_start_sync set to true, built once when
 * the view model is created.
 */
package com.garvelin.logbook.viewmodel.tutorials

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel

import com.garvelin.logbook.activity.MainActivity

class LogbookCarelinkActivityViewModel(context: Context) : ViewModel(){

    val intent = Intent(context, MainActivity::class.java).apply { putExtra("carelink_start_sync", true) }
}
