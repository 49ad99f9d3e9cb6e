/*
 * Loads the location list, and the item list for one location, from the API in viewModelScope
 * coroutines and publishes the results through LiveData. Each fetch posts STARTED to operation,
 * runs the call through apiRequest, then posts ENDED and the result; if an exception is thrown it
 * posts a tagged ExceptionOn to error instead.
 */
package net.belrilor.demirbas.fragment.barkod

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qualeno.mylib.util.ExceptionOn
import kotlinx.coroutines.launch
import net.belrilor.demirbas.App
import net.belrilor.demirbas.model.Demirbas
import net.belrilor.demirbas.model.Lokasyon
import net.belrilor.demirbas.model.Operation
import net.belrilor.demirbas.util.ErrorOn
import net.belrilor.demirbas.viewmodels.SafeApiRequestViewModel

class BarkodViewModel(val app: App) : SafeApiRequestViewModel() {
    val lokasyonList: MutableLiveData<List<Lokasyon>> = MutableLiveData()
    val demirbasList: MutableLiveData<List<Demirbas>> = MutableLiveData()

    val selectedLokasyon: MutableLiveData<Lokasyon> = MutableLiveData()

    val operation: MutableLiveData<Operation?> = MutableLiveData<Operation?>()
    val error: MutableLiveData<ExceptionOn> = MutableLiveData()

    fun fetchLokasyonList(auth: String, userId: Int) {
        viewModelScope.launch {
            try {
                operation.postValue(Operation.STARTED)
                val lokasyonlar = apiRequest { app.api.lokasyonListesi(auth, userId) }

                // ENDED is posted only after apiRequest returns, so a failed request leaves
                // STARTED as the last posted operation value.
                operation.postValue(Operation.ENDED)
                lokasyonList.postValue(lokasyonlar)
            } catch (e: Exception) {
                // Both fetches share one error LiveData, so the ErrorOn tag tells observers which
                // request failed.
                error.postValue(ExceptionOn(e, ErrorOn.FETCH_LOKASYON_LIST))
            }
        }
    }

    fun fetchDemirbasList(auth: String, userId: Int, lokasyonId: Int) {
        viewModelScope.launch {
            try {
                operation.postValue(Operation.STARTED)
                // Only userId and lokasyonId come from the caller; every other argument is a fixed
                // literal.
                val demirbas = apiRequest { app.api.makineListesi(auth, 0, Int.MAX_VALUE, userId, -1, -1, "", false, lokasyonId, -1) }

                operation.postValue(Operation.ENDED)
                demirbasList.postValue(demirbas)
            } catch (e: Exception) {
                error.postValue(ExceptionOn(e, ErrorOn.FETCH_DEMIRBAS_LIST))
            }
        }
    }

}
