package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.LocationDTO

/**
 * Keeps List<LocationDTO> at runtime so Gson builds typed elements despite erasure.
 */
class OrdersViewModelReadOfflineMasterData1LocationsType1 : TypeToken<List<LocationDTO>>()
