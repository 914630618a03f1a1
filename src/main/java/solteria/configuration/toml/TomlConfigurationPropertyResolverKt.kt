/*
 * Flattens a parsed TOML tree into a map from lists of key segments to string values. readToml
 * parses the text and starts a recursive walk at the root with an empty prefix; each table, array
 * or array-of-tables element extends the prefix before visiting its children. Because the prefix
 * is a persistent list, adding to it yields a new list, so sibling branches never see each other's
 * segments. Array items and array-of-tables elements contribute a zero-based index segment. When
 * sourceInfo is given, each key also records where its value was read.
 */
@file:JvmName("TomlConfigurationPropertyResolverKt")

package solteria.configuration.toml

import com.akuleshov7.ktoml.TomlInputConfig
import com.akuleshov7.ktoml.parsers.TomlParser
import com.akuleshov7.ktoml.tree.nodes.TomlArrayOfTablesElement
import com.akuleshov7.ktoml.tree.nodes.TomlFile
import com.akuleshov7.ktoml.tree.nodes.TomlInlineTable
import com.akuleshov7.ktoml.tree.nodes.TomlKeyValueArray
import com.akuleshov7.ktoml.tree.nodes.TomlKeyValuePrimitive
import com.akuleshov7.ktoml.tree.nodes.TomlNode
import com.akuleshov7.ktoml.tree.nodes.TomlStubEmptyNode
import com.akuleshov7.ktoml.tree.nodes.TomlTable
import com.akuleshov7.ktoml.tree.nodes.pairs.values.TomlArray
import com.akuleshov7.ktoml.tree.nodes.pairs.values.TomlValue
import solteria.configuration.core.ConfigurationPropertyKey
import solteria.configuration.core.ConfigurationPropertyKeySegment
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * Returns a fresh mutable map filled in document order; parse errors from TomlParser propagate to
 * the caller.
 */
fun readToml(tomlContents: String, sourceInfo: String? = null): Map<ConfigurationPropertyKey, String> {
    val map = mutableMapOf<ConfigurationPropertyKey, String>()
    val tomlFile = TomlParser(TomlInputConfig()).parseString(tomlContents)
    tomlFile.processTomlNode(map, sourceInfo, persistentListOf())
    return map
}

/**
 * Uses the parsed content's toString, so the integer 8080 becomes "8080" and a string value yields
 * its text.
 */
private val TomlValue.convertedValue: String
    get() = content.toString()

// Quoted keys are stored without their surrounding quotes
private val String.convertedKey: ConfigurationPropertyKeySegment
    get() = ConfigurationPropertyKeySegment(
        if (startsWith("\"") && endsWith("\"") || startsWith("'") && endsWith("'")) substring(
            1, lastIndex
        )
        else this
    )

private fun PersistentList<ConfigurationPropertyKeySegment>.createConfigurationPropertyKey(
    sourceInfo: String?, line: Int
): ConfigurationPropertyKey {
    return ConfigurationPropertyKey(this, sourceInfo?.let { "$sourceInfo@$line" })
}

/**
 * Dispatches on node type; empty stub nodes add nothing.
 */
private fun TomlNode.processTomlNode(
    map: MutableMap<ConfigurationPropertyKey, String>,
    sourceInfo: String?,
    keyPrefixSegments: PersistentList<ConfigurationPropertyKeySegment>
) {
    when (this) {
        is TomlFile -> processFile(map, sourceInfo, keyPrefixSegments)
        is TomlKeyValuePrimitive -> processKeyValuePrimitive(map, sourceInfo, keyPrefixSegments)
        is TomlKeyValueArray -> processTomlArray(map, sourceInfo, keyPrefixSegments)
        is TomlTable -> processTable(map, sourceInfo, keyPrefixSegments)
        is TomlArrayOfTablesElement -> processArrayOfTablesElement(map, sourceInfo, keyPrefixSegments)
        is TomlInlineTable -> TODO()
        is TomlStubEmptyNode -> {}
    }
}

private fun TomlFile.processFile(
    map: MutableMap<ConfigurationPropertyKey, String>,
    sourceInfo: String?,
    keyPrefixSegments: PersistentList<ConfigurationPropertyKeySegment>
) {
    // Top-level children keep the caller's prefix, which is empty when called from readToml.
    for (child in children) {
        child.processTomlNode(map, sourceInfo, keyPrefixSegments)
    }
}

private fun TomlKeyValuePrimitive.processKeyValuePrimitive(
    map: MutableMap<ConfigurationPropertyKey, String>,
    sourceInfo: String?,
    keyPrefixSegments: PersistentList<ConfigurationPropertyKeySegment>
) {
    // Under table server, port = 8080 stores [server, port] → "8080", tagged with the pair's line.
    map += keyPrefixSegments.add(key.toString().convertedKey)
        .createConfigurationPropertyKey(sourceInfo, lineNo) to value.convertedValue
}

private fun TomlKeyValueArray.processTomlArray(
    map: MutableMap<ConfigurationPropertyKey, String>,
    sourceInfo: String?,
    keyPrefixSegments: PersistentList<ConfigurationPropertyKeySegment>
) {
    // Every item shares the array key and the array's line number.
    val arrayPrefixSegments = keyPrefixSegments.add(key.toString().convertedKey)

    val array = value as TomlArray
    // ports = [80, 443] gives [ports, 0] → "80" and [ports, 1] → "443".
    for (item in (array.content as List<TomlValue>).withIndex()) {
        map += arrayPrefixSegments.add(item.index.toString().convertedKey)
            .createConfigurationPropertyKey(sourceInfo, lineNo) to item.value.convertedValue
    }
}

private fun TomlTable.processTable(
    map: MutableMap<ConfigurationPropertyKey, String>,
    sourceInfo: String?,
    keyPrefixSegments: PersistentList<ConfigurationPropertyKeySegment>
) {
    // The table name is used as is, without the quote stripping that convertedKey applies to keys.
    val tableKeyPrefixSegments = keyPrefixSegments.add(ConfigurationPropertyKeySegment(name))
    for (child in children) {
        child.processTomlNode(map, sourceInfo, tableKeyPrefixSegments)
    }
}

private fun TomlArrayOfTablesElement.processArrayOfTablesElement(
    map: MutableMap<ConfigurationPropertyKey, String>,
    sourceInfo: String?,
    keyPrefixSegments: PersistentList<ConfigurationPropertyKeySegment>
) {
    // The index is this element's position in its parent's children list, found by an equality
    // search, so the third [[items]] element gets segment "2" when it is the parent's third child.
    val elementKeyPrefixSegments = keyPrefixSegments.add(parent!!.children.indexOf(this).toString().convertedKey)
    for (child in children) {
        child.processTomlNode(map, sourceInfo, elementKeyPrefixSegments)
    }
}
