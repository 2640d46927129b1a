/*
 * Resolves this device's license against the manager server and caches the result in the
 * app_settings preferences. The one suspend extension posts the Android ID, the model and any
 * cached identity to the manager's resolve endpoint. When the reply is valid and carries a device
 * token and ID, it fetches the bootstrap envelope through api. That envelope's config, when
 * present, overwrites the cached user, object and permission preferences and the new-order state,
 * and its mobileApp entry can stop the flow with an update requirement. Every exit path hands
 * onResult to one of the view model's outcome helpers on Dispatchers.Main, and connectivity
 * failures can fall back to the last confirmed license.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.device.DeviceIdentity
import com.lanlavo.orders.update.AppUpdateGate
import com.lanlavo.orders.update.LicenseCheckOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.ranges.coerceIn

/**
 * execute() below blocks the thread this runs on, and only the outcome helpers are switched to
 * Dispatchers.Main, so the caller chooses the dispatcher for the network work.
 */
internal suspend fun OrdersViewModel.runLicenseCheck(
    context: Context,
    onResult: (LicenseCheckOutcome) -> Unit
) {
    // This outer try covers the resolve call and JSON parsing; bootstrap failures are caught by
    // the inner try and never reach it.
    try {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val ip = prefs.getString("manager_ip", "") ?: ""
        val port = prefs.getString("manager_port", "18701") ?: "18701"
        val androidId = DeviceIdentity.getAndroidId(context)
            val model = DeviceIdentity.getDeviceModelLabel()
        // Trimmed and empty when absent; it is sent only when non-blank, so a fresh install
        // resolves by Android ID alone.
        val managerDeviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()

        // Checked before any network call, since the resolve request is keyed on this ID.
        if (androidId.isBlank()) {
            withContext(Dispatchers.Main) {
                notifyMissingAndroidId(onResult)
            }
            return
        }
        val url = "http://$ip:$port/api/device/resolve"

        // The recovery_* fields carry the identity cached from the last successful check, and each
        // is added only when that cached value exists.
        val body = JsonObject().apply {
            addProperty("android_id", androidId)
            addProperty("app_name", "FastOrder")
                addProperty("device_name", model)
            if (managerDeviceId.isNotBlank()) {
                addProperty("manager_device_id", managerDeviceId)
            }
            // getInt defaults to 0, so a missing or non-positive cached ID leaves out both the ID
            // and its name.
            val knownUserId = prefs.getInt("user_id", 0)
            val knownObjectId = prefs.getInt("object_id", 0)
            if (knownUserId > 0) {
                addProperty("recovery_user_id", knownUserId)
                addProperty("recovery_user_name", prefs.getString("user_name", "") ?: "")
            }
            if (knownObjectId > 0) {
                addProperty("recovery_object_id", knownObjectId)
                addProperty("recovery_object_name", prefs.getString("object_name", "") ?: "")
            }
            val knownValidUntil = prefs.getString("license_valid_until", "") ?: ""
            if (knownValidUntil.isNotBlank()) {
                addProperty("recovery_valid_until", knownValidUntil)
            }
        }

        // The HTTP status is not inspected; the body is always parsed. An empty body makes Gson
        // return null, so every field below takes its default and the result counts as not valid,
        // while a non-JSON body throws into the outer catch.
        val response = RetrofitClient.sharedHttpClient().newCall(
            Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        ).execute()
        val text = response.body?.string().orEmpty()
        val gson = Gson()
        val obj = gson.fromJson(text, JsonObject::class.java)

        // Only an explicit true counts; a missing or null "valid" reads as false.
        val valid = obj?.get("valid")?.asBoolean == true
        val deviceId = obj?.get("device_id")?.asString?.trim().orEmpty()
        val deviceToken = obj?.get("device_token")?.asString ?: ""

        if (!valid) {
            val message = obj?.get("message")?.asString ?: "Невалиден лиценз"
            // Even when the license is rejected, any returned token or ID is stored. Both keys are
            // written together, so a reply with only device_id stores an empty device_token.
            if (deviceToken.isNotBlank() || deviceId.isNotBlank()) {
                prefs.edit()
                    .putString("device_token", deviceToken)
                    .putString("manager_device_id", deviceId)
                    .apply()
            }
            withContext(Dispatchers.Main) {
                notifyInvalidLicense(onResult, message)
            }
            return
        }

        // A valid reply missing either value stores nothing and reports the device as
        // unregistered.
        if (deviceToken.isBlank() || deviceId.isBlank()) {
            withContext(Dispatchers.Main) {
                notifyDeviceNotRegistered(onResult)
            }
            return
        }

        // Stored before the bootstrap fetch, so the pair survives even if everything after this
        // fails.
        prefs.edit()
            .putString("device_token", deviceToken)
            .putString("manager_device_id", deviceId)
            .apply()

        // These resolve values, with defaults 1 and -1, are what every fallback branch below
        // writes when the bootstrap config cannot be applied.
        val userId = obj?.get("user_id")?.asInt ?: 1
        val userName = obj?.get("user_name")?.asString ?: ""
        val objectId = obj?.get("object_id")?.asInt ?: -1
        val objectName = obj?.get("object_name")?.asString ?: ""
        // The expiry always comes from the resolve reply, including in the config branch.
        val validUntil = obj?.get("valid_until")?.asString ?: ""
        // Any failure while applying the bootstrap falls back to the values from the resolve response
        try {
            val bootstrap = api.getBootstrap(deviceId)
            if (bootstrap.isSuccessful && bootstrap.body() != null) {
                val envelope = bootstrap.body()!!
                // An envelope marked invalid skips the config and the version check and takes the
                // resolve fallback instead.
                if (envelope.valid) {
                    envelope.registration?.let {
                        prefs.edit().putString("registration_json", Gson().toJson(it)).apply()
                    }
                    val cfg = envelope.config
                    if (cfg != null) {
                        // Non-positive IDs are dropped, and an empty result falls back to the
                        // config's own object. For example, [0, 3, 5] gives [3, 5], while [] with
                        // objectId 4 gives [4] and [] with objectId 0 stays [].
                        val runtimeDeviceObjectIds = cfg.deviceObjectIds.filter { it > 0 }
                            .ifEmpty { listOfNotNull(cfg.objectId.takeIf { it > 0 }) }
                        // Replication takes priority over the per-object user lock. With
                        // replication on and IDs [3, 5], objectId 5 stays 5 but objectId 7 becomes
                        // 3. With the lock on and allowed IDs [2, 8], objectId 9 becomes 2.
                        val selectedObjectId = when {
                            cfg.sqlReplicationEnabled && runtimeDeviceObjectIds.isNotEmpty() -> {
                                if (cfg.objectId in runtimeDeviceObjectIds) cfg.objectId else runtimeDeviceObjectIds.first()
                            }
                            cfg.lockUsersByObject && cfg.allowedObjectIds.isNotEmpty() -> {
                                if (cfg.objectId in cfg.allowedObjectIds) cfg.objectId else cfg.allowedObjectIds.first()
                            }
                            else -> {
                                cfg.objectId
                            }
                        }
                        // A blank name under replication with several objects becomes a count
                        // label; IDs [3, 5] give "2 обекта". A non-blank name is always kept.
                        val selectedObjectName = when {
                            cfg.sqlReplicationEnabled && runtimeDeviceObjectIds.size > 1 && cfg.objectName.isBlank() -> "${runtimeDeviceObjectIds.size} обекта"
                            else -> cfg.objectName
                        }
                        // Rebuilds the manager address as "ip:port" for the cache check. It runs
                        // before the new object_id is written, so preferences still hold the
                        // previous session's values at that point.
                        val cacheIp = prefs.getString("manager_ip", "")
                        val cachePort = prefs.getString("manager_port", "18701")
                        val managerAddress = "$cacheIp:$cachePort"
                        checkAndInvalidateCache(
                            context,
                            envelope.dataGeneration,
                            selectedObjectId,
                            managerAddress
                        )
                        // The discount is clamped into 0..100, so 150 is stored as 100f and -5 as
                        // 0f. The ID lists are stored comma-joined, with [2, 8] becoming "2,8" and
                        // an empty list "".
                        prefs.edit()
                            .putInt("user_id", cfg.userId)
                            .putString("user_name", cfg.userName)
                            .putInt("object_id", selectedObjectId)
                            .putString("object_name", selectedObjectName)
                            .putString("license_valid_until", validUntil)
                            .putBoolean("vat_included", cfg.vatIncluded)
                            .putInt("work_mode", cfg.workMode)
                            .putFloat("max_discount_percent", cfg.maxDiscountPercent.toFloat().coerceIn(0f, 100f))
                            .putBoolean("lock_users_by_object", cfg.lockUsersByObject)
                            .putBoolean("number_documents_by_object", cfg.numberDocumentsByObject)
                            .putString("allowed_object_ids", cfg.allowedObjectIds.joinToString(","))
                            .putBoolean("allow_price_rules", cfg.allowPriceRules)
                            .putBoolean("allow_edit_sale_price", cfg.allowEditSalePrice)
                            .putBoolean("show_available_quantities", cfg.showAvailableQuantities)
                            .putBoolean("show_cost_prices", cfg.showCostPrices)
                            .putBoolean("sql_replication_enabled", cfg.sqlReplicationEnabled)
                            .putString("device_object_ids", runtimeDeviceObjectIds.joinToString(","))
                            .putString("replication_maps_json", Gson().toJson(cfg.replicationMaps))
                            .apply()
                        // When quantities are hidden, all three store-item maps are emptied so
                        // previously loaded stock does not stay visible.
                        _newOrderState.value = _newOrderState.value.copy(
                            storeItems = if (cfg.showAvailableQuantities) _newOrderState.value.storeItems else emptyMap(),
                            storeItemsGroup = if (cfg.showAvailableQuantities) _newOrderState.value.storeItemsGroup else emptyMap(),
                            storeItemsGlobal = if (cfg.showAvailableQuantities) _newOrderState.value.storeItemsGlobal else emptyMap(),
                            currentUserId = cfg.userId,
                            allowPriceRules = cfg.allowPriceRules,
                            allowEditSalePrice = cfg.allowEditSalePrice,
                            showAvailableQuantities = cfg.showAvailableQuantities,
                            showCostPrices = cfg.showCostPrices,
                            maxDiscountPercent = cfg.maxDiscountPercent.coerceIn(0.0, 100.0),
                            vatIncluded = cfg.vatIncluded,
                            workMode = cfg.workMode
                        )
                    } else {
                        // Without a config, the cached identity comes from the resolve reply.
                        prefs.edit()
                            .putInt("user_id", userId)
                            .putString("user_name", userName)
                            .putInt("object_id", objectId)
                            .putString("object_name", objectName)
                            .putString("license_valid_until", validUntil)
                            .apply()
                    }

                    // The installed app is version 1.30, version code 55
                    val mobileApp = envelope.mobileApp
                    // Any positive required code that differs from 55 stops the flow, whether it
                    // is higher or lower; a matching code or a missing entry clears the stored
                    // requirement at the end of this branch.
                    if (mobileApp != null && mobileApp.requiredVersionCode > 0 && 55 != mobileApp.requiredVersionCode) {
                        AppUpdateGate.storeRequirement(
                            prefs,
                            mobileApp.requiredVersionCode,
                            mobileApp.requiredVersionName
                        )
                        // A blank version name is replaced by a generic word so the title still
                        // reads, for example "… (код 57)".
                        val requiredName = mobileApp.requiredVersionName.ifBlank { "версия" }
                        val requiredTitle = "$requiredName (код ${mobileApp.requiredVersionCode})"
                        // A required code of 57 selects the message asking for a newer install,
                        // while 50 selects the one saying the app is ahead of the manager.
                        val message = if (55 < mobileApp.requiredVersionCode) {
                            "Мениджърът изисква по-нова версия на FastOrder: $requiredTitle. " +
                                "Текуща инсталация: 1.30 (55). " +
                                "Изтеглете и инсталирайте актуализацията за изравняване на версиите. " +
                                "Започнатата поръчка остава като чернова."
                        } else {
                            "FastOrder е с по-нова версия от тази в Мениджъра. " +
                                "Мениджърът е на $requiredTitle, а приложението е 1.30 (55). " +
                                "Изравнете към версията на Мениджъра за съвместимост."
                        }
                        withContext(Dispatchers.Main) {
                            checkLicenseUpdateRequired(onResult, message, mobileApp)
                        }
                        // Returning here skips the online timestamp and the normal gate outcome.
                        return
                    }
                    AppUpdateGate.clearRequirement(prefs)
                } else {
                    prefs.edit()
                        .putInt("user_id", userId)
                        .putString("user_name", userName)
                        .putInt("object_id", objectId)
                        .putString("object_name", objectName)
                        .putString("license_valid_until", validUntil)
                        .apply()
                }
            } else {
                // Used when the bootstrap request is unsuccessful or its body is null.
                prefs.edit()
                    .putInt("user_id", userId)
                    .putString("user_name", userName)
                    .putInt("object_id", objectId)
                    .putString("object_name", objectName)
                    .putString("license_valid_until", validUntil)
                    .apply()
            }
        } catch (e: Exception) {
            // Any exception after getBootstrap, including one from the cache check, lands here.
            // Values written before the throw, such as registration_json, stay stored.
            prefs.edit()
                .putInt("user_id", userId)
                .putString("user_name", userName)
                .putInt("object_id", objectId)
                .putString("object_name", objectName)
                .putString("license_valid_until", validUntil)
                .apply()
        }
        // Recorded only after a valid resolve that did not end in an update requirement, whether
        // or not the bootstrap was applied.
        prefs.edit().putLong("license_last_online_ok_ms", System.currentTimeMillis()).apply()

        withContext(Dispatchers.Main) {
            checkLicenseGateOutcome(context, onResult)
        }
    } catch (e: Exception) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // The cached license is used only when both helpers agree on the failure and the stored
        // state; every other failure goes to the error outcome.
        if (isLicenseConnectivityFailure(e) && canUseCachedLicense(prefs)) {
            // The stored expiry is trimmed, and a blank one selects the message that has no date
            // in it.
            val cachedExpiry = prefs.getString("license_valid_until", "")?.trim().orEmpty()
            val message = if (cachedExpiry.isNotEmpty()) {
                "Няма връзка с мениджъра. Продължава се с последно потвърден лиценз (до $cachedExpiry)."
            } else {
                "Няма връзка с мениджъра. Офлайн режим (лицензът е потвърден при последна връзка)."
            }
            withContext(Dispatchers.Main) {
                checkLicenseGateMessage(context, onResult, message)
            }
        } else {
            withContext(Dispatchers.Main) {
                checkLicenseErrorOutcome(onResult, e)
            }
        }
    }
}
