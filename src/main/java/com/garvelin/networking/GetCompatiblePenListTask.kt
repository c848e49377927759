package com.garvelin.networking

import com.garvelin.data.models.CompatiblePenList

interface GetCompatiblePenListTask {
    fun execute(stubListener: ApiListener<CompatiblePenList>)
}
