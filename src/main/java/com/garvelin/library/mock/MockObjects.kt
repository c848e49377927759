/*
 * Builds canned answers by parsing fixed JSON text with one shared Gson instance or JsonParser, so
 * each result has the fields a real response parses into. The US and EU URL texts are parsed on
 * their own for the region lookups and are also spliced into the country list, so a mocked
 * country's urls match its region's. Some methods hand back raw JSON text or trees instead, and
 * the Food object builds GKFood values directly. Each parsing call builds new objects.
 */
package com.garvelin.library.mock

import android.content.Context
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.models.Country
import com.garvelin.data.models.RegionUrls
import com.garvelin.data.models.food.DetailedFood
import com.garvelin.data.models.food.DetailedFoodResult
import com.garvelin.data.models.food.FoodSearchResultItem
import com.garvelin.library.models.DataPresenceBreakdown
import com.garvelin.library.models.Product
import com.garvelin.library.servertasks.proconnect.ProConnectResponse
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Answers the server tasks give instead of a request while MockUtil.isRunningTest is set
 * (Espresso runs): small fixed payloads in the shapes the server sends.
 */
object MockObjects {
    /**
     * Default Gson settings: fields match JSON keys by their SerializedName or field name, and
     * keys with no matching field are ignored.
     */
    private val gson = Gson()

    private const val GERMANY_LOGIN_EMAIL = "germany@test.example"

    /**
     * Kept as constant text so the same JSON can be parsed alone and also interpolated into the
     * countries array below.
     */
    private const val US_URLS = """{"apiBase":"https://api.vendor.example","webApp":"https://my.vendor.example",
        "omnipodMiddleware":"https://api-v2-middleware.vendor.example","analyzer":"https://us.upload.vendor.example"}"""
    private const val EU_URLS = """{"apiBase":"https://eu.api.vendor.example","webApp":"https://eu.my.vendor.example",
        "omnipodMiddleware":"https://eu.api-v2-middleware.vendor.example","analyzer":"https://eu.upload.vendor.example"}"""

    @JvmStatic
    fun getGermanyLoginEmail(): String = GERMANY_LOGIN_EMAIL

    @JvmStatic
    fun getRegionUrlsMockObjectUs(): RegionUrls = gson.fromJson(US_URLS, RegionUrls::class.java)

    @JvmStatic
    fun getRegionUrlsMockObjectEu(): RegionUrls = gson.fromJson(EU_URLS, RegionUrls::class.java)

    /**
     * Parsed as an array and then turned into a list, because a plain List class would lose the
     * element type.
     */
    @JvmStatic
    fun getCountriesMockObject(): List<Country> = gson.fromJson(
        """[{"code":"usa","name":"United States","subregions":[],"urls":$US_URLS,"unitOfMeasure":"mg/dL","majorityAge":18,"weightUnit":"lbs"},
            {"code":"deu","name":"Germany","subregions":[],"urls":$EU_URLS,"unitOfMeasure":"mg/dL","majorityAge":18,"weightUnit":"kg"}]""",
        Array<Country>::class.java,
    ).toList()

    @JvmStatic
    fun getGKEnrollUserResponse(): JsonElement =
        JsonParser.parseString("""{"success":true,"user":{"email":"success@test.example","firstName":"Test","lastName":"User"}}""")

    @JvmStatic
    fun getProConnectResponse(): ProConnectResponse = gson.fromJson(
        """{"providerGroupSite":{"name":"Test Clinic","authCode":"casey","groupName":"Test Group","hypoEnabled":false,"blindedExperience":false}}""",
        ProConnectResponse::class.java,
    )

    /**
     * The first title embeds the running app's package name, so it changes with the installed
     * build; all other values are fixed.
     */
    @JvmStatic
    fun getShopifyProductsResponse(context: Context): List<Product> = gson.fromJson(
        """[{"id":1,"title":"${context.packageName} meter kit","price":0.0,"variantId":11,"sponsorships":[]},
            {"id":2,"title":"Test strips","price":9.99,"variantId":21,"sponsorships":[]}]""",
        Array<Product>::class.java,
    ).toList()

    @JvmStatic
    fun getDataPresenceBreakdown(): DataPresenceBreakdown {
        // The same day's flags fill both the single byDay entry and overall, so the overall
        // figures equal that day's.
        val day = """{"egvs":true,"readings":true,"pumpReadings":false,"normalBoluses":false,"extendedBoluses":false,
            "insulins":true,"scheduledBasals":false,"suspendBasals":false}"""
        return gson.fromJson("""{"byDay":{"2020-01-01":$day},"overall":$day}""", DataPresenceBreakdown::class.java)
    }

    /**
     * Returned as text, not parsed, so getMockedDetailedFood and callers wanting the raw answer
     * share one payload.
     */
    @JvmStatic
    fun getDetailedCommonFoodMockJsonObject(): String =
        """{"foods":[{"externalId":"banana","foodName":"Banana","servingQuantity":1.0,"servingUnit":"medium",
            "servingSizeGrams":118.0,"calories":105.0,"carbohydrates":27.0,"dietaryFiber":3.1,"sugars":14.4,
            "totalFat":0.4,"protein":1.3}]}"""

    /**
     * A hit with exactly one food; the invalid case below gives an empty foods list rather than
     * null, so the two differ only in size.
     */
    @JvmStatic
    fun getUpcValidSearchResponse(): DetailedFoodResult = gson.fromJson(
        """{"foods":[{"externalId":"851045005013","foodName":"Granola Bar","brandName":"Test Brand","servingQuantity":1.0,
            "servingUnit":"bar","servingSizeGrams":40.0,"calories":190.0,"carbohydrates":29.0,"protein":4.0,"totalFat":7.0}]}""",
        DetailedFoodResult::class.java,
    )

    @JvmStatic
    fun getUpcInvalidSearchResponse(): DetailedFoodResult = gson.fromJson("""{"foods":[]}""", DetailedFoodResult::class.java)

    @JvmStatic
    fun getFrequentFoodsMockJsonObject(): JsonObject =
        JsonParser.parseString("""{"frequents":[{"guid":"mock-food-1","count":3},{"guid":"mock-food-2","count":1}]}""").asJsonObject

    @JvmStatic
    fun getMedicationsResponseString(): String =
        """[{"guid":"mock-med-1","type":"insulin","brand":"Rapid Test","generic":"insulin lispro","units":"units"},
            {"guid":"mock-med-2","type":"pill","brand":"Metformin Test","generic":"metformin","units":"mg"}]"""

    /** One search hit named after the search text. */
    class FoodSearchResult(override val name: String?) : FoodSearchResultItem {
        /**
         * The name doubles as the id, so hits with the same text share an id, and a null name
         * gives a null id.
         */
        override val uniqueId: String? = name
        override val thumb: String? = null
        override val isBranded: Boolean = false
    }

    object Food {
        @JvmStatic
        fun getMockedOatmeal(): GKFood = food("Oatmeal", 27f, 3f, 150f, 5f)

        @JvmStatic
        fun getMockedJuice(): GKFood = food("Juice", 26f, 0f, 110f, 2f)

        @JvmStatic
        fun getMockedSalad(): GKFood = food("Salad", 10f, 7f, 120f, 3f)

        /**
         * Parses the text of getDetailedCommonFoodMockJsonObject and takes its first food, so the
         * mocked detail and the raw answer agree.
         */
        @JvmStatic
        fun getMockedDetailedFood(): DetailedFood =
            gson.fromJson(getDetailedCommonFoodMockJsonObject(), DetailedFoodResult::class.java).foods[0]

        /**
         * Arguments run carbs, fat, calories, protein; Oatmeal, for example, gets 27, 3, 150 and
         * 5, all for one serving.
         */
        private fun food(name: String, carbs: Float, fat: Float, calories: Float, protein: Float) = GKFood().apply {
            this.name = name
            this.carbs = carbs
            this.fat = fat
            this.calories = calories
            this.protein = protein
            numberOfServings = 1
        }
    }
}
