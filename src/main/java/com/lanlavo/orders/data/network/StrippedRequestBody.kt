/*
 * Wraps another request body, writing its bytes and length unchanged but always reporting
 * application/json as the content type.
 */
package com.lanlavo.orders.data.network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class StrippedRequestBody(
    private val body: RequestBody
) : RequestBody() {

    override fun contentType(): MediaType = "application/json".toMediaType()

    override fun writeTo(sink: BufferedSink) {
        body.writeTo(sink)
    }

    override fun contentLength(): Long = body.contentLength()
}
