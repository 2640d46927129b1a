/*
 * Stand-in for the manager server (not the real one): an HTTP server on 127.0.0.1 with the
 * endpoints the app calls, written from the app's own callers (MicroinvestApiService,
 * SettingsDiagnostics' manager info, the licence check and the update download).
 * It is a licence server too, and its licence check always refuses.
 */
package com.lanlavo.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ManagerStandIn private constructor(
    private val server: HttpServer,
    private val executor: ExecutorService,
    val data: ManagerData,
    private val apk: File
) {
    /** Портът, на който слуша (свободен, ако е стартиран с 0). */
    val port: Int get() = server.address.port

    /** Every stored operation row (seed and posted), as the operations endpoint returns them. */
    fun operations(): List<JsonObject> = data.allOperations()

    /** The bodies of POST /api/proxy/operation that made a document, in order. */
    fun posted(): List<JsonArray> = data.posted()

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trimEnd('/')
            val q = query(ex.requestURI.rawQuery)
            val method = ex.requestMethod.uppercase()
            if (method == "GET" && path.startsWith("/api/mobile-app")) {
                sendBytes(ex, 200, "application/vnd.android.package-archive", apk.readBytes())
                return
            }
            val reply: JsonElement = when ("$method $path") {
                "POST /api/device/resolve" -> JsonObject().apply {
                    // Лицензен сървър: проверката винаги отказва.
                    addProperty("valid", false)
                    addProperty("message", "Устройството няма валиден лиценз за този Мениджър.")
                }
                "GET /api/manager/info" -> data.managerInfo()
                "GET /api/proxy/users" -> data.users()
                "GET /api/proxy/users/groups" -> data.userGroups()
                "GET /api/proxy/users/can-create-partner" -> data.canCreatePartner(q.int("user_id"))
                "GET /api/proxy/partners" -> data.partners(q["name"], q.int("page_size"))
                "GET /api/proxy/partners/groups" -> data.partnerGroups(q.int("page_size"))
                "GET /api/proxy/partners/last-prices" -> data.lastPrices(
                    q.int("partner_id") ?: missing("partner_id"),
                    q.int("operation_type") ?: missing("operation_type"),
                    q["date_from"]
                )
                "GET /api/proxy/partners/item-markers" -> data.itemMarkers(q.int("partner_id") ?: missing("partner_id"))
                "POST /api/proxy/partners/lookup" -> data.lookupPartner(bodyObject(ex))
                "POST /api/proxy/partners/create" -> data.createPartner(bodyObject(ex))
                "POST /api/proxy/partners/create-from-bulstat" -> data.createPartnerFromBulstat(bodyObject(ex))
                "POST /api/proxy/partners/favorite-item" -> data.favorite(bodyObject(ex), add = true)
                "POST /api/proxy/partners/favorite-item/remove" -> data.favorite(bodyObject(ex), add = false)
                "GET /api/proxy/items" -> data.items(q["name"], q["barcode"], q.int("page_size"))
                "GET /api/proxy/items/groups" -> data.itemGroups(q.int("page_size"))
                "GET /api/proxy/items/images" -> data.itemImages(q["code"])
                "GET /api/proxy/locations" -> data.locations()
                "GET /api/proxy/locations/groups" -> data.locationGroups()
                "GET /api/proxy/store" -> data.store(q.int("object_id"), q.int("page_size"))
                "GET /api/proxy/store/aggregates" -> data.storeAggregates(q.int("object_id") ?: missing("object_id"))
                "GET /api/proxy/payments" -> data.payments(
                    q.int("operation_type"), q.int("partner_id"), q["date_from"], q.int("page_size")
                )
                "GET /api/proxy/operations" -> data.operations(
                    ManagerData.OperationFilter(
                        operationType = q.int("operation_type"),
                        documentNumber = q.int("document_number"),
                        partnerId = q.int("partner_id"),
                        dateFrom = q["date_from"],
                        dateTo = q["date_to"],
                        objectId = q.int("object_id"),
                        userId = q.int("user_id"),
                        userRealTimeFrom = q["user_real_time_from"],
                        userRealTimeTo = q["user_real_time_to"],
                        page = q.int("page") ?: 1,
                        pageSize = q.int("page_size") ?: 500
                    )
                )
                "GET /api/proxy/operations/applied-rules" -> data.appliedRules(
                    q.int("operation_type") ?: missing("operation_type"),
                    q.int("document_number") ?: missing("document_number")
                )
                "POST /api/proxy/operation" -> data.createOperation(body(ex))
                "GET /api/price-rules/active" -> data.activeRules()
                "POST /api/price-rules/preview" -> data.previewRule(bodyObject(ex))
                "POST /api/price-rules/preview-batch" -> data.previewBatch(bodyObject(ex))
                else -> throw StandInError(404, "Няма такъв ресурс: $method $path")
            }
            sendJson(ex, 200, reply)
        } catch (e: StandInError) {
            sendJson(ex, e.status, JsonObject().apply { addProperty("error", e.message) })
        } catch (e: Exception) {
            sendJson(ex, 400, JsonObject().apply { addProperty("error", "Грешна заявка: ${e.message ?: e.javaClass.simpleName}") })
        } finally {
            ex.close()
        }
    }

    private fun body(ex: HttpExchange): JsonElement {
        val text = ex.requestBody.readBytes().toString(StandardCharsets.UTF_8)
        if (text.isBlank()) throw StandInError(400, "Липсва тяло на заявката.")
        return JsonParser.parseString(text)
    }

    private fun bodyObject(ex: HttpExchange): JsonObject =
        body(ex).takeIf { it.isJsonObject }?.asJsonObject ?: throw StandInError(400, "Очаква се JSON обект.")

    private fun missing(name: String): Nothing = throw StandInError(400, "Липсва параметър $name.")

    private fun Map<String, String>.int(name: String): Int? =
        get(name)?.takeIf { it.isNotBlank() }?.let { it.trim().toIntOrNull() ?: throw StandInError(400, "Невалиден $name: $it") }

    private fun sendJson(ex: HttpExchange, status: Int, body: JsonElement) =
        sendBytes(ex, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray(StandardCharsets.UTF_8))

    private fun sendBytes(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val gson = Gson()

        /**
         * Стартира на 127.0.0.1:[port] (0 = свободен порт) с данните от [seedJson]
         * (по подразбиране stubs/seed.json).
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seedJson: String = readSeed()): ManagerStandIn {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val executor = Executors.newFixedThreadPool(4)
            server.executor = executor
            val standIn = ManagerStandIn(server, executor, ManagerData.parse(seedJson), writeApk())
            server.createContext("/") { standIn.handle(it) }
            server.start()
            return standIn
        }

        /** seed.json from the class path (stubs/seed.json), or from the working directory's stubs/. */
        fun readSeed(): String {
            ManagerStandIn::class.java.getResourceAsStream("/stubs/seed.json")?.use {
                return it.readBytes().toString(StandardCharsets.UTF_8)
            }
            val file = File("stubs/seed.json")
            check(file.isFile) { "stubs/seed.json не е намерен (class path или работна папка)" }
            return file.readText(StandardCharsets.UTF_8)
        }

        /**
         * The update package: stubs/app-update.apk when someone put one there, otherwise a tiny one
         * (a zip with one text entry) written at start, not kept in the repository.
         */
        private fun writeApk(): File {
            File("stubs/app-update.apk").takeIf { it.isFile && it.length() > 0 }?.let { return it }
            val bytes = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { zip ->
                    zip.putNextEntry(ZipEntry("README.txt"))
                    zip.write("Пакет за актуализация от заместителя на Мениджъра.\n".toByteArray(StandardCharsets.UTF_8))
                    zip.closeEntry()
                }
            }.toByteArray()
            return File.createTempFile("app-update", ".apk").apply {
                deleteOnExit()
                writeBytes(bytes)
            }
        }

        private fun query(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
                val i = part.indexOf('=')
                val k = if (i < 0) part else part.substring(0, i)
                val v = if (i < 0) "" else part.substring(i + 1)
                URLDecoder.decode(k, StandardCharsets.UTF_8) to URLDecoder.decode(v, StandardCharsets.UTF_8)
            }
    }
}
