package com.garvelin.logbook.di

import com.garvelin.logbook.utility.DiagnosticsUtil
import com.garvelin.logbook.utility.DiagnosticsUtilImpl
import org.koin.core.definition.Definition

/**
 * Defines the [DiagnosticsUtil] instance.
 */
internal val DiagnosticsUtilDefinition: Definition<DiagnosticsUtil> = { DiagnosticsUtilImpl() }
