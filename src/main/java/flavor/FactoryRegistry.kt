package flavor

/**
 * Hands out the running app's flavour of a base type. The flavour factory registers itself when
 * its class is loaded; the registry loads it by name on first use, so it does not depend on it.
 * The flavour name comes from the app name provider, read on every call.
 */
object FactoryRegistry {
    private const val FLAVOR_FACTORY = "flavor.FlavorFactory"
    private var factory: ProcrastinatingObjectFactory? = null
    private var appNameProvider: (() -> String)? = null
    private val resolver = FlavorResolver { appNameProvider?.invoke() }

    @JvmStatic
    fun register(factory: ProcrastinatingObjectFactory) {
        factory.resolver = resolver
        this.factory = factory
    }

    @JvmStatic
    fun setAppNameProvider(provider: () -> String) {
        appNameProvider = provider
    }

    @JvmStatic
    fun <T> create(type: Class<T>, vararg args: Any?): T {
        if (factory == null) Class.forName(FLAVOR_FACTORY)
        val factory = factory ?: throw IllegalStateException("No flavor factory registered")
        @Suppress("UNCHECKED_CAST")
        return factory.create(type, *args) as T
    }

    @JvmStatic
    fun <T> get(type: Class<T>, vararg args: Any?): T = create(type, *args)

    @JvmStatic
    fun <T> newInstance(type: Class<T>, vararg args: Any?): T = create(type, *args)

    @JvmStatic
    fun <T> createWithMixins(type: Class<T>, vararg args: Any?): T = create(type, *args)
}
