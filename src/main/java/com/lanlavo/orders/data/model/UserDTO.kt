package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Отговор от GET /api/proxy/users – потребители.
 * Всички полета имат стойност по подразбиране, така Gson ползва конструктора и липсващо поле я получава.
 */
data class UserDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    /** Ниво на потребителя, 0 по подразбиране */
    @SerializedName("user_level", alternate = ["userlevel", "userLevel"]) val userLevel: Int = 0,
    /** group_id: -1 = няма група */
    @SerializedName("group_id") val groupId: Int = -1,
    /** Изтрит потребител */
    @SerializedName("deleted") val deleted: Boolean = false
)
