package flavor

/**
 * Names the flavour of the running app ("CRO", "Garvelin", ...).
 */
fun interface FlavorResolver {
    fun resolve(): String?
}
