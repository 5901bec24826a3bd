/*
 * Runs an HTTP server on localhost port 56889 that forwards requests to remote URLs through OkHttp
 * and returns the results with permissive CORS headers. serve sends "/image_proxy" to a simple GET
 * forwarder with an optional Referer. It sends "/cors" to a general forwarder that copies the
 * caller's method, headers and body, answers OPTIONS preflights itself and handles PROPFIND. Both
 * handlers block the server's request thread with runBlocking while the call runs on
 * Dispatchers.IO, and both buffer the whole remote body in memory. One instance comes from
 * getInstance, and the lifecycle callbacks restart it when an activity starts while the app is
 * flagged as in the background, which includes the very first start.
 */
package app.infoflow.next.plugins

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext

/**
 * The private constructor forces callers through getInstance. The server binds to "localhost" on a
 * fixed port, so a second instance could not listen at the same time.
 */
class ImageProxyServer private constructor() : NanoHTTPD("localhost", 56889) {
    /**
     * Built once in init and shared by both handlers, so its connection pool is reused across
     * proxied requests.
     */
    private val client: OkHttpClient

    companion object {
        /**
         * Volatile so the unsynchronized first read in getInstance sees a fully published
         * instance.
         */
        @Volatile
        private var instance: ImageProxyServer? = null

        /**
         * Starts true, so the first activity start of the process also goes through restart.
         */
        private var isInBackground = true

        // 记录应用前后台状态，回到前台时重启服务器
        val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            // Counts started minus stopped activities, so the app only counts as backgrounded once
            // every activity has stopped.
            private var startedActivities = 0

            override fun onActivityStarted(activity: Activity) {
                // Example: with the count at 0 and the flag true, a start makes the count 1 and
                // triggers a restart. A second start makes the count 2 and does nothing.
                if (++startedActivities == 1 && isInBackground) {
                    isInBackground = false
                    Log.d("ImageProxyServer", "App coming to foreground, restarting server")
                    getInstance().restart()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Only the flag is set here and the server is not stopped. The restart on the next
                // foreground start is what rebuilds the listener.
                if (--startedActivities == 0) {
                    isInBackground = true
                    Log.d("ImageProxyServer", "App going to background")
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        }

        /**
         * Double-checked locking: the fast path skips the lock once an instance exists, and the
         * second check inside the lock stops two threads from each constructing one.
         */
        fun getInstance(): ImageProxyServer {
            return instance ?: synchronized(this) {
                instance ?: ImageProxyServer().also { instance = it }
            }
        }
    }

    init {
        // BODY logging writes full request and response bodies to the log, with only the
        // Authorization header value redacted. Each timeout is 30 seconds, which is the figure the
        // CORS handler's timeout message reports. The pool keeps up to 5 idle connections for one
        // minute. Redirects are followed, so callers get the final target's response rather than a
        // 3xx.
        client = OkHttpClient.Builder().apply {
            addInterceptor(
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                    redactHeader("Authorization")
                }
            )
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            connectionPool(ConnectionPool(5, 1, TimeUnit.MINUTES))
            retryOnConnectionFailure(true)
            followRedirects(true)
            followSslRedirects(true)
            val trustManager = TrustAllManager()
            sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory, trustManager)
        }.build()
    }

    /**
     * Matching is on the exact path; the query string is read through session.parameters, and only
     * the first value of each parameter is used.
     */
    override fun serve(session: IHTTPSession): Response {
        return when (session.uri) {
            "/image_proxy", "/cors" -> {
                // URLDecoder turns "+" into a space and %XX escapes into characters. A malformed
                // escape such as a lone "%" throws, and the non-local return makes serve answer
                // 400 at once.
                val decodedUrl = session.parameters["url"]?.get(0)?.let {
                    try {
                        URLDecoder.decode(it, "UTF-8")
                    } catch (e: Exception) {
                        Log.e("ImageProxyServer", "Failed to decode URL: ${e.message}")
                        return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Failed to decode URL")
                    }
                }

                // Null only when the url parameter is absent altogether.
                if (decodedUrl == null) {
                    Log.d("ImageProxyServer", "Missing url parameter")
                    return NanoHTTPD.newFixedLengthResponse(
                        Response.Status.BAD_REQUEST, 
                        "text/plain", 
                        "Missing url parameter"
                    )
                }

                // The CORS path needs the whole session for its method, headers and body, while
                // the image path only needs the referer parameter.
                if (session.uri == "/cors") {
                    handleCorsRequest(decodedUrl, session)
                } else {
                    handleProxyRequest(decodedUrl, session.parameters["referer"]?.get(0))
                }
            }
            else -> {
                Log.d("ImageProxyServer", "Unknown request: ${session.uri}")
                NanoHTTPD.newFixedLengthResponse(
                    Response.Status.NOT_FOUND, 
                    "text/plain", 
                    "Not Found"
                )
            }
        }
    }

    /**
     * runBlocking holds the server's request thread until the IO work finishes. The outer catch
     * turns any failure into a 500 carrying the exception message, for example an invalid URL
     * rejected by Request.Builder or a truncated request body.
     */
    private fun handleCorsRequest(url: String, session: IHTTPSession): Response = runBlocking {
        try {
            withContext(Dispatchers.IO) {
                Log.d("ImageProxyServer", "Handling CORS request for URL: $url")
                Log.d("ImageProxyServer", "Method: ${session.method.name}")
                // Authorization is filtered from these logs; the exact lowercase comparison relies
                // on the session's header names being lowercase, as the lookups below also assume.
                Log.d("ImageProxyServer", "Headers: ${session.headers.filterKeys { it.lowercase() != "authorization" }}")
                Log.d("ImageProxyServer", "Parameters: ${session.parameters.filterKeys { it.lowercase() != "authorization" }}")

                // 处理 OPTIONS 请求
                if (session.method == Method.OPTIONS) {
                    // Preflights never reach the remote host. Allow-Headers echoes whatever the
                    // browser asked for, falling back to a fixed list. A Max-Age of 86400 seconds
                    // lets the browser cache the preflight for 24 hours.
                    Log.d("ImageProxyServer", "Handling OPTIONS preflight request locally")
                    val response = NanoHTTPD.newFixedLengthResponse(
                        Response.Status.OK,
                        "text/plain",
                        ""
                    )
                    // 添加必要的 CORS 头
                    response.addHeader("Access-Control-Allow-Origin", "*")
                    response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, PROPFIND, MKCOL, MOVE, COPY, PROPPATCH, LOCK, UNLOCK")
                    response.addHeader("Access-Control-Allow-Headers", session.headers["access-control-request-headers"] 
                        ?: "Authorization, Content-Type, Depth, If-Match, If-None-Match, Lock-Token, Timeout, Destination, Overwrite")
                    response.addHeader("Access-Control-Allow-Credentials", "true")
                    response.addHeader("Access-Control-Max-Age", "86400")
                    response.addHeader("Access-Control-Expose-Headers", "ETag, Lock-Token, Allow, DAV")
                    response.addHeader("Allow", "OPTIONS, GET, HEAD, POST, PUT, MKCOL, MOVE, COPY, DELETE, PROPFIND, PROPPATCH, LOCK, UNLOCK")
                    response.addHeader("DAV", "1, 2")
                    Log.d("ImageProxyServer", "Sent preflight response with CORS headers")
                    return@withContext response
                }
                
                // The caller's headers are added afterwards with header(), which replaces values,
                // so a User-Agent sent by the caller overrides this one.
                val requestBuilder = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")

                // 添加原始请求的头
                session.headers.forEach { (name, value) ->
                    if (name.lowercase() != "host") {
                        // Host is skipped so OkHttp derives it from the target URL instead of
                        // sending localhost:56889 to the remote server.
                        requestBuilder.header(name, value)
                        Log.d("ImageProxyServer", "Adding header: $name = ${if (name.lowercase() == "authorization") "***" else value}")
                    }
                }

                // 添加Authorization头
                session.parameters["authorization"]?.firstOrNull()?.let {
                    // An authorization query parameter wins over an Authorization header copied
                    // above, because header() replaces the earlier value.
                    requestBuilder.header("Authorization", it)
                    Log.d("ImageProxyServer", "Adding Authorization header from params")
                }

                val requestBody = when (session.method) {
                    Method.PUT, Method.POST -> {
                        // A missing or non-numeric Content-Length counts as 0, so no body is read.
                        // readFully blocks until exactly that many bytes arrive, or throws if the
                        // stream ends early. The media type falls back to application/xml.
                        val contentLength = session.headers["content-length"]?.toLongOrNull() ?: 0L
                        if (contentLength > 0) {
                            val buffer = ByteArray(contentLength.toInt())
                            DataInputStream(session.inputStream).readFully(buffer)
                            Log.d("ImageProxyServer", "Read ${buffer.size} bytes from request body")
                            buffer.toRequestBody(session.headers["content-type"]?.toMediaTypeOrNull() ?: "application/xml".toMediaType())
                        } else null
                    }
                    // Depth defaults to "1" when the caller sent none. Content-Type is forced to
                    // application/xml, replacing any forwarded value.
                    Method.PROPFIND -> {
                        // 添加Depth头，如果没有指定则默认为1
                        val depth = session.headers.getOrDefault("depth", "1")
                        requestBuilder.header("Depth", depth)
                        Log.d("ImageProxyServer", "Setting Depth header: $depth")

                        // 添加Content-Type头
                        requestBuilder.header("Content-Type", "application/xml")

                        // 读取请求体
                        val contentLength = session.headers["content-length"]?.toLongOrNull() ?: 0L
                        if (contentLength > 0) {
                            val buffer = ByteArray(contentLength.toInt())
                            DataInputStream(session.inputStream).readFully(buffer)
                            Log.d("ImageProxyServer", "Read ${buffer.size} bytes from request body")
                            Log.d("ImageProxyServer", "Request body: ${String(buffer, Charsets.UTF_8)}")
                            buffer.toRequestBody("application/xml".toMediaType())
                        } else null
                    }
                    else -> null
                }

                // OkHttp rejects POST, PUT or PROPPATCH without a body and GET with one. A POST
                // with Content-Length 0 therefore ends in the outer catch as a 500.
                if (session.method == Method.PROPFIND) {
                    requestBuilder.method("PROPFIND", requestBody)
                } else {
                    requestBuilder.method(session.method.name, requestBody)
                }

                val request = requestBuilder.build()
                Log.d("ImageProxyServer", "Final request: ${request.url}")
                Log.d("ImageProxyServer", "Final method: ${request.method}")
                Log.d("ImageProxyServer", "Final headers: ${request.headers}")

                // 处理请求
                try {
                    // The synchronous call is fine here because this block already runs on the IO
                    // dispatcher.
                    val response = client.newCall(request).execute()
                    Log.d("ImageProxyServer", "Response code: ${response.code}")
                    Log.d("ImageProxyServer", "Response headers: ${response.headers}")

                    // 分块读取响应体
                    val body = response.body?.let { responseBody ->
                        val contentLength = responseBody.contentLength()
                        // contentLength is -1 when the length is unknown, so only an explicitly
                        // empty body skips reading; unknown lengths are read until end of stream.
                        if (contentLength != 0L) {
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            val byteArrayOutputStream = ByteArrayOutputStream()
                            var bytesRead: Long = 0
                            responseBody.byteStream().use { inputStream ->
                                var read: Int
                                while (inputStream.read(buffer).also { read = it } != -1) {
                                    byteArrayOutputStream.write(buffer, 0, read)
                                    bytesRead += read
                                    Log.d("ImageProxyServer", "Read progress: $bytesRead / $contentLength bytes")
                                }
                            }
                            byteArrayOutputStream.toByteArray()
                        } else {
                            ByteArray(0)
                        }
                    } ?: ByteArray(0)
                    // The body is fully copied by now; closing returns the connection to the pool.
                    response.close()
                    Log.d("ImageProxyServer", "Response body size: ${body.size} bytes")

                    // 过滤并设置响应头
                    val headers = response.headers
                        .filterNot { it.first.lowercase().let { name -> name.startsWith("access-control-") || name == "content-type" || name == "transfer-encoding" } }
                        .associate { it.first to it.second }
                        .toMutableMap()

                    // 添加CORS头
                    headers["Access-Control-Allow-Origin"] = "*"
                    // These are fixed lists and are not echoed from a preflight, unlike the
                    // OPTIONS branch.
                    headers["Access-Control-Allow-Methods"] = "GET, POST, PUT, DELETE, OPTIONS, PROPFIND, MKCOL, MOVE, COPY, PROPPATCH, LOCK, UNLOCK"
                    headers["Access-Control-Allow-Headers"] = "Authorization, Content-Type, Depth, If-Match, If-None-Match, Lock-Token, Timeout, Destination, Overwrite"
                    headers["Access-Control-Allow-Credentials"] = "true"
                    headers["Access-Control-Expose-Headers"] = "ETag, Lock-Token, Allow, DAV"

                    // 根据请求类型设置正确的 Content-Type
                    val contentType = if (session.method.name == "PROPFIND") {
                        "application/xml"
                    } else {
                        // Non-PROPFIND replies keep the upstream type, or application/octet-stream
                        // when the remote sent none.
                        response.header("Content-Type") ?: "application/octet-stream"
                    }

                    // 构建响应对象
                    NanoHTTPD.newFixedLengthResponse(
                        status(response),
                        contentType,
                        ByteArrayInputStream(body),
                        body.size.toLong()
                    ).apply {
                        // Applied after the response is built, so these entries sit alongside the
                        // Content-Type set from contentType.
                        headers.forEach { (key, value) ->
                            addHeader(key, value)
                            Log.d("ImageProxyServer", "Setting response header: $key = $value")
                        }
                    }
                } catch (e: SocketTimeoutException) {
                    // Caught inside withContext so a timeout gets its own message; every other
                    // exception falls through to the outer catch.
                    Log.e("ImageProxyServer", "Request timed out: ${e.message}")
                    NanoHTTPD.newFixedLengthResponse(
                        Response.Status.INTERNAL_ERROR,
                        "text/plain",
                        "Request timed out after 30 seconds"
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("ImageProxyServer", "Error in CORS proxy: ${e.message}", e)
            e.printStackTrace()
            NanoHTTPD.newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                "Error proxying request: ${e.message}"
            )
        }
    }

    /**
     * The request is always a GET carrying only User-Agent and the optional Referer; none of the
     * caller's headers or body are forwarded.
     */
    private fun handleProxyRequest(url: String, referer: String?): Response = runBlocking {
        try {
            withContext(Dispatchers.IO) {
                val requestBuilder = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")

                referer?.let {
                    requestBuilder.header("Referer", it)
                }

                val response = client.newCall(requestBuilder.build()).execute()
                // The whole image is read into memory before replying, so its size is known for
                // the fixed-length response.
                val body = response.body?.bytes() ?: ByteArray(0)

                NanoHTTPD.newFixedLengthResponse(
                    status(response),
                    response.header("Content-Type", "application/octet-stream"),
                    ByteArrayInputStream(body),
                    body.size.toLong()
                ).apply {
                    // Only Allow-Origin is added here; no preflight handling exists for this path.
                    addHeader("Access-Control-Allow-Origin", "*")
                }
            }
        } catch (e: Exception) {
            Log.e("ImageProxyServer", "Error in proxy: ${e.message}", e)
            NanoHTTPD.newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR, 
                "text/plain", 
                "Error proxying request: ${e.message}"
            )
        }
    }

    /**
     * lookup returns null for codes the server library does not list. The fallback builds a status
     * from the raw code and reason, so code 599 with message "Custom" is described as "599
     * Custom".
     */
    private fun status(response: okhttp3.Response): Response.IStatus =
        Response.Status.lookup(response.code) ?: object : Response.IStatus {
            override fun getDescription() = "${response.code} ${response.message}"
            override fun getRequestStatus() = response.code
        }

    /**
     * No running check is made, so this is also the path used for the very first start.
     */
    fun restart() {
        stopServer()
        startServer()
    }

    fun startServer() {
        try {
            // The second argument starts the listener on a non-daemon thread. An IOException, such
            // as the port already being taken, is only logged, so callers cannot tell the start
            // failed.
            start(SOCKET_READ_TIMEOUT, false)
            Log.i("ImageProxyServer", "Proxy server started on port 56889")
        } catch (e: IOException) {
            Log.e("ImageProxyServer", "Failed to start server: ${e.message}")
        }
    }

    fun stopServer() {
        // Stops the listener; a later startServer call binds the port again.
        stop()
        Log.i("ImageProxyServer", "Proxy server stopped")
    }
}
