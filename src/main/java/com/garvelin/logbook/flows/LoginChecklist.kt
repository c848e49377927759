/*
 * Extends Checklist with one read-only Boolean that implementers must supply.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface LoginChecklist : Checklist {
    val isInboundNovoUser: Boolean
}
