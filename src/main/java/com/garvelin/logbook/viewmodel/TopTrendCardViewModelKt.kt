/*
 * Defines the fourteen-day look-back window shared by the top-trend queries.
 */
@file:JvmName("TopTrendCardViewModelKt")

package com.garvelin.logbook.viewmodel

const val TWO_WEEKS_DAYS = 14
