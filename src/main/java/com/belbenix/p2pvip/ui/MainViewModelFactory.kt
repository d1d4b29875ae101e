/*
 * Builds MainViewModel from its three data dependencies for a ViewModelProvider and rejects every
 * other requested class.
 */
package com.belbenix.p2pvip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.PanelConfigRepository
import com.belbenix.p2pvip.data.PreferenceManager

class MainViewModelFactory(
    private val preferenceManager: PreferenceManager,
    private val panelRepository: PanelConfigRepository,
    private val catalogCache: CatalogDiskCache,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            MainViewModel(preferenceManager, panelRepository, catalogCache) as T
        } else {
            // Any unrelated class ends here with an exception that names it.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
}
