package com.lanlavo.orders.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanlavo.orders.data.model.CreatePartnerFromBulstatRequestDTO
import com.lanlavo.orders.data.model.CreatePartnerRequestDTO
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PartnerLookupInfoDTO
import com.lanlavo.orders.data.model.PartnerLookupRequestDTO
import com.lanlavo.orders.util.ApiErrorMessages
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val EMPTY_BULSTAT_MESSAGE = "Въведете ЕИК/БУЛСТАТ."

/**
 * Създава контрагент, въведен на ръка. При успех той влиза в списъка (подреден по фирма) и се
 * избира за поръчката. [onResult] получава успеха и съобщението, на главната нишка.
 */
fun OrdersViewModel.createPartner(request: CreatePartnerRequestDTO, onResult: (Boolean, String) -> Unit) {
    viewModelScope.launch {
        try {
            val response = withContext(Dispatchers.IO) { api.createPartner(request) }
            if (!response.isSuccessful) {
                onResult(false, ApiErrorMessages.fromResponse(response))
                return@launch
            }
            val body = response.body()
            val partner = body?.partner
            if (body?.ok == true && partner != null) {
                addCreatedPartner(partner, PartnerCompanyComparator())
            }
            onResult(body?.ok == true, body?.message?.ifBlank { null } ?: "Контрагентът е създаден.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onResult(false, "Грешка при създаване: ${e.message}")
        }
    }
}

/**
 * Търси данните на фирмата по ЕИК/БУЛСТАТ, без да я създава. Празен ЕИК се отказва без заявка.
 * [onResult] получава намереното (или null) и съобщението.
 */
fun OrdersViewModel.lookupPartner(bulstat: String, onResult: (PartnerLookupInfoDTO?, String) -> Unit) {
    val clean = bulstat.trim()
    if (clean.isEmpty()) {
        onResult(null, EMPTY_BULSTAT_MESSAGE)
        return
    }
    viewModelScope.launch {
        try {
            val response = withContext(Dispatchers.IO) { api.lookupPartner(PartnerLookupRequestDTO(clean)) }
            if (!response.isSuccessful) {
                onResult(null, ApiErrorMessages.fromResponse(response))
                return@launch
            }
            val body = response.body()
            onResult(body?.lookup?.takeIf { body.found }, body?.message.orEmpty())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onResult(null, "Грешка при търсене: ${e.message}")
        }
    }
}

/**
 * Създава контрагент от данните към ЕИК/БУЛСТАТ; при успех той влиза в списъка (подреден по
 * фирма) и се избира. Празен ЕИК се отказва без заявка.
 */
fun OrdersViewModel.createPartnerFromBulstat(bulstat: String, userId: Int, objectId: Int, onResult: (Boolean, String) -> Unit) {
    val clean = bulstat.trim()
    if (clean.isEmpty()) {
        onResult(false, EMPTY_BULSTAT_MESSAGE)
        return
    }
    viewModelScope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                api.createPartnerFromBulstat(CreatePartnerFromBulstatRequestDTO(bulstat = clean, userId = userId, objectId = objectId))
            }
            if (!response.isSuccessful) {
                onResult(false, ApiErrorMessages.fromResponse(response))
                return@launch
            }
            val body = response.body()
            val partner = body?.partner
            if (body?.ok == true && partner != null) {
                addCreatedPartner(partner, PartnerCompanyComparator())
            }
            onResult(body?.ok == true, body?.message?.ifBlank { null } ?: "Контрагентът е създаден.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onResult(false, "Грешка при създаване: ${e.message}")
        }
    }
}

/** Новият контрагент влиза в списъка, подреден отново по фирма, и се избира за поръчката. */
private fun OrdersViewModel.addCreatedPartner(partner: PartnerDTO, byCompany: Comparator<PartnerDTO>) {
    val s = _newOrderState.value
    _newOrderState.value = s.copy(
        partners = (s.partners.filter { it.id != partner.id } + partner).sortedWith(byCompany)
    )
    selectPartner(partner)
}
