/*
 * Turns a failed HTTP call into one message to show the user. A message the server put in a JSON
 * error body wins, and otherwise fixed text is chosen by status code. fromResponse reads the body
 * and passes it with the code to fromHttp, which tries parseJsonMessage first.
 */
package com.lanlavo.orders.util

import java.io.IOException
import org.json.JSONObject
import retrofit2.Response

object ApiErrorMessages {
    @Throws(IOException::class)
    fun fromResponse(response: Response<*>): String {
        val code = response.code()
        // Reading the error body consumes its stream and may throw IOException, so call this once
        // per response; a missing body becomes an empty string.
        val raw = response.errorBody()?.string().orEmpty()
        return fromHttp(code, raw)
    }

    fun fromHttp(code: Int, errorBody: String?): String {
        val fromJson = parseJsonMessage(errorBody?.trim().orEmpty())
        // For example, a 403 whose body is {"error":"x"} yields "x" instead of the 403 text.
        if (fromJson.isNotBlank()) return fromJson
        return when (code) {
            401 -> "Липсва удостоверяване на устройството. Отворете Настройки и запазете връзката с Мениджъра."
            403 ->
                "Достъпът е блокиран — лицензът е изтекъл, устройството не е активирано или няма валиден token. " +
                    "Удължете лиценза в Мениджъра или направете настройка отново."
            404 -> "Заявеният ресурс не е намерен на Мениджъра."
            else -> "HTTP грешка: $code"
        }
    }

    private fun parseJsonMessage(body: String): String {
        if (body.isBlank()) return ""
        // A body that is not a JSON object makes JSONObject throw; runCatching turns that into ""
        // so the status-code text is used. "error" is checked before "message".
        return runCatching {
            val o = JSONObject(body)
            sequenceOf("error", "message")
                .map { o.optString(it, "").trim() }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
        }.getOrDefault("")
    }
}
