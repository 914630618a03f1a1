package solteria.configuration.core

import kotlinx.collections.immutable.PersistentList

// Keys with the same segments are the same key: sourceInfo only says where the key was read ("file@line")
class ConfigurationPropertyKey(val segments: PersistentList<ConfigurationPropertyKeySegment>, val sourceInfo: String?) {

    override fun equals(other: Any?): Boolean = other is ConfigurationPropertyKey && segments == other.segments

    override fun hashCode(): Int = segments.hashCode()

    /**
     * Segments holding a dot print like two segments, so this string is for display, not lookup.
     */
    override fun toString(): String = segments.joinToString(".")
}
