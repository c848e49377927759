/*
 * Syncs one model type with the server through ServerSyncService. get pulls one page of records
 * changed since the stored cursor, and post uploads local records. The constructor resolves the
 * Gson array class by reflection, builds foreign-key caches for model types that reference meters
 * or medications, and sets a three-month start date for EGV types. get reads lastUpdatedAt and
 * lastGuid through GetParamManager, keeps the paging fields in BaseResponse and turns each Gson
 * record into a model using those caches. post converts models to Gson, reshapes the JSON for some
 * types, picks PUT or POST from ModelUtil, and turns a failed response into an exception.
 */
package com.garvelin.serversync

import android.content.Context

import com.garvelin.data.database.ForeignKeyUpdateCache
import com.garvelin.data.database.GKMedicationReferenceForeignKeyUpdateCache
import com.garvelin.data.database.GKMeterForeignKeyUpdateCache
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKGuidable
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.networking.AuthorizationException
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.util.DateUtil
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.util.Date

import retrofit2.Retrofit

/**
 * T is the model type being synced, and G is the Gson form that both get and post serialize
 * through arrayClass.
 */
class ServerSyncTask<T : GKObject, G : GKObject.GKObjectGson>(
    retrofit: Retrofit,
    private var context: Context,
    databaseHelper: GarvelinDatabaseHelper?,
    private val clazz: Class<T>,
    gsonClass: Class<G>,
    private var syncConfig: ServerSyncConfig) : BaseTask<ServerSyncService>(retrofit, ServerSyncService::class.java),
    SyncTask<T> {

    companion object {
        private const val PAGE_SIZE = 10000
        private const val LAST_UPDATED_AT_JSON_NAME = "lastUpdatedAt"
        private const val LAST_GUID_JSON_NAME = "lastGuid"
        private const val LAST_PAGE_JSON_NAME = "lastPage"
    }

    override val objectClass: Class<T> = clazz
    /**
     * Stays null if the array class lookup fails, and both Gson conversions below use it as the
     * element array type.
     */
    private var arrayClass: Class<Array<G>>? = null
    private var params: ModelUtil.Params = ModelUtil.getParams(clazz)
    /**
     * Keyed by the referenced model class; get passes the meter and medication entries, which are
     * null when this type has no such cache.
     */
    private var cacheMap: MutableMap<Class<out GKGuidable>, ForeignKeyUpdateCache<*>>
    /**
     * Stays null for every type not assignable to GKEgv.
     */
    private var startDate: String? = null

    init {
        try {
            // Resolve "[Lsome.package.YourClass;"
            arrayClass = Class.forName("[L" + gsonClass.name + ";") as Class<Array<G>>
        } catch (e: ClassNotFoundException) {
            logger.e(e.localizedMessage)
        }

        cacheMap = HashMap()
        // Readings, food, exercise, notes and medication subclasses get a meter cache; medication
        // subclasses also get a medication-reference cache below.
        if (clazz == GKReading::class.java
            || clazz == GKFood::class.java
            || clazz == GKExercise::class.java
            || clazz == GKNote::class.java
            || GKMedication::class.java.isAssignableFrom(clazz)) {
            cacheMap[GKMeter::class.java] = GKMeterForeignKeyUpdateCache(databaseHelper)
        }
        if (GKMedication::class.java.isAssignableFrom(clazz)) {
            cacheMap[GKMedication::class.java] = GKMedicationReferenceForeignKeyUpdateCache(databaseHelper)
        }

        if (GKEgv::class.java.isAssignableFrom(clazz)) {
            // limit results to the last three months
            val threeMonthsAgo = DateUtil.getDateThreeMonthsAgoForDate(Date())
            startDate = DateUtil.formatDateAsISO8601String(threeMonthsAgo)
        }
    }

    override suspend fun get(): BaseResponse<T> {
        // The cursor is stored per model class, so each synced type pages independently.
        val lastUpdatedAt = GetParamManager.lastUpdatedAt().getAsString(context, clazz)
        val lastGuid = GetParamManager.lastGuid().getAsString(context, clazz)
        val service = service as ServerSyncService
        val result = service.get(
            params.endpoint,
            lastUpdatedAt,
            lastGuid,
            startDate,
            PAGE_SIZE,
            syncConfig.sendSoftDeleted(),
            true) as JsonObject
        val gson = Gson()
        // The same response object is read twice: here only the paging fields lastPage,
        // lastUpdatedAt and lastGuid are taken.
        val base = gson.fromJson(result, BaseResponseGson::class.java)

        val response = BaseResponse<T>(base)
        // The records sit under the model's own JSON key, for example the array named by
        // params.jsonName beside lastPage.
        val gsons = gson.fromJson<Array<G>>(result[params.jsonName], arrayClass)
        val realResults = gsons.mapTo(ArrayList(gsons.size)) {
            ModelUtil.instantiate(
                it,
                cacheMap[GKMeter::class.java],
                cacheMap[GKMedication::class.java]
            ) as T
        }
        response.results = realResults
        return response
    }


    override suspend fun post(body: List<T>) {
        val convertedBody = arrayOfNulls<GKObject.GKObjectGson>(body.size)
        for (i in body.indices) {
            convertedBody[i] = body[i].toGson(context)
        }
        // Gson omits null fields by default, so clearing lastSyncTimestamps keeps them out of the
        // uploaded user.
        if (clazz === GKUser::class.java) {
            for (gson in convertedBody) {
                (gson as GKUser.GKUserGson).lastSyncTimestamps = null
            }
        }
        val bodyAsJsonArray = Gson().toJsonTree(convertedBody, arrayClass)
        val bodyParent = JsonObject()
        bodyParent.add(params.jsonName, bodyAsJsonArray)

        // Expects a non-empty body: only the first user is rebuilt without validicSyncedApps, and
        // any further users are dropped from the array.
        if (clazz == GKUser::class.java) {
            val bodyAsJsonArray = bodyParent.getAsJsonArray(
                params.jsonName)
            val bodyElement = bodyAsJsonArray[0].asJsonObject
            val newArray = JsonArray()
            bodyElement.remove("validicSyncedApps")
            newArray.add(bodyElement)
            bodyParent.remove(params.jsonName)
            bodyParent.add(params.jsonName, newArray)
        }

        // Every reading is made to carry detailedMealTag, set to JSON null where the model
        // produced none.
        if (clazz == GKReading::class.java) {
            val bodyAsJsonArray = bodyParent.getAsJsonArray(params.jsonName)
            val newArray = JsonArray()
            for (oldElement in bodyAsJsonArray) {
                var newElement = oldElement.asJsonObject
                if (!newElement.has("detailedMealTag")) {
                    newElement.add("detailedMealTag", null)
                }
                newArray.add(newElement)
            }
            bodyParent.remove(params.jsonName)
            bodyParent.add(params.jsonName, newArray)
        }

        // Any verb other than POST, as ModelUtil reports for this class, is sent as PUT.
        val response = if (ModelUtil.getUploadVerb(clazz) !== BaseTask.HttpVerb.POST) {
            val serverSyncService = service as ServerSyncService
            serverSyncService.put(params.endpoint, bodyParent)
        } else {
            val serverSyncService = service as ServerSyncService
            serverSyncService.post(params.endpoint, bodyParent)
        }


        // handleError throws on every path, so a failed upload always ends post with an exception.
        if (!response.isSuccessful) {
            handleError(response.code(), RetrofitUtil.readErrorBody(response))
        }
    }

    /**
     * Status 421 raises AuthorizationException, 500 and above raise UnknownException with the raw
     * body, and everything else, such as 422, is parsed as validation errors.
     */
    private fun handleError(statusCode: Int, errorBody: String) {
        val exception: Exception
        // Handle any authorization errors
        if (statusCode == 421) {
            throw AuthorizationException("Authorization error 421")
        } else if (statusCode >= 500) {
            exception = UnknownException(errorBody)
        } else {
            exception = parseValidationException(errorBody)
        }
        throw exception
    }

    /**
     * Reads the array under this model's JSON key and turns each object in it into one
     * ValidationError, skipping non-object entries. If the key is missing or not an array, the
     * result is one error holding the raw text. An empty array gives an exception with no errors.
     * Any parse failure yields ValidationException.unknown.
     */
    private fun parseValidationException(errorJson: String): ValidationException {
        return try {
            val gson = Gson()
            val element = gson.fromJson(errorJson, JsonObject::class.java)[params.jsonName]
            val error = (element as? JsonArray)
                ?.filterIsInstance<JsonObject>()
                ?.map { ValidationException.ValidationError(clazz, it, null) }
                ?.toTypedArray()
                ?: arrayOf(ValidationException.ValidationError(clazz, null, errorJson))
            ValidationException(*error)
        } catch (exception: Exception) {
            logger.w("Error parsing validation response: " + exception.localizedMessage + "!")
            ValidationException.unknown(errorJson)
        }
    }

    /**
     * Copies the paging fields from the parsed Gson; get fills results afterwards.
     */
    class BaseResponse<T>(gson: BaseResponseGson) {
        @JvmField var results: List<T>? = null
        @JvmField var lastPage = gson.lastPage
        @JvmField var lastUpdatedAt = gson.lastUpdatedAt
        @JvmField var lastGuid = gson.lastGuid
    }

    /**
     * The JSON names come from the companion constants, which are shared with the names used
     * elsewhere in this class.
     */
    class BaseResponseGson {
        @SerializedName(LAST_PAGE_JSON_NAME) var lastPage: Boolean = false
        @SerializedName(LAST_UPDATED_AT_JSON_NAME) var lastUpdatedAt: String? = null
        @SerializedName(LAST_GUID_JSON_NAME) var lastGuid: String? = null
    }
}
