package net.belnozo.easyflows

/**
 * Thrown when a flow is driven in a way its definition does not allow.
 */
class FlowException(message: String) : RuntimeException(message)
