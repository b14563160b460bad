/*
 * Finds a header's value by name, ignoring case, taking the first match or null.
 */
package dev.pelvanor.yok.types

import org.apache.http.Header

class Headers internal constructor(private val fields: Array<Header>) {
    operator fun get(name: String): String? {
        return fields.firstOrNull { it.name.equals(name, ignoreCase = true) }?.value
    }
}
