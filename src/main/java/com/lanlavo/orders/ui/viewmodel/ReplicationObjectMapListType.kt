/*
 * Lets Gson deserialize JSON arrays into List<ReplicationObjectMapDTO> despite type erasure.
 */
package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.ReplicationObjectMapDTO

class ReplicationObjectMapListType : TypeToken<List<ReplicationObjectMapDTO>>()
