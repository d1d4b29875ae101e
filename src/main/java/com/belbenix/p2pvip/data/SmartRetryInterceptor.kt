/*
 * Retries a request on 5xx responses, doubling the wait each time up to a 10 s cap, and returns
 * any other outcome unchanged.
 */
package com.belbenix.p2pvip.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Reenvia a requisição em respostas 5xx, com backoff exponencial.
 * Respostas 4xx (incluindo 429) nunca são reenviadas.
 */
class SmartRetryInterceptor(
    private val maxRetriesOn5xx: Int = 2
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)

        if (response.isSuccessful) return response

        val code = response.code
        // Erros de cliente nunca são reenviados, nem o 429 (limite de taxa).
        if (code in 400..499) return response

        if (code in 500..599) {
            var attempt = 0
            var backoffMs = 900L
            // A maxRetriesOn5xx of zero or less skips the loop and returns the first 5xx response.
            while (attempt < maxRetriesOn5xx) {
                // Closes the failed response before retrying so that its connection is released.
                response.close()
                sleepQuiet(backoffMs)
                attempt++
                response = chain.proceed(request)
                if (response.isSuccessful) return response
                val code2 = response.code
                // With the default of 2 retries, the waits are 900 ms and then 1800 ms, for at
                // most three calls; a reply outside 5xx ends the loop early.
                if (code2 !in 500..599 || attempt >= maxRetriesOn5xx) {
                    break
                }
                backoffMs = (backoffMs * 2).coerceAtMost(10_000L)
            }
        }
        return response
    }

    private fun sleepQuiet(ms: Long) {
        try {
            Thread.sleep(ms.coerceAtMost(35_000L))
        } catch (ie: InterruptedException) {
            // Restores the interrupt flag so callers can still see the interruption; the retry
            // then goes ahead without the full wait.
            Thread.currentThread().interrupt()
        }
    }
}
