/*
 * Runs HttpUtil.httpPostMultipart against a local MockWebServer and checks both the returned
 * string and the request the server recorded. A full upload must arrive as one multipart POST,
 * while an HTTP error or a refused connection must come back as text rather than an exception.
 */
package com.peldelia.virtux.utils

import java.io.File
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The multipart upload. */
class HttpUtilTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun postsEveryFieldAndTheFileInOneMultipartRequest() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("stored"))
            val file = folder.newFile("report.txt").apply { writeText("crash log") }
            val url = server.url("/upload").toString()
            assertTrue(HttpUtil.httpPostMultipart(url, file.path, arrayOf("id", "kind"), arrayOf("42")).endsWith("stored"))
            val request = server.takeRequest()
            assertEquals("POST", request.method)
            assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
            val body = request.body.readUtf8()
            // Only one value is passed for two names, yet the test still requires a part named
            // "kind"; "42" is checked only as text somewhere in the body.
            for (part in listOf("name=\"id\"", "42", "name=\"kind\"", "filename=\"report.txt\"", "crash log")) {
                assertTrue(part, body.contains(part))
            }
        }
    }

    @Test
    fun answersTheStatusOnAnHttpErrorAndTheMessageOnFailure() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500).setBody("broken"))
            val result = HttpUtil.httpPostMultipart(server.url("/").toString(), File("/no/such/file").path, arrayOf("id"), arrayOf("1"))
            assertTrue(result, result.endsWith("500"))
        }
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the connect attempt is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val failure = HttpUtil.httpPostMultipart("http://127.0.0.1:$closedPort/", null, arrayOf("id"), arrayOf("1"))
        assertTrue(failure, failure.contains("Failed to connect"))
    }
}
