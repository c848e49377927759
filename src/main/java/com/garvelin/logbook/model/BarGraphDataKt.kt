/*
 * Lets Java and Kotlin turn a day count into a GraphPeriod through fromDays.
 */
@file:JvmName("BarGraphDataKt")

package com.garvelin.logbook.model

import com.garvelin.logbook.model.BarGraphData.GraphPeriod

fun Int.toGraphPeriod() : GraphPeriod {
    return GraphPeriod.fromDays(this);
}
