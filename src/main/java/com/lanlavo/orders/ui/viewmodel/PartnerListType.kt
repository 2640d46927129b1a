package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.PartnerDTO

/**
 * Keeps List<PartnerDTO> at runtime so Gson builds typed elements despite erasure.
 */
class PartnerListType : TypeToken<List<PartnerDTO>>()
