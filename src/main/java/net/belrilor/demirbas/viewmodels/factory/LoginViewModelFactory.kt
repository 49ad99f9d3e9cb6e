/*
 * Factory that lets ViewModelProvider build a LoginViewModel with the App instance passed to its
 * constructor. Requesting a class that is not assignable from LoginViewModel throws
 * IllegalArgumentException.
 */
package net.belrilor.demirbas.viewmodels.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import net.belrilor.demirbas.App
import net.belrilor.demirbas.viewmodels.LoginViewModel

class LoginViewModelFactory(val app : App) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(LoginViewModel::class.java)) LoginViewModel(app) as T
        else throw IllegalArgumentException("ViewModel Not Found")
    }
}
