/*
 * Declares the three top sections: Destaques, Filmes and Series.
 */
package com.belbenix.p2pvip.ui

enum class VodTopSection { Destaques, Filmes, Series }
