/*
 * Implements the network client over HttpURLConnection: post and get both go through
 * performRequest, which sets headers, writes an optional body, then reads the status code, first
 * header values and body into a NetworkResponse before disconnecting.
 */
package app.trace

import app.network.NetworkClient
import app.network.NetworkResponse
import java.net.HttpURLConnection
import java.net.URL

class HttpNetworkClient : NetworkClient {
    override fun post(url: String, body: ByteArray?, headers: Map<String, String>?): NetworkResponse {
        return performRequest(url, "POST", body, headers)
    }

    override fun get(url: String, headers: Map<String, String>?): NetworkResponse {
        return performRequest(url, "GET", null, headers)
    }

    private fun performRequest(
        urlString: String,
        method: String,
        body: ByteArray?,
        headers: Map<String, String>?
    ): NetworkResponse {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Connecting and reading each time out after 15 seconds; a timeout reaches the caller as
        // an exception.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }

        // Only POST can supply a body; get passes null, so no output stream is opened.
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
        }

        // The connection is released once the response has been handled, also on failure.
        try {
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null, so the body falls back to
            // an empty array.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val responseBody = stream?.use { it.readBytes() } ?: ByteArray(0)

            val responseHeaders = HashMap<String, String>()
            // The status line is listed under a null key and is skipped; for a repeated header
            // only its first value is kept.
            for ((key, values) in conn.headerFields) {
                if (key != null && values.isNotEmpty()) {
                    responseHeaders[key] = values[0]
                }
            }

            val response = NetworkResponse()
            response.statusCode = code
            response.headers = responseHeaders
            response.body = responseBody
            return response
        } finally {
            conn.disconnect()
        }
    }
}
