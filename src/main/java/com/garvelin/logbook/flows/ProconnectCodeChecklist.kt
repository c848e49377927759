/*
 * Checklist exposing the extras the code screen hands onward.
 */
package com.garvelin.logbook.flows

import android.os.Bundle
import flow.Checklist

interface ProconnectCodeChecklist : Checklist {
    val codeBundle: Bundle
}
