/*
 * Single factory that builds LoginViewModel, BarkodViewModel or DemirbasViewModel, passing each
 * the App instance. Any other requested class throws IllegalArgumentException.
 */
package net.belrilor.demirbas.viewmodels.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import net.belrilor.demirbas.App
import net.belrilor.demirbas.fragment.Demirbas.DemirbasViewModel
import net.belrilor.demirbas.fragment.barkod.BarkodViewModel
import net.belrilor.demirbas.viewmodels.LoginViewModel

class ViewModelsFactory(private val app : App) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Checks run in order and the first match wins. Because isAssignableFrom asks whether the
        // requested class is a supertype of the candidate, requesting ViewModel itself returns a
        // LoginViewModel.
        return if (modelClass.isAssignableFrom(LoginViewModel::class.java)) LoginViewModel(app) as T
        else if (modelClass.isAssignableFrom(BarkodViewModel::class.java)) BarkodViewModel(app) as T
        else if (modelClass.isAssignableFrom(DemirbasViewModel::class.java)) DemirbasViewModel(app) as T
        else throw IllegalArgumentException("ViewModel Not Found")
    }
}
