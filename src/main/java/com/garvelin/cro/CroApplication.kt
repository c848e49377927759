/*
 * Declares the app's Application class as an open, empty subclass of MyApplication.
 */
package com.garvelin.cro

import com.garvelin.logbook.application.MyApplication

open class CroApplication : MyApplication()
