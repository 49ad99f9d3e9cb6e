/*
 * Factory that lets ViewModelProvider build a UrlViewModel with the given UrlApi injected.
 * Requesting a class that is not assignable from UrlViewModel throws IllegalArgumentException.
 */
package net.belrilor.demirbas.viewmodels.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import net.belrilor.demirbas.retro.UrlApi
import net.belrilor.demirbas.viewmodels.UrlViewModel

class UrlViewModelFactory(val api : UrlApi) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(UrlViewModel::class.java)) UrlViewModel(api) as T
        else throw IllegalArgumentException("ViewModel Not Found")
    }
}
