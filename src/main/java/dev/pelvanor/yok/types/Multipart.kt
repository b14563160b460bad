/*
 * Runs the given block on a new MultipartBuilder and returns that builder.
 */
package dev.pelvanor.yok.types

fun multipart(builder: MultipartBuilder.() -> Unit): MultipartBuilder {
    return MultipartBuilder().apply(builder)
}
