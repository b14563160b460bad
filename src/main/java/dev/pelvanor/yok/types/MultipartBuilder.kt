/*
 * Provides an infix DSL that adds named parts to one Apache MultipartEntityBuilder and later turns
 * them into an HttpEntity. Inside the builder block, a bare part name `to` a value adds a text
 * body for a String and a binary body for a File, ByteArray or InputStream. Chaining `type` or
 * `filename` on the name first yields a PartMetadata, whose content type and file name the
 * metadata `to` overloads pass along. build is called last, once every part has been added.
 */
package dev.pelvanor.yok.types

import java.io.File
import java.io.InputStream

import org.apache.http.HttpEntity
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder

class MultipartBuilder internal constructor() {
    private val builder = MultipartEntityBuilder.create()
    /**
     * Carries a part's name plus the settings gathered by chained calls, defaulting to a binary
     * content type and no file name.
     */
    data class PartMetadata(
        val name: String,
        var contentType: ContentType = ContentType.DEFAULT_BINARY,
        var filename: String? = null
    )
    /**
     * Starts a chain from a bare name, e.g. "doc" type "application/pdf" filename "a.pdf" gives
     * name doc, that type and file a.pdf.
     */
    infix fun String.type(contentType: String): PartMetadata {
        return PartMetadata(name = this, contentType = ContentType.create(contentType))
    }

    infix fun String.filename(filename: String): PartMetadata {
        return PartMetadata(name = this, filename = filename)
    }

    /**
     * Mutates and returns the same instance so further infix calls keep chaining.
     */
    infix fun PartMetadata.type(contentType: String): PartMetadata {
        this.contentType = ContentType.create(contentType)
        return this
    }

    infix fun PartMetadata.filename(filename: String): PartMetadata {
        this.filename = filename
        return this
    }

    /**
     * As member extensions, these `to` overloads win over Kotlin's pair-building `to` inside the
     * block, so "a" to "b" adds a part rather than creating a Pair.
     */
    infix fun String.to(part: String) {
        builder.addTextBody(this,part)
    }

    infix fun String.to(part: File) {
        builder.addBinaryBody(this,part)
    }

    infix fun String.to(part: ByteArray) {
        builder.addBinaryBody(this,part)
    }

    infix fun String.to(part: InputStream) {
        builder.addBinaryBody(this,part)
    }

    /**
     * For text parts only the content type is passed on; a filename set in the chain is not used.
     */
    infix fun PartMetadata.to(part: String) {
        builder.addTextBody(name,part, contentType)
    }

    infix fun PartMetadata.to(part: File) {
        builder.addBinaryBody(name,part, contentType, filename)
    }

    infix fun PartMetadata.to(part: ByteArray) {
        builder.addBinaryBody(name,part, contentType, filename)
    }

    infix fun PartMetadata.to(part: InputStream) {
        builder.addBinaryBody(name,part, contentType, filename)
    }

    internal fun build(): HttpEntity {
        return builder.build()
    }
}
