/*
 * Holds four yes/no consent flags, compared and copied by value.
 */
package com.garvelin.logbook.activity.ftue

data class ConsentGroup(
    val updates: Boolean,
    val terms: Boolean,
    val privacyPolicy: Boolean,
    val sms: Boolean
)
