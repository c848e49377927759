package flavor

/**
 * The running app's flavour of type, built by FactoryRegistry.
 */
object FlavorRegistry {
    @JvmStatic
    fun <T> of(type: Class<T>, vararg args: Any?): T = FactoryRegistry.create(type, *args)
}
