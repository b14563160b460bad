/*
 * Holds an HTTP status, headers and a body stream that can be consumed once, and offers that body
 * through a Body object as raw bytes, parsed JSON, text or the stream itself. The first accessor
 * called sets the lock to its form and stores its result in cache. Later calls to the same
 * accessor return the cached value, while any other accessor throws IllegalStateException. JSON is
 * produced by parsing the string that getText returns.
 */
package dev.pelvanor.yok.types

import dev.pelvanor.kson.KSON
import dev.pelvanor.kson.ParsedElement

import java.io.IOException
import java.io.InputStream

@Suppress("unused")
class Response internal constructor(
    val status: Int,
    val headers: Headers,
    private val _body: InputStream,
) {


    /**
     * NONE means the stream has not been touched yet.
     */
    private enum class BodyTypeLock {
        NONE,
        RAW,
        JSON,
        TEXT,
        STREAM,
    }

    // The body can only be consumed in the first form requested; later reads reuse the cached result
    // A body that fails to parse as JSON stays readable as text
    private var bodyTypeLock: BodyTypeLock = BodyTypeLock.NONE
    /**
     * Holds the value matching bodyTypeLock: a ByteArray, a ParsedElement, a String or the
     * InputStream itself.
     */
    private var cache: Any? = null

    interface Body {
        @Throws(IOException::class)
        fun getRaw(): ByteArray

        @Throws(IOException::class)
        fun getJson(): ParsedElement

        @Throws(IOException::class)
        fun getText(): String

        fun getStream(): InputStream
    }

    val body: Body = object : Body {
        @Throws(IOException::class)
        override fun getRaw(): ByteArray {
            if (bodyTypeLock == BodyTypeLock.NONE) {
                bodyTypeLock = BodyTypeLock.RAW
                // Reads the stream to its end, so it cannot be handed out in another form
                // afterwards.
                cache = _body.readBytes()
            }
            if (bodyTypeLock == BodyTypeLock.RAW) {
                return cache as ByteArray
            } else {
                // For example, calling getRaw after getText ends here with a message naming TEXT.
                throw IllegalStateException("Body already parsed as ${bodyTypeLock.name}")
            }
        }

        @Throws(IOException::class)
        override fun getJson(): ParsedElement {
            if (bodyTypeLock == BodyTypeLock.NONE) {
                // getText runs first, locks as TEXT and caches the string; the lock and cache move
                // to JSON only after parse returns.
                cache = KSON.parse(getText())
                bodyTypeLock = BodyTypeLock.JSON
            }
            if (bodyTypeLock == BodyTypeLock.JSON) {
                return cache as ParsedElement
            } else {
                throw IllegalStateException("Body already parsed as ${bodyTypeLock.name}")
            }
        }

        @Throws(IOException::class)
        override fun getText(): String {
            if (bodyTypeLock == BodyTypeLock.NONE) {
                bodyTypeLock = BodyTypeLock.TEXT
                // The bytes are decoded as UTF-8.
                cache = _body.readBytes().decodeToString()
            }
            if (bodyTypeLock == BodyTypeLock.TEXT) {
                return cache as String
            } else {
                throw IllegalStateException("Body already parsed as ${bodyTypeLock.name}")
            }
        }

        override fun getStream(): InputStream {
            if (bodyTypeLock == BodyTypeLock.NONE) {
                bodyTypeLock = BodyTypeLock.STREAM
                // The stream is cached unread, so the caller consumes and closes it, and repeated
                // calls return that same, possibly partly read, stream.
                cache = _body
            }
            if (bodyTypeLock == BodyTypeLock.STREAM) {
                return cache as InputStream
            } else {
                throw IllegalStateException("Body already parsed as ${bodyTypeLock.name}")
            }
        }
    }
}
