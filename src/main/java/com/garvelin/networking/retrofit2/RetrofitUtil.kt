/*
 * Builds Retrofit clients for the app's servers and turns error responses into strings or
 * exceptions. Most public factories pick a base URL from a UrlProvider or GKConfig and pass it to
 * createRetrofitForUrl. That method assembles an OkHttp client: a network interceptor stamps each
 * request with JSON, user-agent, device, user-code, locale and caller-supplied headers, then
 * logging and cookie interceptors follow. Received cookies are saved only when saveCookieJar is
 * true, so the global server and createRetrofitWithoutCookieJar send cookies but never store new
 * ones. The file-download client is built separately, with no cookie interceptors and no RxJava
 * adapter.
 */
package com.garvelin.networking.retrofit2

import android.content.Context
import android.util.Pair
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.DeviceInformation
import com.garvelin.i18n.LocaleUtility
import com.garvelin.util.DateUtil
import com.garvelin.util.GKConfig
import com.garvelin.util.TimeUtil
import com.google.gson.GsonBuilder
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitUtil {

    const val USER_AGENT_HEADER = "User-Agent"
    private const val HEADER_GARVELIN_CODE = "GarvelinCode"
    /**
     * Both of these headers are added only by createMiddlewareRetrofit.
     */
    private const val SYNC_TIMESTAMP = "SyncTimestamp"
    private const val UTC_OFFSET = "UtcOffset"
    const val HEADER_GARVELIN_OVERRIDE_LOCALE = "GarvelinOverrideLocale"

    @JvmStatic
    fun createRetrofit(context: Context, urlProvider: UrlProvider, user: GKUser?, cookieProvider: CookieProvider): Retrofit {
        // Uses the default API URL plus "/api/v2/", saves received cookies and adds no extra
        // headers.
        return createRetrofitWithHeaders(context, urlProvider, user, cookieProvider, emptyList())
    }

    @JvmStatic
    fun createCustomRetrofitForFileDownload(url: String): Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor()
        // BODY level logs every request and response body in full.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        // Unlike createRetrofitForUrl, this client adds only a charset header, has no cookie
        // interceptors and registers only the Gson converter.
        val httpClientBuilder = OkHttpClient.Builder().addNetworkInterceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().addHeader(
                "charset",
                "utf-8"
            ).build())
        }.addInterceptor(loggingInterceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).writeTimeout(
            300, TimeUnit.SECONDS
        )

        val client = httpClientBuilder.build()

        // If url has a path, it must end in "/" or Retrofit's builder throws.
        return Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).client(client).build()
    }

    fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
        return client
    }

    @JvmStatic
    fun createRetrofitWithSerializedNulls(context: Context, urlProvider: UrlProvider, user: GKUser?, cookieProvider: CookieProvider): Retrofit {
        // Same as createRetrofit, except Gson writes null fields as explicit JSON nulls instead of
        // leaving them out.
        return createRetrofitWithHeaders(context, urlProvider, user, cookieProvider, emptyList(), true)
    }

    /**
     * client used for requests to the global server
     */
    @JvmStatic
    fun createGlobalServerRetrofit(context: Context, user: GKUser?, cookieProvider: CookieProvider): Retrofit {
        // false here stops received cookies from being saved; stored cookies are still attached by
        // AddCookiesInterceptor.
        return createRetrofitForUrl(
            context,
            GKConfig.GLOBAL_API_BASE_URL + "/api/v2/",
            user,
            false,
            cookieProvider,
            emptyList()
        )
    }

    /**
     * client used for requests to the food server
     */
    @JvmStatic
    fun createFoodServerRetrofit(context: Context, user: GKUser?, cookieProvider: CookieProvider): Retrofit {
        return createRetrofitForUrl(
            context,
            GKConfig.FOODS_BASE_URL,
            user,
            true,
            cookieProvider,
            emptyList()
        )
    }

    /**
     * client used for requests to middleware
     * In kiosk mode the device's timezone is sent instead of the user's utcOffset.
     */
    @JvmStatic
    fun createMiddlewareRetrofit(
        context: Context,
        urlProvider: UrlProvider,
        user: GKUser?,
        cookieProvider: CookieProvider,
        isKiosk: Boolean
    ): Retrofit {
        // The network interceptor first adds Content-type application/json, but extra pairs are
        // applied with header(), which replaces it, so middleware requests carry only
        // application/octet-stream.
        val headers = mutableListOf(Pair("Content-type", "application/octet-stream"))
        val timeZone = if (isKiosk) {
            // On kiosk the "current" timezone of the device is sent
            TimeUtil.getTimeZone()
        } else {
            // Without a user, or with a null utcOffset, timeZone is null and no UtcOffset header
            // is sent.
            user?.utcOffset
        }
        if (timeZone != null) {
            headers.add(Pair(UTC_OFFSET, timeZone))
        }
        // The timestamp is taken once, when this Retrofit is built, so every request from the
        // instance sends the same SyncTimestamp.
        headers.add(Pair(SYNC_TIMESTAMP, DateUtil.formatDateAsISO8601String(DateUtil.nowGMT)))
        return createRetrofitForUrl(
            context,
            urlProvider.getOmnipodMiddlewareUrl(context),
            user,
            true,
            cookieProvider,
            headers
        )
    }

    @JvmStatic
    fun createRetrofitWithoutCookieJar(context: Context, urlProvider: UrlProvider, user: GKUser?, cookieProvider: CookieProvider): Retrofit {
        // Same URL as createRetrofit, but received cookies are not saved.
        return createRetrofitForUrl(context, urlProvider.getBaseApiUrl(context) + "/api/v2/", user, false, cookieProvider, emptyList())
    }

    fun createRetrofitWithHeaders(context: Context, urlProvider: UrlProvider, user: GKUser?, cookieProvider: CookieProvider, headers: List<Pair<String, String>>, serializeNulls: Boolean = false): Retrofit {
        return createRetrofitForUrl(context, urlProvider.getBaseApiUrl(context) + "/api/v2/", user, true, cookieProvider, headers, serializeNulls)
    }

    private fun createRetrofitForUrl(
        context: Context,
        url: String,
        user: GKUser?,
        saveCookieJar: Boolean,
        cookieProvider: CookieProvider,
        headers: List<Pair<String, String>>,
        serializeNulls: Boolean = false
    ): Retrofit {
        val loggingInterceptor = GarvelinHttpLoggingInterceptor()
        // Note: In case we want to observe request/response bodies, for debugging, change this to BODY
        loggingInterceptor.level = GarvelinHttpLoggingInterceptor.Level.HEADERS_PROD

        // As a network interceptor this runs for each request actually sent, redirects included,
        // so device information is collected again every time.
        val httpClientBuilder = OkHttpClient.Builder().addNetworkInterceptor { chain ->
            val request = chain.request()
            val oldUserAgent = request.header(USER_AGENT_HEADER)
            val deviceInfo = DeviceInformation.collect(context)
            val newRequest = request.newBuilder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .addHeader("charset", "utf-8")
                .header(USER_AGENT_HEADER, "$oldUserAgent GarvelinAndroid/${deviceInfo.applicationVersion}")
                .addHeader("DeviceInformation", DeviceInformation.getJson(context))
            // GarvelinCode is sent only when a user with a code is given.
            val garvelinCode = user?.garvelinCode
            if (garvelinCode != null) {
                newRequest.addHeader(HEADER_GARVELIN_CODE, garvelinCode)
            }
            newRequest.addHeader(HEADER_GARVELIN_OVERRIDE_LOCALE, LocaleUtility.localeLanguageCountry)
            // Additional headers, passed in explicitly.
            for (pair in headers) {
                // header() removes earlier values with the same name, so caller pairs override the
                // defaults above.
                newRequest.header(pair.first, pair.second)
            }

            chain.proceed(newRequest.build())
        }
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
        // Cookies are attached for every client built here, whatever saveCookieJar says.
        httpClientBuilder.addInterceptor(AddCookiesInterceptor(context, cookieProvider))
        if (saveCookieJar) {
            httpClientBuilder.addInterceptor(ReceivedCookiesInterceptor(context, cookieProvider))
        }
        val client = enableTls12OnPreLollipop(httpClientBuilder).build()
        val gson =
            if (serializeNulls) GsonConverterFactory.create(GsonBuilder().serializeNulls().create()) else GsonConverterFactory.create()
        // Retrofit uses the first converter that accepts a type, so the scalars converter handles
        // String and primitive bodies before Gson, which would take any type.
        return Retrofit.Builder().baseUrl(url)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(gson)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(client)
            .build()
    }

    /**
     * Wraps the raw error body of the response in an Exception.
     */
    @JvmStatic
    fun getExceptionFromErrorBody(response: Response<*>): Exception {
        return Exception(readErrorBody(response))
    }

    /**
     * Reads the raw error body of the response as a string.
     */
    @JvmStatic
    fun readErrorBody(response: Response<*>?): String {
        // A null response gives an empty string rather than an exception.
        if (response == null) {
            return ""
        }

        // An empty 503 error body is reported as an email_taken error.
        if (response.code() == 503 && response.errorBody() != null && response.errorBody()!!
                .contentLength() == 0L
        ) {
            return "{\"errors\":{\"email\":[\"email_taken\"]},\"message\":\"Service temporary unavailable. Please try again later.\",\"message_en\":\"Service temporary unavailable. Please try again later.\"}"
        }

        val reader = BufferedReader(InputStreamReader(response.errorBody()?.byteStream()))
        var line: String?
        val result = StringBuilder()
        try {
            // readLine drops line terminators, so a multi-line body is joined into one line with
            // no separators.
            while (reader.readLine().also { line = it } != null) {
                result.append(line)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                reader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result.toString()
    }
}
