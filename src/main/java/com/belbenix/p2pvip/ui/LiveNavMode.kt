package com.belbenix.p2pvip.ui

/**
 * Selects whether the live list is browsed by category or favorites.
 */
private enum class LiveNavMode { Categories, Favorites }
