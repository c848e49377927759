package com.garvelin.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

object NetworkUtil {

  /**
   * Checks whether the active network has internet capability
   *
   * @param context application context
   * @return boolean
   */
  @JvmStatic
  fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetwork
    val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    // Null capabilities count as not connected. The internet capability does not prove the network
    // actually reaches the internet.
    val isConnected = activeNetwork != null && networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    return isConnected
  }

  // Also escapes the characters that Uri.encode leaves as they are
  fun encode(baseString: String?): String {
    // Example: "a(b)!" becomes "a%28b%29%21". Uri.encode returns null for null input, so a null
    // argument throws here.
    return Uri.encode(baseString)!!.replace("(", "%28").replace(")", "%29").replace("!", "%21").replace("'", "%27").replace("*", "%2A")
  }

  /**
   * Lines are joined without separators, so line breaks are lost. The stream is closed when
   * reading finishes, whether normally or with an error.
   */
  fun readInputStream(inputStream: InputStream): String {
    val stringBuilder: StringBuilder = StringBuilder()
    val bufferedReader = BufferedReader(InputStreamReader(inputStream), 1000)
    try {
      var line: String? = bufferedReader.readLine()
      while (line != null) {
        stringBuilder.append(line)
        line = bufferedReader.readLine()
      }
    } finally {
      inputStream.close()
    }
    return stringBuilder.toString()
  }

  /**
   * Unknown servers and the legacy production URL map to an empty string.
   */
  private fun getMiddlewareForWebServer(serverUrl: String): String {
    return when (serverUrl) {
      "https://api.app.example" -> ""
      "http://beta.dev.app.example" -> "http://api-middleware.app.example/api/OmniPod/PostBytes/"
      "https://develop.dev.app.example" -> "http://test.contractor.example:8001/"
      else -> ""
    }
  }
}
