/*
 * Runs the login, database-connect and access-check API calls in viewModelScope and reports them
 * through LiveData. Each call posts a start Operation, then ENDED once apiRequest returns, then
 * its result. Any exception goes to error, wrapped with the matching ErrorOn value. In that case
 * ENDED is not posted, so operation keeps its start value.
 */
package net.belrilor.demirbas.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qualeno.mylib.util.ExceptionOn
import kotlinx.coroutines.launch
import net.belrilor.demirbas.App
import net.belrilor.demirbas.model.AccessCheck
import net.belrilor.demirbas.model.Operation
import net.belrilor.demirbas.model.User
import net.belrilor.demirbas.util.ErrorOn

/**
 * app supplies the api client that all three calls use.
 */
class LoginViewModel(private val app: App) : SafeApiRequestViewModel() {
    val user = MutableLiveData<User>()
    val operation = MutableLiveData<Operation>()
    val error = MutableLiveData<ExceptionOn>()
    val accessCheck = MutableLiveData<AccessCheck>()

    fun login(userParam: User) {
        viewModelScope.launch {
            try {
                operation.postValue(Operation.LOGIN_STARTED)
                // apiRequest comes from SafeApiRequestViewModel, and anything it throws is caught
                // below.
                val user = apiRequest {
                    app.api.login(userParam)
                }
                // ENDED is posted before the validity check, so for an invalid user operation
                // receives ENDED and then USER_NOT_FOUND.
                operation.postValue(Operation.ENDED)
                if (user.isValid) {
                    this@LoginViewModel.user.postValue(user)
                } else {
                    operation.postValue(Operation.USER_NOT_FOUND)
                }
            } catch (e: Exception) {
                // Tagged LOGIN, while operation is left at LOGIN_STARTED.
                error.postValue(ExceptionOn(e, ErrorOn.LOGIN))
            }
        }
    }

    fun dbConnect() {
        viewModelScope.launch {
            try {
                operation.postValue(Operation.STARTED)
                val connected = apiRequest {
                    app.api.dbConnect()
                }
                operation.postValue(Operation.ENDED)
                // A false result is reported through operation as DB_CONNECT_FAIL, not through
                // error, which carries only exceptions.
                if (connected) {
                    operation.postValue(Operation.DB_CONNECT_SUCCESS)
                } else {
                    operation.postValue(Operation.DB_CONNECT_FAIL)
                }
            } catch (e: Exception) {
                error.postValue(ExceptionOn(e, ErrorOn.DB_CONNECT))
            }
        }
    }

    fun checkAccess(userId: Int) {
        viewModelScope.launch {
            try {
                operation.postValue(Operation.CHECK_ACCESS_STARTED)
                val check = apiRequest {
                    app.api.checkAccess(userId)
                }
                operation.postValue(Operation.ENDED)
                // The result is posted as returned, without the validity check that login applies.
                this@LoginViewModel.accessCheck.postValue(check)
            } catch (e: Exception) {
                error.postValue(ExceptionOn(e, ErrorOn.ACCESS_CHECK))
            }
        }
    }
}
