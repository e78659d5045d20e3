package app.network

/** One HTTP answer: its status, its headers (first value each) and its body. */
class NetworkResponse {
    var statusCode: Int = 0
    var headers: Map<String, String> = emptyMap()
    /**
     * Never null: status 0, no headers and an empty body until set.
     */
    var body: ByteArray = ByteArray(0)
}
