/*
 * Tests the local image and CORS proxy end to end. Each test starts a MockWebServer as the
 * upstream and launches MainActivity under Robolectric, which brings the proxy up on localhost
 * port 56889. Requests go through a real OkHttpClient to the proxy, which forwards them upstream.
 * The test then checks both the reply the client gets and, through takeRequest, what the upstream
 * actually received. Teardown takes the activity through pause, stop and destroy before shutting
 * the upstream down.
 */
package app.infoflow.next

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.net.ConnectException
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class ImageProxyServerTest {
    /**
     * Listens on a random port per test and records each request it receives, so tests can inspect
     * exactly what the proxy sent.
     */
    private val upstream = MockWebServer()
    private val client = OkHttpClient()
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun launch() {
        upstream.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        activity.pause().stop().destroy()
        upstream.shutdown()
    }

    private fun call(path: String, params: Map<String, String> = emptyMap(), method: String = "GET", body: String? = null, header: Pair<String, String>? = null): Response {
        // The proxy's port is fixed at 56889, so the request goes to localhost on that port and
        // carries only the given path.
        val url = "http://localhost:56889$path".toHttpUrl().newBuilder()
        params.forEach { (name, value) -> url.addQueryParameter(name, value) }
        // The body stays null unless one is passed, which is what GET, OPTIONS and DELETE need.
        val request = Request.Builder().url(url.build()).method(method, body?.toRequestBody())
        header?.let { request.header(it.first, it.second) }
        return client.newCall(request.build()).execute()
    }

    /**
     * ShadowLog captures Log calls under Robolectric; this counts only entries whose message
     * matches this exact text.
     */
    private fun startedCount() = ShadowLog.getLogsForTag("ImageProxyServer").count { it.msg == "Proxy server started on port 56889" }

    @Test
    fun proxyStartsWithTheAppAndRestartsWhenItComesBack() {
        // A 404 proves something is listening on the port; if nothing were, the call would throw a
        // connect exception instead.
        assertEquals(404, call("/").code)
        val started = startedCount()
        // Cycling the activity out and back in is expected to log exactly one more start.
        activity.pause().stop().start().resume()
        assertEquals(started + 1, startedCount())
        assertEquals(404, call("/").code)
        // Takes the first non-link-local address of an up, non-loopback interface; first() throws
        // if the machine has none.
        val networkAddress = NetworkInterface.getNetworkInterfaces().toList().filter { !it.isLoopback && it.isUp }
            .flatMap { it.inetAddresses.toList() }.first { !it.isLinkLocalAddress }
        // The proxy must refuse connections on that address, so it is expected to be reachable
        // only through loopback.
        assertThrows(ConnectException::class.java) { Socket(networkAddress, 56889).close() }
    }

    @Test
    fun imageProxyFetchesWithReferer() {
        upstream.enqueue(MockResponse().setBody("PNG").setHeader("Content-Type", "image/png"))
        // The referer query parameter is expected to reach the upstream as a Referer header.
        val response = call("/image_proxy", mapOf("url" to upstream.url("/a.png").toString(), "referer" to "https://site/"))
        assertEquals(200, response.code)
        assertEquals("PNG", response.body!!.string())
        assertEquals("image/png", response.header("Content-Type"))
        assertEquals("*", response.header("Access-Control-Allow-Origin"))
        val sent = upstream.takeRequest()
        assertEquals("https://site/", sent.getHeader("Referer"))
        // A browser-style User-Agent is expected on the outgoing request.
        assertTrue(sent.getHeader("User-Agent")!!.startsWith("Mozilla/5.0"))
    }

    @Test
    fun imageProxyReachesSelfSignedHttps() {
        // The certificate is self-signed and the proxy is given no trust for it, so the 200 shows
        // the proxy accepts it anyway.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        upstream.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        upstream.enqueue(MockResponse().setBody("secure"))
        val response = call("/image_proxy", mapOf("url" to upstream.url("/a.png").toString()))
        assertEquals(200, response.code)
        assertEquals("secure", response.body!!.string())
    }

    @Test
    fun corsForwardsPutBodyWithAuthorization() {
        upstream.enqueue(MockResponse().setResponseCode(201).setHeader("ETag", "e1").setHeader("Access-Control-Allow-Origin", "https://other"))
        // A body of 10,000 characters (5 × 2000) goes to the proxy, and the authorization
        // parameter should become an Authorization header.
        val response = call("/cors", mapOf("url" to upstream.url("/dav/f.txt").toString(), "authorization" to "Basic dTpw"), "PUT", "hello".repeat(2000))
        assertEquals(201, response.code)
        assertEquals("e1", response.header("ETag"))
        // The upstream sends its own Access-Control-Allow-Origin value, and the proxy must replace
        // it so that only one header, "*", is left.
        assertEquals(listOf("*"), response.headers("Access-Control-Allow-Origin"))
        val sent = upstream.takeRequest()
        assertEquals("PUT", sent.method)
        assertEquals("hello".repeat(2000), sent.body.readUtf8())
        assertEquals("Basic dTpw", sent.getHeader("Authorization"))
    }

    @Test
    fun corsPropfindSendsDepthAndAnswersXml() {
        upstream.enqueue(MockResponse().setResponseCode(207).setBody("<multistatus/>").setHeader("Content-Type", "text/xml"))
        val response = call("/cors", mapOf("url" to upstream.url("/dav/").toString()), "PROPFIND", "<propfind/>")
        assertEquals(207, response.code)
        assertEquals("<multistatus/>", response.body!!.string())
        // The upstream's text/xml is expected to come back as a single application/xml
        // Content-Type.
        assertEquals(listOf("application/xml"), response.headers("Content-Type"))
        val sent = upstream.takeRequest()
        assertEquals("PROPFIND", sent.method)
        // PROPFIND is expected to gain a Depth header of 1 even though the client sent none.
        assertEquals("1", sent.getHeader("Depth"))
        assertEquals("<propfind/>", sent.body.readUtf8())
    }

    @Test
    fun corsPassesChunkedBodyWhole() {
        // Sends the 24-byte body in 5-byte chunks; the client should get it in full and not marked
        // as chunked.
        upstream.enqueue(MockResponse().setChunkedBody("a body of unknown length", 5))
        val response = call("/cors", mapOf("url" to upstream.url("/feed").toString()))
        assertEquals("a body of unknown length", response.body!!.string())
        assertNull(response.header("Transfer-Encoding"))
    }

    @Test
    fun corsOptionsIsAnsweredLocally() {
        // A preflight-style OPTIONS request whose requested headers should be echoed back in
        // Access-Control-Allow-Headers.
        val response = call("/cors", mapOf("url" to upstream.url("/dav/").toString()), "OPTIONS", header = "Access-Control-Request-Headers" to "X-Custom")
        assertEquals(200, response.code)
        assertEquals("X-Custom", response.header("Access-Control-Allow-Headers"))
        assertEquals("1, 2", response.header("DAV"))
        // A zero count confirms the answer came from the proxy itself, not from the upstream.
        assertEquals(0, upstream.requestCount)
    }

    @Test
    fun requestErrors() {
        call("/image_proxy").use {
            assertEquals(400, it.code)
            assertEquals("Missing url parameter", it.body!!.string())
        }
        // An unknown path yields 404 even when it carries a valid url parameter.
        call("/other", mapOf("url" to "http://localhost/")).use {
            assertEquals(404, it.code)
            assertEquals("Not Found", it.body!!.string())
        }
        // Binds an ephemeral port and then releases it, so nothing is expected to listen there and
        // the fetch fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        call("/image_proxy", mapOf("url" to "http://localhost:$closedPort/a.png")).use {
            assertEquals(500, it.code)
            assertTrue(it.body!!.string().startsWith("Error proxying request: "))
        }
        upstream.enqueue(MockResponse().setResponseCode(502))
        // Upstream error statuses must pass through unchanged on both routes, not turn into the
        // proxy's own 500.
        call("/image_proxy", mapOf("url" to upstream.url("/a.png").toString())).use { assertEquals(502, it.code) }
        upstream.enqueue(MockResponse().setResponseCode(423))
        call("/cors", mapOf("url" to upstream.url("/dav/f.txt").toString()), "DELETE").use { assertEquals(423, it.code) }
    }
}
