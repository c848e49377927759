/*
 * Exposes extras to forward and whether the outcome succeeded.
 */
package com.garvelin.logbook.flows

import android.os.Bundle

interface ProConnectSuccessChecklist {

    val bundle: Bundle
    val isSuccess: Boolean
}
