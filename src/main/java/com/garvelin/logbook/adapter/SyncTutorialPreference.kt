/*
 * Holds one tutorial's name and its changeable on/off state for a list row.
 */
package com.garvelin.logbook.adapter

class SyncTutorialPreference(val uniqueName: String, var tutorialEnabled: Boolean)
