/*
 * Lists the deployment targets. For each one it supplies default base URLs for the web API, the
 * middleware and the analyzer, plus a suffix string that fromSuffix maps back to the same
 * constant. Each URL getter builds a new HashSet on every call, so a caller can change the result
 * without touching the defaults. The companion constants are plain string keys that this enum does
 * not read itself.
 */
package com.garvelin.util

enum class Environment {
    DEV,
    QA,
    MIDS,
    T155,
    PROD;

    companion object {
        const val WEB_API_URLS = "web_api_urls"
        const val MIDDLEWARE_URLS = "middleware_urls"
        const val FENSALOR_ANALYZER_URLS = "fensalor_analyzer_urls"
        const val SELECTED_WEB_API_URL = "selected_web_api_url"
        const val SELECTED_MIDDLEWARE_URL = "selected_middleware_url"
        const val SELECTED_FENSALOR_ANALYZER_URL = "selected_fensalor_analyzer_url"

        /**
         * This is the inverse of getSuffix; a null suffix or an unknown one yields null.
         */
        @JvmStatic
        fun fromSuffix(suffix: String?): Environment? = when(suffix) {
            "_dev" -> DEV
            "_qa" -> QA
            "_mids" -> MIDS
            "_155" -> T155
            "_prod" -> PROD
            else -> null
        }
    }


    /**
     * QA and MIDS list several hosts; the other targets list one each.
     */
    fun getDefaultWebApiUrls(): Set<String> = hashSetOf<String>().apply {
        when(this@Environment) {
            DEV -> add("http://develop.dev.app.example")
            QA -> {
                add("https://qa-us.api.app.example")
                add("https://qa2-us.api.app.example")
                add("https://sandbox.app-work.example")
                add("https://barkley-us-my.dev.app.example")
                add("https://kermit-us-my.dev.app.example")
                add("https://elmo-us-my.dev.app.example")
                add("https://grover-us-my.dev.app.example")
                add("https://ernie-us-my.dev.app.example")
                add("https://buddy-us-my.dev.app.example")
            }
            T155 -> add("https://155.app.example")
            MIDS -> {
                add("http://mids-n.dev.app.example")
                add("http://mids.dev.app.example")
                add("https://mids-testing.app-work.example")
            }
            PROD -> add("https://global.api.app.example")
        }
    }

    fun getDefaultMiddlewareUrls(): Set<String> = hashSetOf<String>().apply {
        when(this@Environment) {
            DEV -> add("http://test.contractor.example:8003")
            QA -> add("https://qa-us.middleware.app.example")
            T155 -> add("https://155-api-middleware.app.example")
            MIDS -> add("https://qa-us.middleware.app.example")
            PROD -> add("https://api-v2-middleware.app.example")
        }
    }

    /**
     * DEV and T155 share one host; QA has five and MIDS reuses one of QA's.
     */
    fun getDefaultFensalorAnalyzerUrls(): Set<String> = hashSetOf<String>().apply {
        when(this@Environment) {
            QA -> {
                add("https://qa-us.upload.app.example")
                add("https://qa2-us.upload.app.example")
                add("https://kermit-us-upload.dev.app.example")
                add("https://elmo-us-upload.dev.app.example")
                add("https://buddy-us-upload.dev.app.example")
            }
            DEV, T155 -> add("https://kermit-us-upload.dev.app.example")
            MIDS -> add("https://qa-us.upload.app.example")
            PROD -> add("https://us.upload.app.example")
            else -> {}
        }
    }

    fun getSuffix(): String? = when(this) {
        DEV -> "_dev"
        QA -> "_qa"
        MIDS -> "_mids"
        T155 -> "_155"
        PROD -> "_prod"
        else -> null
    }
}
