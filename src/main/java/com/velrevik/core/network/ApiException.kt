package com.velrevik.core.network

/** A non-2xx answer from the Drive service. */
class ApiException(val status: Int, message: String) : Exception("HTTP $status: $message") {
    fun isUnauthorized(): Boolean = status == 401
}
