/*
 * Exposes the key/value pairs of a TOML string as configuration properties. The text is flattened
 * into a map once, when the object is constructed, and key enumeration and lookups both read that
 * same map.
 */
package solteria.configuration.toml

import solteria.configuration.core.ConfigurationPropertyKey
import solteria.configuration.core.EnumerableConfigurationPropertyResolver
import solteria.configuration.core.SnapshotConfigurationPropertyLookup

class TomlConfigurationPropertyResolver(tomlContents: String, sourceInfo: String? = null) :
    EnumerableConfigurationPropertyResolver {

    override suspend fun reload() {
    }

    override val propertyKeys: Set<ConfigurationPropertyKey>
        get() = properties.keys

    /**
     * Returns null when the key was not produced by parsing.
     */
    override fun getPropertyValueOrNull(key: ConfigurationPropertyKey): String? {
        return properties[key]
    }

    override suspend fun initialize(
        configurationChangeNotifier: () -> Unit,
        snapshotConfigurationPropertyLookup: SnapshotConfigurationPropertyLookup
    ) {
        super.initialize(configurationChangeNotifier, snapshotConfigurationPropertyLookup)
    }

    /**
     * Any parse failure surfaces from the constructor, since readToml runs during initialization.
     */
    private val properties: Map<ConfigurationPropertyKey, String> = readToml(tomlContents, sourceInfo)
}
