package app.network

/** The HTTP client the tracing SDK sends its reports through. */
interface NetworkClient {
    fun post(url: String, body: ByteArray?, headers: Map<String, String>?): NetworkResponse

    fun get(url: String, headers: Map<String, String>?): NetworkResponse
}
