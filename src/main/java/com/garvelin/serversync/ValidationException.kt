/*
 * Wraps one or more validation errors in a GarvelinException; each error names the GKObject class
 * it concerns, optional JSON data and a message.
 */
package com.garvelin.serversync

import com.garvelin.data.gkmodels.GKObject
import com.garvelin.util.exception.GarvelinException
import com.google.gson.JsonObject

class ValidationException(vararg val errors: ValidationError) : GarvelinException() {
    companion object {
        /**
         * Builds an exception with a single error that targets the GKObject base class itself and
         * has no additional data.
         */
        fun unknown(detailMessage: String?): ValidationException {
            return ValidationException(ValidationError(GKObject::class.java, null, detailMessage))
        }
    }

    data class ValidationError(
        val targetClass: Class<out GKObject>,
        val additionalData: JsonObject?,
        val detailMessage: String?
    )
}
