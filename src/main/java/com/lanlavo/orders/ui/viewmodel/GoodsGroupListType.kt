/*
 * Gives Gson the full List<GoodsGroupDTO> type at runtime, which generic erasure would otherwise
 * lose.
 */
package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.GoodsGroupDTO

class GoodsGroupListType : TypeToken<List<GoodsGroupDTO>>()
