package com.pellanex.sdk.core.model

/** The object-storage upload policy that the sign endpoint answers with. */
data class TosPolicyBean(
    val path: String? = null,
    val host: String? = null,
    val policy: String? = null,
    val algorithm: String? = null,
    val credential: String? = null,
    val date: String? = null,
    val signature: String? = null,
)
