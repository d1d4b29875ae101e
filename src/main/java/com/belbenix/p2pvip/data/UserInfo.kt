package com.belbenix.p2pvip.data

/**
 * The account block of the login reply; auth is 1 for valid credentials.
 */
data class UserInfo(
    val username: String?,
    val auth: Int?,
    val status: String?,
    val exp_date: String?,
)
