package destination.id.android.core

import android.content.Context
import android.net.Uri
import android.support.v7.app.AlertDialog
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response
import com.koushikdutta.ion.builder.Builders

object API {

    // The system property "api.url" points the app at another server, such as one on this machine.
    val BASE_URL: String get() = System.getProperty("api.url", "http://203.0.113.10/api/")
    val TOKEN = "YOUR_API_TOKEN"


    /**
     * Handle success case of an API call.
     */
    interface responseHandler {
        fun onSuccess(response: JsonObject)
    }

    fun handleResponseInBackground(result: Response<JsonObject>?, handler: responseHandler) {

        if (result != null &&
                result!!.result != null &&
                result!!.headers.code() == 200) {

            val response = result!!.result
            handler.onSuccess(response)
        }
    }

    /**
     * Handle API call response.
     *
     * @param result The returned [Response] from a http query
     * @param handler The [responseHandler] for handling response
     */
    fun handleIonResponse(context: Context, result: Response<JsonObject>?, handler: responseHandler) {

        if (result == null) {
            Alert.dialog(context, "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
            return
        }

        if (result.result == null) {
            Alert.dialog(context, "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
            return
        }

        val resultCode = result.headers.code()
        val response = result.result

        if (resultCode == 403) {

            promptForLogin(context)
        } else if (resultCode != 200) {

            handleErrorResponse(context, resultCode, response)
        } else {

            handler.onSuccess(response)
        }
    }

    /**
     * Initialize HTTP post request.
     *
     * @param context The current [Context]
     * @param url The request's url
     */
    fun preparePostRequest(context: Context, url: String, jsonObject: JsonObject): Future<Response<JsonObject>>? {

        return Ion.with(context)
                .load(BASE_URL + url)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .withResponse()
    }

    /**
     * Initialize HTTP get request.
     *
     * @param context The current [Context]
     * @param url The request's url
     */
    fun prepareGetRequest(context: Context, url: String, jsonObject: JsonObject): Future<Response<JsonObject>>? {

        val itemsSet = jsonObject.entrySet()
        var url = API.BASE_URL + url + "?"

        for (s in itemsSet) {
            url += s.key + "=" + Uri.encode(s.value.asString) + "&"
        }

        return Ion.with(context)
                .load(url)
                .asJsonObject()
                .withResponse()
    }

    /**
     * Ask the user to log in again and clear the session.
     */
    fun promptForLogin(context: Context) {

        val builder = AlertDialog.Builder(context)
        builder.setMessage("Sesi Anda telah habis, silahkan untuk login ulang.")
        builder.setPositiveButton("OK") { _, _ ->

            Session.clear(context)
        }

        builder.create().show()
    }

    /**
     * Handle request error responses.
     *
     * @param statusCode The HTTP response's status code
     * @param errorResponse The error response
     */
    fun handleErrorResponse(context: Context, statusCode: Int, errorResponse: JsonObject) {

        if (statusCode == 0) {

            Alert.dialog(context, "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
        } else {

            var errorList: JsonElement? = errorResponse.get("error_description")
            if (errorResponse.has("error_message")) {

                errorList = errorResponse.get("error_message")
            }

            if (errorList != null) {

                Alert.dialog(context, errorList.asString)
            } else {

                Alert.dialog(context, "Maaf, kami tidak dapat memenuhi permintaan Anda. Mohon tunggu beberapa saat dan coba lagi.")
            }
        }
    }

    /**
     * Initialize JSON parameters.
     *
     * @param context The current [Context]
     */
    fun getJSONParams(context: Context): JsonObject {

        val jsonParams = JsonObject()
        jsonParams.addProperty("token", TOKEN)

        val sp = Preferences(context)
        jsonParams.addProperty("session_key", sp.getString("sessionKey"))

        return jsonParams
    }
}
