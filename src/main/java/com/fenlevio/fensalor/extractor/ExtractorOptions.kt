/*
 * Wraps a mutable string-keyed map of option values that callers add, look up and remove one key
 * at a time.
 */
package com.fenlevio.fensalor.extractor

class ExtractorOptions {

    var map: HashMap<String, Any> = HashMap()

    fun addOption(key: String, value: Any) {
        map[key] = value
    }

    fun getOption(key: String): Any? {
        // Missing keys return null.
        return when (map.containsKey(key)) {
            true -> map[key]
            false -> null
        }
    }

    fun isEmpty() = map.isEmpty()

    fun removeKey(key: String) {
        map.remove(key)
    }

    override fun toString(): String {
        return map.toString()
    }
}
