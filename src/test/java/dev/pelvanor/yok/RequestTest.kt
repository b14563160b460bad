/*
 * Each test talks to a local HttpServer on a free loopback port. Its handlers echo the request,
 * return JSON, return no body, or return an HTML 404. The tests check multipart framing, header
 * lookup without regard to case, and the status code. They also check how the response body keeps
 * one parsed form: JSON is cached, text is refused after JSON, and a failed JSON parse leaves the
 * text readable.
 */
package dev.pelvanor.yok

import dev.pelvanor.yok.types.multipart

import java.net.InetSocketAddress

import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RequestTest {
    /**
     * Port 0 lets the system pick a free port; the socket is bound here, but requests are served
     * only after start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Built after binding, so it holds the port that was actually chosen.
     */
    private val url = "http://127.0.0.1:${server.address.port}"

    private fun reply(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", contentType)
        // Giving the exact length makes the reply fixed-length rather than chunked.
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    @Before
    fun start() {
        // Echoes the request's Content-Type and body, so the test sees the boundary and parts
        // exactly as sent.
        server.createContext("/echo") { reply(it, 200, it.requestHeaders.getFirst("Content-Type"), it.requestBody.readBytes()) }
        server.createContext("/json") { reply(it, 201, "application/json", """{"name":"yok"}""".toByteArray()) }
        // A length of -1 sends no body at all.
        server.createContext("/empty") { it.sendResponseHeaders(204, -1) }
        server.createContext("/page") { reply(it, 404, "text/html", "<h1>Not Found</h1>".toByteArray()) }
        server.start()
    }

    @After
    fun stop() {
        server.stop(0)
    }

    @Test
    fun uploadsEveryPart() {
        val response = request("POST", "$url/echo", multipart {
            "note" to "hello"
            "avatar" filename "a.png" type "image/png" to byteArrayOf(1, 2, 3)
            "stream" to "streamed".byteInputStream()
        })
        val text = response.body.getText()
        assertTrue(response.headers["Content-Type"]!!.startsWith("multipart/form-data; boundary="))
        // A String part goes out as text/plain in ISO-8859-1 with 8bit encoding.
        assertTrue(text.contains("name=\"note\"\r\nContent-Type: text/plain; charset=ISO-8859-1\r\nContent-Transfer-Encoding: 8bit\r\n\r\nhello\r\n"))
        assertTrue(text.contains("name=\"avatar\"; filename=\"a.png\"\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: binary\r\n\r\n\u0001\u0002\u0003\r\n"))
        assertTrue(text.contains("name=\"stream\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\nstreamed\r\n"))
    }

    @Test
    fun readsStatusHeadersAndBodyInOneForm() {
        val response = request("GET", "$url/json")
        assertEquals(201, response.status)
        assertEquals("application/json", response.headers["content-TYPE"])
        val json = response.body.getJson()
        assertEquals("yok", json.asJsonObject["name"].asString)
        // Getting the same instance back shows the parsed JSON is cached, not parsed again.
        assertSame(json, response.body.getJson())
        val error = assertThrows(IllegalStateException::class.java) { response.body.getText() }
        assertEquals("Body already parsed as JSON", error.message)
    }

    @Test
    fun readsResponseWithoutBodyAsEmptyText() {
        val response = request("DELETE", "$url/empty")
        assertEquals(204, response.status)
        assertEquals("", response.body.getText())
    }

    @Test
    fun keepsBodyReadableAfterFailedJsonParse() {
        val page = request("GET", "$url/page")
        // The HTML page is not JSON, so parsing throws, yet the body can still be read as text
        // afterwards.
        assertThrows(JsonSyntaxException::class.java) { page.body.getJson() }
        assertEquals("<h1>Not Found</h1>", page.body.getText())
    }
}
