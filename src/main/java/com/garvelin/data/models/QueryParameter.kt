/*
 * Flattens a Uri's query string into name/value pairs, one per value, so ?a=1&a=2 yields two
 * QueryParameter entries named "a".
 */
package com.garvelin.data.models

import android.net.Uri

data class QueryParameter(val name: String, val value: String) {
    companion object {
        fun extractFromUri(uri: Uri): List<QueryParameter> {
            return ArrayList<QueryParameter>().also { builder ->
                uri.queryParameterNames.forEach { param ->
                    uri.getQueryParameters(param).forEach { value ->
                        builder.add(QueryParameter(param, value))
                    }
                }
            }
        }
    }
}
