/*
 * Captures List<NomenclatureGroupDTO> as a runtime type token for Gson parsing calls.
 */
package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.NomenclatureGroupDTO

class NomenclatureGroupListType : TypeToken<List<NomenclatureGroupDTO>>()
