// Stand-in for KSON, the maker's own JSON library, which no registry serves: it hands parsing on to Gson.
package dev.pelvanor.kson

import com.google.gson.JsonElement
import com.google.gson.JsonParser

typealias ParsedElement = JsonElement

object KSON {
    fun parse(text: String): ParsedElement {
        return JsonParser.parseString(text)
    }
}
