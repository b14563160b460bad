/*
 * Sends an HTTP request through one shared client and wraps the status code, headers and body
 * stream in a Response.
 */
package dev.pelvanor.yok

import dev.pelvanor.yok.types.Headers
import dev.pelvanor.yok.types.MultipartBuilder
import dev.pelvanor.yok.types.Response

import java.io.InputStream

import org.apache.http.client.methods.RequestBuilder
import org.apache.http.impl.client.HttpClients

/**
 * Created once and reused by every call to request.
 */
private val client = HttpClients.createDefault()

fun request(method: String, url: String, body: MultipartBuilder? = null): Response {
    val request = RequestBuilder.create(method).setUri(url).setEntity(body?.build()).build()
    val response = client.execute(request)
    // A response with no entity, such as a 204, gets an empty stream instead of null.
    val content = response.entity?.content ?: InputStream.nullInputStream()
    return Response(response.statusLine.statusCode, Headers(response.allHeaders), content)
}
