/*
 * Contract for a source that lists every property key it holds and returns each key's string
 * value, with a reload hook.
 */
package solteria.configuration.core

interface EnumerableConfigurationPropertyResolver {

    /**
     * Optional hook; the default body ignores both arguments.
     */
    suspend fun initialize(
        configurationChangeNotifier: () -> Unit,
        snapshotConfigurationPropertyLookup: SnapshotConfigurationPropertyLookup
    ) {
    }

    suspend fun reload()

    val propertyKeys: Set<ConfigurationPropertyKey>

    fun getPropertyValueOrNull(key: ConfigurationPropertyKey): String?
}
