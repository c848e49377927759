/*
 * Extends Checklist with three flags: uploader or cloud device selection, and whether the cloud
 * tutorial is shown.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface GetStartedChecklist : Checklist {
    val isUploaderDeviceSelected: Boolean
    val shouldDisplayCloudTutorial: Boolean
    val isCloudDeviceSelected: Boolean
}
