/*
 * Gives concrete tasks shared plumbing for Retrofit calls. The service is created from the given
 * Retrofit instance, and a call is started reflectively. That call is kept so it can be cancelled.
 * Helpers read status codes and JSON success or error fields. Others build the MD5-based auth
 * header pair and device JSON, and mask personal fields in JSON text before it is logged.
 */
package com.garvelin.networking

import android.content.Context
import android.util.Pair
import com.garvelin.data.gkmodels.GKProvider
import com.garvelin.data.models.DeviceInformation
import com.garvelin.util.Logging
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern
import kotlin.reflect.KFunction
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

abstract class BaseTask<S>(
    retrofit: Retrofit,
    protected val serviceClass: Class<S>,
) {
    /**
     * Holds the most recent call started by enqueue, and cancel() acts only on this one.
     */
    @JvmField
    protected var activeCall: Call<*>? = null

    @JvmField
    protected var service: S = retrofit.create(serviceClass)

    @JvmField
    protected var logger: Logging = Logging.getLogger(javaClass.simpleName)

    /**
     * Invokes func with params as its arguments, in order, and casts the returned Call. It then
     * enqueues the call with callback and stores it in activeCall, replacing any earlier one.
     */
    fun <R, C : Call<R>> enqueue(func: KFunction<C>, callback: Callback<R>, vararg params: Any) {
        activeCall = (func.call(*params) as Call<R>).apply { enqueue(callback) }
    }

    enum class HttpVerb { POST, GET, PUT, DELETE }


    /**
     * Only 201 counts as success. Any other code, including 200, yields a message naming that
     * code.
     */
    protected fun checkStatusCode(response: Response<*>) = response.code()
        .let { if (it != 201) "Call failed with status code: $it" else SUCCESS }

    /**
     * Returns null for any code other than 200. Otherwise it returns the body's string form, which
     * is "null" when the body is absent.
     */
    protected fun checkJsonResponse(response: Response<JsonObject?>) = response.code()
        .let { code ->
            if (code != 200) null else {
                var rval: String? = null
                try {
                    rval = response.body().toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                rval
            }
        }

    // Lowercase hex MD5 of the UTF-8 bytes, or null if MD5 is unavailable
    private fun md5(s: String): String? {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()
            val hexString = StringBuilder()
            for (b in messageDigest) {
                // Masking with 0xff maps the signed byte to 0..255, so byte -1 becomes "ff". The
                // loop pads single digits, so 10 becomes "0a".
                var hex = Integer.toHexString(b.toInt() and 0xff)
                while (hex.length < 2) {
                    hex = "0$hex"
                }
                hexString.append(hex)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            logger.e(e.message)
            return null
        }
    }

    /**
     * Hashes the payload followed directly by the provider token with no separator, so payload "a"
     * and token "b" hash "ab".
     */
    protected fun getGarvelinAuthToken(payload: String, providerAuthToken: String): String? = md5(payload + providerAuthToken)
    /**
     * Puts the Cookie pair first and then the GarvelinAuthToken pair. The token value is null when
     * MD5 is unavailable.
     */
    protected fun getProviderAuthTokenHeaders(payload: String, provider: GKProvider): List<Pair<String, String?>> =
        Pair(COOKIE, "").let { cookieHeader -> buildList {
            add(cookieHeader)
            add(Pair(GARVELIN_AUTH_TOKEN, getGarvelinAuthToken(payload, provider.authToken)))
        }
    }

    /**
     * Returns false when the success field is absent. Otherwise success must be true and every
     * named field must be present.
     */
    protected fun checkSuccess(response: JsonObject, vararg otherFields: String): Boolean =
        response.get(SUCCESS)?.let {
            it.asBoolean && otherFields.all { field -> response.has(field) }
        } ?: false

    /**
     * Uses the server's error text when the error field exists, else the localized generic error.
     */
    protected fun getErrorOrGeneric(context: Context, response: JsonObject) = response.get(ERROR)?.let {
        Exception(it.asString)
    } ?: ApiListener.getGenericError(context)

    /**
     * Converts the collected device information into a Gson tree so it can be embedded in a
     * request body.
     */
    protected fun buildProductJson(context: Context?): JsonElement = DeviceInformation.collect(context).let {
            Gson().toJsonTree(it, DeviceInformation::class.java)
        }

    /**
     * Does nothing when no call has been enqueued.
     */
    fun cancel() { activeCall?.cancel() }

    companion object {
        const val FAIL = "fail"
        const val SUCCESS = "success"

        const val COOKIE = "Cookie"
        const val ERROR = "error"
        const val ERRORS = "errors"
        const val GARVELIN_AUTH_TOKEN = "GarvelinAuthToken"
        /**
         * Includes its own quotes, so a replaced value stays a quoted JSON string.
         */
        const val SUPPRESSED = "\"*SUPPRESSED*\""
        const val SET_COOKIE = "Set-Cookie"
        const val X_GARVELIN_CODE = "x-garvelin-code"
        const val API_V2 = "/api/v2/"
        const val API_V3 = "/api/v3/"
    }

    protected fun filterPersonalInfoFromJson(stringResponse: String?): String {
        val emailRegEx = Pattern.compile("\"email\":\".*?\"")
        val firstNameRegEx = Pattern.compile("\"firstName\":\".*?\"")
        val firstNameSnakeCaseRegEx = Pattern.compile("\"first_name\":\".*?\"")
        val lastNameRegEx = Pattern.compile("\"lastName\":\".*?\"")
        val lastNameSnakeCaseRegEx = Pattern.compile("\"last_name\":\".*?\"")
        val passwordRegEx = Pattern.compile("\"password\":\".*?\"")
        val carelinkPasswordRegEx = Pattern.compile("\"carelinkPassword\":\".*?\"")


        var result = emailRegEx.matcher(stringResponse).replaceAll("\"email\":$SUPPRESSED")
        result = firstNameRegEx.matcher(result).replaceAll("\"firstName\":$SUPPRESSED")
        result = firstNameSnakeCaseRegEx.matcher(result).replaceAll("\"first_name\":$SUPPRESSED")
        result = lastNameRegEx.matcher(result).replaceAll("\"lastName\":$SUPPRESSED")
        result = lastNameSnakeCaseRegEx.matcher(result).replaceAll("\"last_name\":$SUPPRESSED")
        result = passwordRegEx.matcher(result).replaceAll("\"password\":$SUPPRESSED")
        return carelinkPasswordRegEx.matcher(result).replaceAll("\"carelinkPassword\":$SUPPRESSED")
    }
}
