package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.PartnersGroupDTO

/**
 * Keeps List<PartnersGroupDTO> at runtime so Gson builds typed elements despite erasure.
 */
class PartnersGroupListType : TypeToken<List<PartnersGroupDTO>>()
