package com.garvelin.logbook.di

import com.garvelin.logbook.utility.NavigationUtil
import com.garvelin.logbook.utility.NavigationUtilImpl
import org.koin.core.definition.Definition

/**
 * Defines the [NavigationUtil] instance.
 */
internal val NavigationUtilDefinition: Definition<NavigationUtil> = { NavigationUtilImpl() }
