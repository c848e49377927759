/*
 * Declares an empty class with no properties or behaviour.
 */
package com.garvelin.library.models

class CloudIntegrationSyncEvent
