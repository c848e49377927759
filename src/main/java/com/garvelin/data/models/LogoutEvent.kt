package com.garvelin.data.models

/**
 * Event class with no state, so its instances carry no data.
 */
class LogoutEvent
