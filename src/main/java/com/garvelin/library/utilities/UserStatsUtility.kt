/*
 * Derives insulin-share percentages, resolves weight units and trims daily insulin summaries to
 * one per day. Weight units come from the stored user when it has a positive weight and a concrete
 * unit. Otherwise they come from the default saved by updateDefaultWeightUnit, with a fallback the
 * caller chooses.
 */
package com.garvelin.library.utilities

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary
import com.garvelin.util.DateUtil
import math.MathUtil
import com.garvelin.logbook.datasource.BaseHomeDataSource.InsulinPercentages

object UserStatsUtility {
    @JvmStatic
    private fun calculatePercentage(value: Float, total: Float): Int {
        // A zero total returns 0 rather than dividing by zero; otherwise the ratio is scaled to
        // percent and rounded by MathUtil.
        return if (total == 0F) 0 else MathUtil.roundFloat(value / total * 100)
    }

    private fun getDefaultWeightUnitsFromPrefs(context: Context, defaultToLbs: Boolean): GKUser.WeightUnits {
        // Any stored value that decodes to something other than LBS or KG falls back to LBS when
        // defaultToLbs is set, else NOT_SPECIFIED.
        return when (GKUser.WeightUnits.fromSyncValue(AppPreferences.getDefaultWeightUnit(context))) {
            GKUser.WeightUnits.LBS -> GKUser.WeightUnits.LBS
            GKUser.WeightUnits.KG -> GKUser.WeightUnits.KG
            else -> if (defaultToLbs) GKUser.WeightUnits.LBS else GKUser.WeightUnits.NOT_SPECIFIED
        }
    }

    @JvmStatic
    fun getInsulinPercentages(
        totalInsulin: Float,
        bolus: Float,
        basal: Float,
        premixed: Float? = null
    ): InsulinPercentages {
        val bolusPercent = UserStatsUtility.calculatePercentage(bolus, totalInsulin)
        val basalPercent = UserStatsUtility.calculatePercentage(basal, totalInsulin)
        val premixedPercent = premixed?.let { UserStatsUtility.calculatePercentage(it, totalInsulin) }

        // Basal absorbs any rounding remainder so the shares sum to 100: if rounding yields bolus
        // 33 and basal 66, combined is 99 and basal becomes 67. With totalInsulin 0 every share is
        // 0, so basal is reported as 100.
        val combinedPercentage = bolusPercent + basalPercent + (premixedPercent ?: 0)

        // Ensure the basalPercentage is equal to 100% when combined with bolus and premixed
        val basalPercentNormalised = basalPercent + (100 - combinedPercentage)
        return InsulinPercentages(bolusPercent, basalPercentNormalised, premixedPercent)
    }

    @JvmStatic
    fun getPreferredOrCountryDefaultWeightUnits(context: Context, defaultToLbs: Boolean = false): GKUser.WeightUnits {
        val user = AppPreferences.getGKUser(context)

        return if (user != null && user.weight > 0) {
            // User object stores weight units
            when (user.weightUnits) {
                GKUser.WeightUnits.LBS -> GKUser.WeightUnits.LBS
                GKUser.WeightUnits.KG -> GKUser.WeightUnits.KG
                else -> getDefaultWeightUnitsFromPrefs(context, defaultToLbs)
            }
        } else {
            // User object is null or GKUser was retrieved but a weight was not stored, default based on country
            getDefaultWeightUnitsFromPrefs(context, defaultToLbs)
        }
    }

    @JvmStatic
    fun updateDefaultWeightUnit(context: Context, weightUnit: GKUser.WeightUnits) {
        AppPreferences.setDefaultWeightUnit(context, weightUnit.toSyncValue())
    }

    /**
     * Filter summaries to include one per day (the latest of that day).
     */
    fun List<GKDailyInsulinSummary>.filterOnePerDayLatest(): List<GKDailyInsulinSummary> {
        val dailyResults = mutableListOf<GKDailyInsulinSummary>()
        // Lists of zero or one entry are copied unchanged, even a lone summary with a null
        // pumpTimestamp. Larger lists drop null timestamps, group by GMT day in first-seen order
        // and keep the latest summary per day, so 08:00 and 20:00 on one day plus one entry on the
        // next day give two results.
        if (this.size > 1) {
            dailyResults.addAll(this.filter { it.pumpTimestamp != null }
                .groupBy { DateUtil.getDateAsYearMonthDayGmt(it.pumpTimestamp!!) }
                .map { summaries -> summaries.value.maxBy { it.pumpTimestamp } }
            )
        } else {
            dailyResults.addAll(this)
        }
        return dailyResults
    }
}
