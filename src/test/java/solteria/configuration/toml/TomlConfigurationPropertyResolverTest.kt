/*
 * Tests that a TOML resolver flattens tables, dotted keys, arrays and inline tables into
 * dot-segmented keys with string values, numbers array elements by index, and records where each
 * key was read as name@line. Each test compares the whole key-to-value or key-to-source map, so
 * one extra or missing key fails it.
 */
package solteria.configuration.toml

import kotlinx.collections.immutable.toPersistentList
import solteria.configuration.core.ConfigurationPropertyKey
import solteria.configuration.core.ConfigurationPropertyKeySegment
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TomlConfigurationPropertyResolverTest {

    /**
     * Builds a key with null sourceInfo; equality ignores sourceInfo, so it still matches keys
     * read from a file.
     */
    private fun key(vararg segments: String) =
        ConfigurationPropertyKey(segments.map(::ConfigurationPropertyKeySegment).toPersistentList(), null)

    @Test
    fun readsTomlIntoProperties() {
        val resolver = TomlConfigurationPropertyResolver(
            """
            name = "demo" # a comment
            [server]
            port = 8080
            "quoted key" = 'x'
            'literal' = true
            site.host = "localhost"
            [a.b]
            list = [1, "two"]
            point = { x = 1.5 }
            """.trimIndent()
        )

        // Numbers and booleans are expected as their TOML text, quotes are stripped from quoted
        // and literal keys and strings, and the trailing comment is dropped.
        assertEquals(
            mapOf(
                key("name") to "demo",
                key("server", "port") to "8080",
                key("server", "quoted key") to "x",
                key("server", "literal") to "true",
                key("server", "site", "host") to "localhost",
                key("a", "b", "list", "0") to "1",
                key("a", "b", "list", "1") to "two",
                key("a", "b", "point", "x") to "1.5"
            ),
            resolver.propertyKeys.associateWith { resolver.getPropertyValueOrNull(it) }
        )
        // host sits under server.site, so server.host must not resolve.
        assertNull(resolver.getPropertyValueOrNull(key("server", "host")))
    }

    @Test
    fun keysArrayOfTablesElementsByIndex() {
        val resolver = TomlConfigurationPropertyResolver("[[servers]]\nname = \"alpha\"\n[[servers]]\nname = \"beta\"")

        assertEquals(
            mapOf(key("servers", "0", "name") to "alpha", key("servers", "1", "name") to "beta"),
            resolver.propertyKeys.associateWith { resolver.getPropertyValueOrNull(it) }
        )
    }

    @Test
    fun keysSayWhereTheyWereReadAndAreFoundWithoutIt() {
        val resolver = TomlConfigurationPropertyResolver("name = \"demo\"\n[server]\nport = 8080", "app.toml")

        assertEquals(
            mapOf(key("name") to "app.toml@1", key("server", "port") to "app.toml@3"),
            resolver.propertyKeys.associateWith { it.sourceInfo }
        )
        assertEquals("demo", resolver.getPropertyValueOrNull(key("name")))
        assertEquals("8080", resolver.getPropertyValueOrNull(key("server", "port")))
    }
}
