package app.config

import app.network.NetworkClient

/** Holds the network client shared by the tracing code. */
object NetworkRegistry {
    /**
     * Volatile, so a client set on one thread is seen on others. It is null until set.
     */
    @Volatile
    var networkClient: NetworkClient? = null
}
