/*
 * Carries the generic type List<LocationDTO>, so Gson builds a list of LocationDTO objects instead
 * of raw maps.
 */
package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.LocationDTO

class LocationListType : TypeToken<List<LocationDTO>>()
