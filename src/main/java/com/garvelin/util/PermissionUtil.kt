/*
 * Checks runtime permissions against the given context. The location check also requires Bluetooth
 * scan and connect on Android S and later, and every check goes through hasPermissions.
 */
package com.garvelin.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionUtil {
  private val logger = Logging.getLoggerForThisClass()

  fun checkAccessCoarseLocationPermission(host: Context?): Boolean {
    return hasPermissions(host, Manifest.permission.ACCESS_COARSE_LOCATION)
  }

  fun checkLocationPermissions(appCtx: Context): Boolean {
    return hasPermissions(
      appCtx,
      *mutableListOf<String>().apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          add(Manifest.permission.BLUETOOTH_SCAN)
          add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        add(Manifest.permission.ACCESS_COARSE_LOCATION)
        add(Manifest.permission.ACCESS_FINE_LOCATION)
      }.toTypedArray()
    )
  }

  /**
   * @return true only if all granted; false if any missing
   */
  fun hasPermissions(host: Context?, vararg perms: String): Boolean {
    // A null context throws IllegalArgumentException instead of returning false.
    requireNotNull(host) { "Can't check permissions for null context" }

    // Stops at the first permission that isn't granted; an empty list returns true.
    for (perm in perms) {
      val permissionCheck = ContextCompat.checkSelfPermission(host, perm)
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        return false
      }
    }
    return true
  }
}
