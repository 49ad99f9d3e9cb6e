package net.belrilor.demirbas.fragment.Demirbas

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qualeno.mylib.util.ExceptionOn
import kotlinx.coroutines.launch
import net.belrilor.demirbas.App
import net.belrilor.demirbas.model.Demirbas
import net.belrilor.demirbas.model.Operation
import net.belrilor.demirbas.util.ErrorOn
import net.belrilor.demirbas.viewmodels.SafeApiRequestViewModel

class DemirbasViewModel(
    private val  app: App
) : SafeApiRequestViewModel() {
    val list = MutableLiveData<List<Demirbas>>()
    val op = MutableLiveData<Operation>()
    val error = MutableLiveData<ExceptionOn>()
    fun fetchDemirbasList(page: Int, size: Int, auth: String, userId: Int, lokasyonId: Int, search: String){
        viewModelScope.launch {
            try {
                op.postValue(Operation.STARTED)
                // Page is zero-based: ilkDeger = page * size and sonDeger = ilkDeger + size, so page
                // 2 with size 20 asks for the slice from 40 to 60.
                val response = apiRequest { app.api.makineListesi(auth = auth, ilkDeger = page * size, sonDeger = page * size + size, userId = userId, tipId = -1, katId = -1, searchStr = search, isBarcode = false, lokasyonId = lokasyonId, yakitKullanimi = -1) }
                // ENDED is posted before the list, so observers see loading finish just ahead of
                // the new data.
                op.postValue(Operation.ENDED)
                list.postValue(response)
            }catch (e: Exception){
                // Loading ends on a failure too, so the dialog and the swipe indicator go away.
                op.postValue(Operation.ENDED)
                error.postValue(ExceptionOn(e, ErrorOn.FETCH_LOKASYON_LIST))
            }
        }
    }
}
