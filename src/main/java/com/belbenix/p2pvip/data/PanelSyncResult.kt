/*
 * Carries a sync outcome: HTTP code, saved flag and optional message.
 */
package com.belbenix.p2pvip.data

data class PanelSyncResult(
    val httpCode: Int,
    val saved: Boolean,
    val message: String?,
)
