/*
 * The two ways of browsing live channels: by category or by favorites.
 */
package com.belbenix.p2pvip.ui

enum class LiveNavMode { Categories, Favorites }
