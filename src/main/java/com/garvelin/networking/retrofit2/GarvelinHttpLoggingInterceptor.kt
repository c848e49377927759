/*
 * Routes each request through one of two OkHttp logging interceptors that share the same logger.
 * One is plain; the other masks the cookie, device-information, code and auth-token headers.
 * Setting level updates both interceptors, and intercept picks the masking one only for
 * HEADERS_PROD.
 */
package com.garvelin.networking.retrofit2

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * OkHttp's logging interceptor with one more level, HEADERS_PROD: request and response lines and
 * headers, with the session, device and user headers redacted.
 */
class GarvelinHttpLoggingInterceptor(
    logger: HttpLoggingInterceptor.Logger = object : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Log.d("GarvelinHttp", message)
        }
    }
) : Interceptor {
    enum class Level(val okHttpLevel: HttpLoggingInterceptor.Level) {
        NONE(HttpLoggingInterceptor.Level.NONE),
        BASIC(HttpLoggingInterceptor.Level.BASIC),
        HEADERS(HttpLoggingInterceptor.Level.HEADERS),
        /**
         * Uses the same OkHttp level as HEADERS. The two differ only in which interceptor
         * intercept chooses.
         */
        HEADERS_PROD(HttpLoggingInterceptor.Level.HEADERS),
        BODY(HttpLoggingInterceptor.Level.BODY)
    }

    private val delegate = HttpLoggingInterceptor(logger)
    private val redacted = HttpLoggingInterceptor(logger).apply {
        listOf("Cookie", "Set-Cookie", "DeviceInformation", "GarvelinCode", "GarvelinAuthToken").forEach { redactHeader(it) }
    }

    var level: Level = Level.NONE
        set(value) {
            // Both interceptors get the level, so switching between HEADERS and HEADERS_PROD needs
            // no further setup. At NONE both pass requests through without logging.
            field = value
            delegate.level = value.okHttpLevel
            redacted.level = value.okHttpLevel
        }

    override fun intercept(chain: Interceptor.Chain): Response =
        (if (level == Level.HEADERS_PROD) redacted else delegate).intercept(chain)
}
