/*
 * Serializable kind of consent screen: either ask for consent or only inform.
 */
package com.garvelin.logbook.model

import java.io.Serializable

enum class ConsentActivityType : Serializable {
    ASK_FOR_CONSENT,
    INFORMATION
}
