/*
 * Cleanup for a Compose disposable effect: on dispose, it removes the given lifecycle observer
 * from its owner's lifecycle, so the observer stops receiving lifecycle events.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LoginScreenOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
): DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
