/*
 * Sealed root of the consent actions, so its direct subtypes must share this package and module.
 */
package com.garvelin.logbook.model.activity

sealed class ConsentActivityAction
