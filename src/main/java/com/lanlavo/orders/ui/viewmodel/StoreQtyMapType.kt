/*
 * Token for Map<String, Double>; JSON object keys are always strings, so the keys stay strings
 * here.
 */
package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken

class StoreQtyMapType : TypeToken<Map<String, Double>>()
