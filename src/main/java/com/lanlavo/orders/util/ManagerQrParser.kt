package com.lanlavo.orders.util

import java.net.URI
import org.json.JSONObject

/**
 * Разчита QR кода, който Мениджърът показва за свързване на устройство.
 *
 * Приема адрес `http://IP[:порт]` (пътят се пренебрегва), `IP:порт` или JSON обект с
 * `manager_ip` и `manager_port`. Без порт се ползва 18701.
 */
object ManagerQrParser {

    data class Result(
        val managerIp: String,
        val managerPort: String,
    )

    private const val DEFAULT_PORT = 18701

    /** Хост от букви, цифри, точки и тирета (IPv4 или име в мрежата). */
    private val HOST = Regex("^[A-Za-z0-9.-]+$")

    /** null, когато текстът не е QR код на Мениджъра. */
    fun parse(text: String?): Result? {
        val raw = text?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return if (raw.startsWith("{")) parseJson(raw) else parseAddress(raw)
    }

    private fun parseJson(raw: String): Result? {
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val host = o.optString("manager_ip", "").trim()
        // The port may come as a number or as a string; a missing one takes the default.
        val port = if (o.has("manager_port")) o.optString("manager_port", "").trim().toIntOrNull() else DEFAULT_PORT
        return result(host, port)
    }

    private fun parseAddress(raw: String): Result? {
        // A bare word is not taken for a host: the manager's code always carries a scheme or a port.
        if (!raw.contains("://") && !raw.contains(':')) return null
        val withScheme = if (raw.contains("://")) raw else "http://$raw"
        val uri = runCatching { URI(withScheme) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
        // URI leaves host null and port -1 when the authority is not host[:port].
        val host = uri.host ?: return null
        val port = if (uri.port == -1) DEFAULT_PORT else uri.port
        return result(host, port)
    }

    private fun result(host: String, port: Int?): Result? {
        if (host.isEmpty() || !HOST.matches(host)) return null
        if (port == null || port !in 1..65535) return null
        return Result(managerIp = host, managerPort = port.toString())
    }
}
