/*
 * Spaces out outgoing OkHttp requests by holding a shared lock while it sleeps until the
 * configured gap since the last request start has passed.
 */
package com.belbenix.p2pvip.data

import android.os.SystemClock
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Asegura al menos [minGapMs] entre el inicio de llamadas HTTP consecutivas que pasan por este interceptor.
 */
class MinimumIntervalInterceptor(
    private val minGapMs: Long
) : Interceptor {
    private val lock = Any()
    private var lastProceedMs = 0L

    override fun intercept(chain: Interceptor.Chain): Response {
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            // With a 500 ms gap and 200 ms since the last start this gives 300 ms; a result of
            // zero or less means no wait.
            val waitMs = minGapMs - (now - lastProceedMs)
            if (waitMs > 0L) {
                try {
                    Thread.sleep(waitMs)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            lastProceedMs = SystemClock.elapsedRealtime()
        }
        return chain.proceed(chain.request())
    }
}
