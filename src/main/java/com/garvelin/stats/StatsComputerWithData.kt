/*
 * Pairs a stats computer with its grouped sorted input, source devices and element class.
 */
package com.garvelin.stats

import com.garvelin.data.gkmodels.GKSyncDevice

data class StatsComputerWithData<T>(val statsComputer: StatsComputer<T>, val sortedData: List<List<T>>, val sourceDevices: List<GKSyncDevice>, val clazz: Class<T>)
