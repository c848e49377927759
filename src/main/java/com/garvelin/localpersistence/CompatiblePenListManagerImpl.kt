/*
 * Serves the compatible pen list from AppPreferences and fetches it through
 * GetCompatiblePenListTask when asked. A successful download is written back to preferences before
 * the caller is told, so later getOrDownload and getOrEmpty calls read the stored copy.
 */
package com.garvelin.localpersistence

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.models.CompatiblePenList
import com.garvelin.networking.ApiListener
import com.garvelin.networking.GetCompatiblePenListTask
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

object CompatiblePenListManagerImpl : CompatiblePenListManager, KoinComponent {

    internal val context: Context by inject()

    override fun download(listener: ApiListener<CompatiblePenList>) {
        get<GetCompatiblePenListTask>().execute(object : ApiListener<CompatiblePenList>() {
            override fun onError(e: Throwable?) {
                listener.onError(e)
            }

            override fun onPreExecute() {
                listener.onPreExecute()
            }

            override fun onSuccess(result: CompatiblePenList) {
                // Stored before forwarding, so a listener that calls getOrEmpty straight away sees
                // the new list.
                AppPreferences.setCompatiblePenList(context, result)
                listener.onSuccess(result)
            }
        })
    }

    override fun getOrDownload(listener: ApiListener<CompatiblePenList>) {
        val list = AppPreferences.getCompatiblePenList(context)
        // A stored list answers synchronously without onPreExecute. Only a miss goes to the
        // network.
        list?.let { listener.onSuccess(it) } ?: kotlin.run { download(listener) }
    }

    override fun getOrEmpty(): CompatiblePenList {
        // An empty list stands in for a missing one, so callers never handle null.
        return AppPreferences.getCompatiblePenList(context) ?: CompatiblePenList(emptyList())
    }
}
