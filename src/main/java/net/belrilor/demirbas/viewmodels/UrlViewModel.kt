/*
 * Fetches a string URL for a key through UrlApi on viewModelScope and reports through three
 * LiveData fields. The operation field goes to GET_API_URL_STARTED and then ENDED, url receives
 * the result, and any exception is wrapped with ErrorOn.FETCH_URL into error.
 */
package net.belrilor.demirbas.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qualeno.mylib.util.ExceptionOn
import kotlinx.coroutines.launch
import net.belrilor.demirbas.model.Operation
import net.belrilor.demirbas.retro.UrlApi
import net.belrilor.demirbas.util.ErrorOn

class UrlViewModel(private val api : UrlApi) : SafeApiRequestViewModel() {

    val operation = MutableLiveData<Operation>()
    val url = MutableLiveData<String>()
    val error = MutableLiveData<ExceptionOn>()


     fun fetchUrl(key : String){
         viewModelScope.launch {
             try {
                 operation.postValue(Operation.GET_API_URL_STARTED)
                 val response = apiRequest { api.getUrl(key) }
                 operation.postValue(Operation.ENDED)
                 url.postValue(response)
             }catch (e : Exception){
                 error.postValue(ExceptionOn(e, ErrorOn.FETCH_URL))
             }
         }

    }

}
