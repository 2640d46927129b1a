/*
 * Subclassing TypeToken keeps List<ItemDTO> available at runtime, so Gson can deserialize a typed
 * list.
 */
package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.ItemDTO

class ItemListType : TypeToken<List<ItemDTO>>()
