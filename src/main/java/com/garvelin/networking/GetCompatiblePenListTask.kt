/*
 * Starts fetching the compatible pen list, reporting through the given ApiListener.
 */
package com.garvelin.networking

import com.garvelin.data.models.CompatiblePenList

interface GetCompatiblePenListTask {
    fun execute(listener: ApiListener<CompatiblePenList>)
}
