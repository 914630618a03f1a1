/*
 * Wraps one part of a dotted key; toString gives its raw text.
 */
package solteria.configuration.core

data class ConfigurationPropertyKeySegment(val value: String) {

    override fun toString(): String = value
}
