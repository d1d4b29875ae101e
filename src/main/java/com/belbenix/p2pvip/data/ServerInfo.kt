/*
 * Holds server connection settings; every field, ports included, is a nullable string.
 */
package com.belbenix.p2pvip.data

data class ServerInfo(
        val url: String?,
        val port: String?,
        val https_port: String?,
        val server_protocol: String?,
        val rtmp_port: String?,
        val timezone: String?
)
