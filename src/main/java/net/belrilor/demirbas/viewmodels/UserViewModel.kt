/*
 * Holds a User in mutable LiveData, with no loading logic of its own.
 */
package net.belrilor.demirbas.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import net.belrilor.demirbas.model.User

class UserViewModel : ViewModel(){

    val user = MutableLiveData<User>()
}
