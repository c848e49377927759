/*
 * Lets a screen expose a mutable SearchBarView that other code can read or replace.
 */
package com.garvelin.logbook.model

import com.garvelin.logbook.ui.SearchBarView

interface SearchBarHost {
    var searchBar: SearchBarView
}
