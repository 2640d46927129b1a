/*
 * Stand-in for the manager server (not the real one): the data and the work behind its endpoints,
 * written from the app's own callers (MicroinvestApiService and the DTOs in data.model).
 * The data come from stubs/seed.json; what the app posts is kept in memory until the stand-in stops.
 */
package com.lanlavo.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A request the stand-in refuses: answered with [status] and {"error": message}. */
class StandInError(val status: Int, message: String) : RuntimeException(message)

/**
 * Всички данни на мениджъра и работата върху тях. Every public member is synchronized, since the
 * HTTP server answers from several threads.
 */
class ManagerData(seed: JsonObject, private val today: LocalDate = LocalDate.now()) {

    val databaseName: String = seed.str("database_name") ?: "Демо"
    private val users = seed.objects("users")
    private val userGroups = seed.objects("user_groups")
    private val partners = seed.objects("partners")
    private val partnerGroups = seed.objects("partner_groups")
    private val items = seed.objects("items")
    private val itemGroups = seed.objects("item_groups")
    private val locations = seed.objects("locations")
    private val locationGroups = seed.objects("location_groups")
    private val store = seed.objects("store")
    private val markers = seed.objects("markers")
    private val rules = seed.objects("price_rules").sortedBy { it.int("priority") ?: 0 }
    private val registry = seed.objects("bulstat_registry")
    private val images: Map<String, List<String>> =
        seed.getAsJsonObject("images")?.entrySet()?.associate { (k, v) -> k to v.asJsonArray.map { it.asString } }
            ?: emptyMap()
    private val operations = mutableListOf<JsonObject>()
    private val payments = mutableListOf<JsonObject>()
    /** "тип/номер" -> приложени правила на документа. */
    private val appliedRules = mutableMapOf<String, MutableList<JsonObject>>()
    private val posted = mutableListOf<JsonArray>()
    private var nextOperationId = 1

    init {
        store.forEach { row ->
            row.int("end_day")?.let { row.addProperty("end_date", today.plusDays(it.toLong()).toString()) }
            row.remove("end_day")
        }
        seed.objects("operations").forEach { row ->
            val day = today.plusDays((row.int("day") ?: 0).toLong())
            val at = "${day}T${row.str("time") ?: "09:00:00"}"
            row.remove("day"); row.remove("time")
            row.addProperty("date", at)
            row.addProperty("user_real_time", at)
            enrichOperation(row)
            operations += row
        }
        nextOperationId = (operations.maxOfOrNull { it.int("id") ?: 0 } ?: 0) + 1
        seed.objects("payments").forEach { p ->
            p.addProperty("date", today.plusDays((p.int("day") ?: 0).toLong()).toString())
            p.addProperty("end_date", today.plusDays((p.int("due_day") ?: 0).toLong()).toString())
            p.remove("day"); p.remove("due_day")
            if (p.dbl("amount") == null) {
                p.addProperty("amount", round2(documentTotal(p.int("operation_type"), p.int("document_number"))))
            }
            payments += p
        }
    }

    // ---- read-only lists ----

    @Synchronized fun users(): JsonArray = array(users)
    @Synchronized fun userGroups(): JsonArray = array(userGroups)
    @Synchronized fun partnerGroups(pageSize: Int?): JsonArray = array(partnerGroups.page(pageSize))
    @Synchronized fun itemGroups(pageSize: Int?): JsonArray = array(itemGroups.page(pageSize))
    @Synchronized fun locations(): JsonArray = array(locations)
    @Synchronized fun locationGroups(): JsonArray = array(locationGroups)
    @Synchronized fun itemImages(code: String?): JsonArray =
        JsonArray().apply { images[code?.trim()].orEmpty().forEach { add(it) } }

    @Synchronized fun managerInfo(): JsonObject = JsonObject().apply {
        addProperty("database_name", databaseName)
        addProperty("goods_count", items.count { it.bool("deleted") != true })
    }

    @Synchronized fun canCreatePartner(userId: Int?): JsonObject {
        val user = users.firstOrNull { it.int("id") == userId }
        val can = user?.bool("can_create_partner") == true && user.bool("deleted") != true
        return JsonObject().apply {
            addProperty("can_create", can)
            addProperty(
                "message",
                when {
                    user == null -> "Няма потребител с номер $userId."
                    can -> ""
                    else -> "Потребителят няма право да създава контрагенти."
                }
            )
        }
    }

    /** Контрагенти, чието име, код или ЕИК съдържа [name]. */
    @Synchronized fun partners(name: String?, pageSize: Int?): JsonArray {
        val q = name?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return array(partners.filter { p ->
            q.isEmpty() || listOf("company", "code", "bulstat", "vat_id")
                .any { p.str(it)?.lowercase(Locale.ROOT)?.contains(q) == true }
        }.page(pageSize))
    }

    /** Артикули по част от име/код/каталожен номер и по точен баркод. */
    @Synchronized fun items(name: String?, barcode: String?, pageSize: Int?): JsonArray {
        val q = name?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val bc = barcode?.trim().orEmpty()
        return array(items.filter { item ->
            (q.isEmpty() || listOf("name", "code", "catalog1", "catalog2", "catalog3")
                .any { item.str(it)?.lowercase(Locale.ROOT)?.contains(q) == true }) &&
                (bc.isEmpty() || listOf("barcode1", "barcode2", "barcode3").any { item.str(it)?.trim() == bc })
        }.page(pageSize))
    }

    @Synchronized fun store(objectId: Int?, pageSize: Int?): JsonArray =
        array(store.filter { objectId == null || it.int("object_id") == objectId }.page(pageSize))

    /** Наличност по артикул: в обекта, в групата на обекта и във всички обекти. */
    @Synchronized fun storeAggregates(objectId: Int): JsonArray {
        val groupId = locations.firstOrNull { it.int("id") == objectId }?.int("group_id")?.takeIf { it > 0 }
        val groupObjects = if (groupId == null) setOf(objectId)
        else locations.filter { it.int("group_id") == groupId }.mapNotNull { it.int("id") }.toSet()
        val out = JsonArray()
        store.groupBy { it.int("good_id") ?: 0 }.toSortedMap().forEach { (goodId, rows) ->
            out.add(JsonObject().apply {
                addProperty("good_id", goodId)
                addProperty("qty_object", rows.filter { it.int("object_id") == objectId }.sumOf { it.dbl("qtty") ?: 0.0 })
                addProperty("qty_group", rows.filter { it.int("object_id") in groupObjects }.sumOf { it.dbl("qtty") ?: 0.0 })
                addProperty("qty_global", rows.sumOf { it.dbl("qtty") ?: 0.0 })
            })
        }
        return out
    }

    @Synchronized fun payments(operationType: Int?, partnerId: Int?, dateFrom: String?, pageSize: Int?): JsonArray =
        array(payments.filter { p ->
            (operationType == null || p.int("operation_type") == operationType) &&
                (partnerId == null || p.int("partner_id") == partnerId) &&
                (dateFrom.isNullOrBlank() || (p.str("date") ?: "") >= dateFrom.take(10))
        }.page(pageSize))

    // ---- operations ----

    class OperationFilter(
        val operationType: Int?,
        val documentNumber: Int? = null,
        val partnerId: Int? = null,
        val dateFrom: String? = null,
        val dateTo: String? = null,
        val objectId: Int? = null,
        val userId: Int? = null,
        val userRealTimeFrom: String? = null,
        val userRealTimeTo: String? = null,
        val page: Int = 1,
        val pageSize: Int = 500
    )

    @Synchronized fun operations(f: OperationFilter): JsonArray {
        val rtFrom = f.userRealTimeFrom?.let(::normalizeTime)
        val rtTo = f.userRealTimeTo?.let(::normalizeTime)
        val rows = operations.filter { op ->
            val day = op.str("date")?.take(10).orEmpty()
            val rt = normalizeTime(op.str("user_real_time").orEmpty())
            (f.operationType == null || op.int("operation_type") == f.operationType) &&
                (f.documentNumber == null || op.int("document_number") == f.documentNumber) &&
                (f.partnerId == null || op.int("partner_id") == f.partnerId) &&
                (f.dateFrom.isNullOrBlank() || day >= f.dateFrom.take(10)) &&
                (f.dateTo.isNullOrBlank() || day <= f.dateTo.take(10)) &&
                (f.objectId == null || op.int("object_id") == f.objectId) &&
                (f.userId == null || op.int("user_id") == f.userId) &&
                (rtFrom == null || rt >= rtFrom) &&
                (rtTo == null || rt <= rtTo)
        }.sortedWith(compareBy({ it.int("document_number") ?: 0 }, { it.int("id") ?: 0 }))
        val size = f.pageSize.coerceAtLeast(1)
        return array(rows.drop((f.page.coerceAtLeast(1) - 1) * size).take(size))
    }

    @Synchronized fun appliedRules(operationType: Int, documentNumber: Int): JsonArray =
        array(appliedRules["$operationType/$documentNumber"].orEmpty())

    /**
     * Записва редовете като един документ със следващия номер за типа му. A document posted again
     * with the same client_op_id keeps its first number.
     */
    @Synchronized fun createOperation(body: JsonElement): JsonObject {
        if (!body.isJsonArray) throw StandInError(400, "Очаква се списък от редове.")
        val rows = body.asJsonArray.map {
            if (!it.isJsonObject) throw StandInError(400, "Редът не е JSON обект.")
            it.asJsonObject
        }
        if (rows.isEmpty()) throw StandInError(400, "Празен документ.")
        val type = rows.first().int("operation_type") ?: throw StandInError(400, "Липсва operation_type.")
        if (rows.any { it.int("operation_type") != type }) {
            throw StandInError(400, "Редовете са от различни типове документи.")
        }
        rows.forEach { row ->
            val goodId = row.int("good_id")
            if (items.none { it.int("id") == goodId }) throw StandInError(400, "Няма артикул с номер $goodId.")
            if ((row.dbl("qtty") ?: 0.0) <= 0.0) throw StandInError(400, "Невалидно количество за артикул $goodId.")
            val partnerId = row.int("partner_id")
            if (partnerId != null && partnerId > 0 && partners.none { it.int("id") == partnerId }) {
                throw StandInError(400, "Няма контрагент с номер $partnerId.")
            }
        }
        val clientOpId = rows.first().str("client_op_id")?.takeIf { it.isNotBlank() }
        if (clientOpId != null) {
            operations.firstOrNull { it.str("client_op_id") == clientOpId && it.int("operation_type") == type }
                ?.let { return operationReply(it.int("id")!!, it.int("document_number")!!) }
        }
        posted += body.asJsonArray.deepCopy()
        val number = (operations.filter { it.int("operation_type") == type }
            .maxOfOrNull { it.int("document_number") ?: 0 } ?: 0) + 1
        val now = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        val firstId = nextOperationId
        rows.forEach { src ->
            val row = JsonObject()
            row.addProperty("id", nextOperationId++)
            row.addProperty("operation_type", type)
            row.addProperty("document_number", number)
            for (key in listOf(
                "date", "partner_id", "object_id", "user_id", "operator_id", "good_id", "qtty", "price_in",
                "price_out", "discount", "note", "lot", "lot_id", "client_op_id"
            )) src.get(key)?.takeIf { !it.isJsonNull }?.let { row.add(key, it.deepCopy()) }
            if (!row.has("date")) row.addProperty("date", now)
            row.addProperty("src_doc_id", 0)
            row.addProperty("order_transformed", 0)
            row.addProperty("user_real_time", now)
            enrichOperation(row)
            operations += row
            src.getAsJsonArray("applied_rule_names")?.forEach { name ->
                appliedRules.getOrPut("$type/$number") { mutableListOf() }.add(JsonObject().apply {
                    addProperty("name", name.asString)
                    addProperty("good_id", src.int("good_id"))
                })
            }
        }
        return operationReply(firstId, number)
    }

    /** Raw bodies of every POST /api/proxy/operation that made a document, in order. */
    @Synchronized fun posted(): List<JsonArray> = posted.map { it.deepCopy() }

    @Synchronized fun allOperations(): List<JsonObject> = operations.map { it.deepCopy() }

    // ---- partners: last prices, markers, lookup, creation ----

    /** Последната продажна цена на всеки артикул в документите от [operationType] на контрагента. */
    @Synchronized fun lastPrices(partnerId: Int, operationType: Int, dateFrom: String?): JsonArray {
        val out = JsonArray()
        operations.filter {
            it.int("partner_id") == partnerId && it.int("operation_type") == operationType &&
                (dateFrom.isNullOrBlank() || (it.str("date")?.take(10) ?: "") >= dateFrom.take(10))
        }.groupBy { it.int("good_id") ?: 0 }.toSortedMap().forEach { (goodId, rows) ->
            val last = rows.maxWith(compareBy({ it.str("date") ?: "" }, { it.int("document_number") ?: 0 }, { it.int("id") ?: 0 }))
            out.add(JsonObject().apply {
                addProperty("good_id", goodId)
                addProperty("price_out", last.dbl("price_out") ?: 0.0)
            })
        }
        return out
    }

    @Synchronized fun itemMarkers(partnerId: Int): JsonArray = array(
        markers.filter { it.int("partner_id") == partnerId }.map { m ->
            JsonObject().apply {
                addProperty("good_id", m.int("good_id"))
                addProperty("marker_type", m.int("marker_type"))
                addProperty("qtty", m.dbl("qtty") ?: 0.0)
            }
        }
    )

    /** Добавя (add) или маха маркер 71 „любим“ за артикула на контрагента. */
    @Synchronized fun favorite(body: JsonObject, add: Boolean): JsonObject {
        val partnerId = body.int("partner_id")
        val goodId = body.int("good_id")
        if (partners.none { it.int("id") == partnerId }) throw StandInError(404, "Няма контрагент с номер $partnerId.")
        if (items.none { it.int("id") == goodId }) throw StandInError(404, "Няма артикул с номер $goodId.")
        val mine = { m: JsonObject -> m.int("partner_id") == partnerId && m.int("good_id") == goodId && m.int("marker_type") == 71 }
        val changed = if (add) {
            if (markers.none(mine)) {
                markers += JsonObject().apply {
                    addProperty("partner_id", partnerId)
                    addProperty("good_id", goodId)
                    addProperty("marker_type", 71)
                    addProperty("qtty", 0.0)
                }
                1
            } else 0
        } else {
            val before = markers.size
            markers.removeAll(mine)
            before - markers.size
        }
        return JsonObject().apply {
            addProperty("ok", true)
            addProperty("changed", changed)
        }
    }

    @Synchronized fun lookupPartner(body: JsonObject): JsonObject {
        val bulstat = body.str("bulstat")?.trim().orEmpty()
        val reply = JsonObject()
        if (!BULSTAT.matches(bulstat)) {
            reply.addProperty("ok", false)
            reply.addProperty("found", false)
            reply.addProperty("message", "Невалиден ЕИК/БУЛСТАТ: \"$bulstat\" (9 или 13 цифри).")
            return reply
        }
        val known = partnerByBulstat(bulstat)
        val info = known?.let(::lookupFromPartner) ?: registry.firstOrNull { it.str("bulstat") == bulstat }?.deepCopy()
        reply.addProperty("ok", true)
        reply.addProperty("found", info != null)
        reply.addProperty(
            "message",
            when {
                known != null -> "Контрагентът вече съществува: ${known.str("company")}."
                info != null -> "Намерен: ${info.str("company")}."
                else -> "Няма данни за ЕИК $bulstat."
            }
        )
        info?.let { reply.add("lookup", it) }
        return reply
    }

    @Synchronized fun createPartner(body: JsonObject): JsonObject {
        refuseIfCannotCreate(body.int("user_id"))?.let { return it }
        val company = body.str("company")?.trim().orEmpty()
        if (company.isEmpty()) return partnerReply(false, "Липсва име на фирмата.", null)
        val bulstat = body.str("bulstat")?.trim()?.takeIf { it.isNotEmpty() }
        if (bulstat != null) {
            if (!BULSTAT.matches(bulstat)) return partnerReply(false, "Невалиден ЕИК/БУЛСТАТ: \"$bulstat\".", null)
            partnerByBulstat(bulstat)?.let {
                return partnerReply(false, "Вече има контрагент с ЕИК $bulstat: ${it.str("company")}.", it)
            }
        }
        val partner = newPartner(
            company = company,
            city = body.str("city"),
            phone = body.str("phone"),
            vatId = body.str("vat_id"),
            bulstat = bulstat,
            groupId = body.int("group_id"),
            address = body.str("address"),
            mol = body.str("mol")
        )
        return partnerReply(true, "Контрагентът е създаден.", partner)
    }

    @Synchronized fun createPartnerFromBulstat(body: JsonObject): JsonObject {
        refuseIfCannotCreate(body.int("user_id"))?.let { return it }
        val bulstat = body.str("bulstat")?.trim().orEmpty()
        if (!BULSTAT.matches(bulstat)) return partnerReply(false, "Невалиден ЕИК/БУЛСТАТ: \"$bulstat\".", null)
        partnerByBulstat(bulstat)?.let {
            return partnerReply(false, "Вече има контрагент с ЕИК $bulstat: ${it.str("company")}.", it)
        }
        val info = registry.firstOrNull { it.str("bulstat") == bulstat }
            ?: return partnerReply(false, "Няма данни за ЕИК $bulstat.", null)
        val partner = newPartner(
            company = info.str("company").orEmpty(),
            city = info.str("city"),
            phone = null,
            vatId = info.str("tax_no"),
            bulstat = bulstat,
            groupId = body.int("group_id"),
            address = info.str("address"),
            mol = info.str("mol")
        )
        return partnerReply(true, "Контрагентът е създаден от ЕИК $bulstat.", partner).apply { add("lookup", info.deepCopy()) }
    }

    // ---- price rules ----

    @Synchronized fun activeRules(): JsonObject = JsonObject().apply {
        add("rules", array(rules))
        addProperty("fetched_at", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
    }

    /**
     * Прилага правилата по приоритет: всяко съвпаднало добавя своя процент към отстъпката (до 100);
     * правило със stop_message спира реда и казва защо.
     */
    @Synchronized fun previewRule(req: JsonObject): JsonObject {
        val price = req.dbl("price_out") ?: 0.0
        val qtty = req.dbl("qtty") ?: 0.0
        var discount = req.dbl("discount") ?: 0.0
        val partner = partners.firstOrNull { it.int("id") == req.int("partner_id") }
        val partnerGroupCode = groupCode(req.str("partner_group"), partnerGroups)
            ?: partnerGroups.firstOrNull { it.int("id") == partner?.int("group_id") }?.str("code")
        val item = items.firstOrNull { it.int("id") == req.int("good_id") }
        val goodsGroupCode = groupCode(req.str("goods_group_code"), itemGroups)
            ?: itemGroups.firstOrNull { it.int("id") == item?.int("group_id") }?.str("code")
        val date = req.str("date")?.take(10) ?: today.toString()
        val applied = JsonArray()
        val messages = JsonArray()
        var stop: String? = null
        for (rule in rules) {
            val matches = (rule.int("operation_type")?.let { it == req.int("operation_type") } ?: true) &&
                (rule.str("date_from")?.let { date >= it } ?: true) &&
                (rule.str("date_to")?.let { date <= it } ?: true) &&
                (rule.str("partner_group")?.let { partnerGroupCode?.startsWith(it) == true } ?: true) &&
                (rule.str("goods_group_code")?.let { goodsGroupCode?.startsWith(it) == true } ?: true) &&
                (rule.int("good_id")?.let { it == req.int("good_id") } ?: true) &&
                (rule.dbl("min_qtty")?.let { qtty >= it } ?: true)
            if (!matches) continue
            applied.add(JsonObject().apply {
                addProperty("name", rule.str("name"))
                addProperty("priority", rule.int("priority") ?: 0)
            })
            val stopMessage = rule.str("stop_message")
            if (!stopMessage.isNullOrBlank()) {
                stop = stopMessage
                messages.add("${rule.str("name")}: $stopMessage")
                break
            }
            val pct = rule.dbl("discount_percent") ?: 0.0
            discount = (discount + pct).coerceAtMost(100.0)
            messages.add("${rule.str("name")}: -${fmt(pct)}%")
        }
        return JsonObject().apply {
            addProperty("initialPrice", price)
            addProperty("initialDiscount", req.dbl("discount") ?: 0.0)
            addProperty("finalPrice", price)
            addProperty("finalDiscount", discount)
            addProperty("finalQtty", qtty)
            stop?.let { addProperty("stopMessage", it) }
            add("messages", messages)
            add("appliedRules", applied)
        }
    }

    @Synchronized fun previewBatch(body: JsonObject): JsonObject {
        val results = JsonArray()
        var stop: String? = null
        body.getAsJsonArray("previews")?.forEach { p ->
            val r = previewRule(p.asJsonObject)
            if (stop == null) stop = r.str("stopMessage")
            results.add(r)
        }
        return JsonObject().apply {
            add("results", results)
            stop?.let { addProperty("stopMessage", it) }
        }
    }

    // ---- helpers ----

    private fun enrichOperation(row: JsonObject) {
        partners.firstOrNull { it.int("id") == row.int("partner_id") }?.let { row.addProperty("partner_name", it.str("company")) }
        locations.firstOrNull { it.int("id") == row.int("object_id") }?.let { row.addProperty("object_name", it.str("name")) }
        items.firstOrNull { it.int("id") == row.int("good_id") }?.let { item ->
            row.addProperty("item_name", item.str("name"))
            row.addProperty("item_code", item.str("code"))
            row.addProperty("measure1", item.str("measure1"))
            item.dbl("vat_rate")?.let { row.addProperty("vat_rate", it) }
        }
    }

    private fun documentTotal(type: Int?, number: Int?): Double =
        operations.filter { it.int("operation_type") == type && it.int("document_number") == number }
            .sumOf { (it.dbl("qtty") ?: 0.0) * (it.dbl("price_out") ?: 0.0) * (1 - (it.dbl("discount") ?: 0.0) / 100.0) }

    private fun operationReply(id: Int, number: Int) = JsonObject().apply {
        addProperty("id", id)
        addProperty("document_number", number)
    }

    private fun partnerByBulstat(bulstat: String): JsonObject? =
        partners.firstOrNull { it.str("bulstat") == bulstat || it.str("vat_id")?.removePrefix("BG") == bulstat }

    private fun lookupFromPartner(p: JsonObject) = JsonObject().apply {
        addProperty("bulstat", p.str("bulstat").orEmpty())
        addProperty("tax_no", p.str("vat_id").orEmpty())
        addProperty("company", p.str("company").orEmpty())
        addProperty("city", p.str("city").orEmpty())
        addProperty("address", p.str("address").orEmpty())
        addProperty("mol", p.str("mol").orEmpty())
        addProperty("source", "Контрагенти")
    }

    private fun refuseIfCannotCreate(userId: Int?): JsonObject? {
        val can = canCreatePartner(userId)
        return if (can.bool("can_create") == true) null else partnerReply(false, can.str("message").orEmpty(), null)
    }

    private fun newPartner(
        company: String, city: String?, phone: String?, vatId: String?, bulstat: String?,
        groupId: Int?, address: String?, mol: String?
    ): JsonObject {
        val id = (partners.maxOfOrNull { it.int("id") ?: 0 } ?: 0) + 1
        val partner = JsonObject().apply {
            addProperty("id", id)
            addProperty("code", String.format(Locale.ROOT, "П%03d", id))
            addProperty("company", company)
            addProperty("city", city)
            addProperty("phone", phone)
            addProperty("group_id", groupId?.takeIf { g -> partnerGroups.any { it.int("id") == g } })
            addProperty("price_group", 1)
            addProperty("discount", 0.0)
            addProperty("vat_id", vatId)
            addProperty("bulstat", bulstat)
            addProperty("payment_days", 0)
            addProperty("deleted", false)
            addProperty("address", address)
            addProperty("mol", mol)
        }
        partners += partner
        return partner
    }

    private fun partnerReply(ok: Boolean, message: String, partner: JsonObject?) = JsonObject().apply {
        addProperty("ok", ok)
        addProperty("message", message)
        partner?.let { add("partner", it.deepCopy()) }
    }

    /** A group given by its code, or by its id as text. */
    private fun groupCode(value: String?, groups: List<JsonObject>): String? {
        val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return groups.firstOrNull { it.str("code") == v }?.str("code")
            ?: v.toIntOrNull()?.let { id -> groups.firstOrNull { it.int("id") == id }?.str("code") }
            ?: v
    }

    private fun normalizeTime(s: String): String = s.trim().replace(' ', 'T')

    companion object {
        private val BULSTAT = Regex("\\d{9}(\\d{4})?")

        fun parse(json: String): ManagerData = ManagerData(JsonParser.parseString(json).asJsonObject)

        private fun round2(v: Double) = Math.round(v * 100.0) / 100.0
        private fun fmt(v: Double) = if (v == Math.floor(v)) v.toLong().toString() else v.toString()
        private fun array(list: List<JsonObject>) = JsonArray().apply { list.forEach { add(it.deepCopy()) } }
        private fun List<JsonObject>.page(pageSize: Int?) = if (pageSize != null && pageSize > 0) take(pageSize) else this
    }
}

internal fun JsonObject.objects(key: String): MutableList<JsonObject> =
    getAsJsonArray(key)?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()

internal fun JsonObject.prim(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
internal fun JsonObject.str(key: String): String? = prim(key)?.asString
internal fun JsonObject.int(key: String): Int? = prim(key)?.let { runCatching { it.asDouble.toInt() }.getOrNull() }
internal fun JsonObject.dbl(key: String): Double? = prim(key)?.let { runCatching { it.asDouble }.getOrNull() }
internal fun JsonObject.bool(key: String): Boolean? = prim(key)?.let { if (it.isBoolean) it.asBoolean else null }
