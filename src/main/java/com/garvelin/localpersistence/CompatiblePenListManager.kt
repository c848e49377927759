/*
 * Contract for reading the compatible pen list: from storage with an empty fallback, or by
 * downloading it when none is stored.
 */
package com.garvelin.localpersistence

import com.garvelin.data.models.CompatiblePenList
import com.garvelin.networking.ApiListener

interface CompatiblePenListManager {
    fun getOrEmpty(): CompatiblePenList
    fun download(listener: ApiListener<CompatiblePenList>)
    fun getOrDownload(listener: ApiListener<CompatiblePenList>)
}
