/*
 * Top-level login reply that maps the user_info and server_info JSON keys to nullable objects.
 */
package com.belbenix.p2pvip.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)
