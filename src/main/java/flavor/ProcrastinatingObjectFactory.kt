package flavor

/**
 * Builds the flavour-specific implementation of a base type for the flavour its resolver names.
 */
interface ProcrastinatingObjectFactory {
    var resolver: FlavorResolver?

    fun create(type: Class<*>, vararg args: Any?): Any?
}
