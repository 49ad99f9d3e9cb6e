/*
 * Base ViewModel whose apiRequest runs a suspending Retrofit call from a subclass coroutine. It
 * returns the body on success. Otherwise it throws ApiException with the error body's "message"
 * field, if present, followed by a line with the HTTP status code.
 */
package net.belrilor.demirbas.viewmodels

import androidx.lifecycle.ViewModel
import com.qualeno.mylib.util.ApiException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

abstract class SafeApiRequestViewModel : ViewModel(){

    suspend fun <T: Any> apiRequest(call: suspend () -> Response<T>): T {
        val response = call.invoke()
        val error : String
        if (response.isSuccessful){

            return  response.body()!!
        }else{
            val stringBuilder = StringBuilder()
            val errorBody = response.errorBody()?.string()
            // A body that is not JSON or lacks "message" throws JSONException, which is swallowed,
            // so only the newline remains; for example, a plain-text 404 gives "\nHata kodu: 404".
            if (errorBody != null){
                try {
                   stringBuilder.append(JSONObject(errorBody).getString("message"))
                }catch (e : JSONException){
                }
                stringBuilder.append("\n")
            }
            error = stringBuilder.append("Hata kodu: ${response.code()}").toString()
        }
        throw ApiException(error)
    }

}
