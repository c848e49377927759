/*
 * Koin definition returning EventProvider's static sGKEventMetaData field; the type allows null.
 */
package com.garvelin.logbook.di

import com.garvelin.library.provider.EventProvider
import org.koin.core.definition.Definition

val GkEventMetaDataDefinition: Definition<EventProvider.GKEventMetaData?> = {
    EventProvider.sGKEventMetaData
}
