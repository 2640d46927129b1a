/*
 * Type token that lets Gson parse JSON arrays into a List<UserDTO> with typed elements.
 */
package com.lanlavo.orders.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.UserDTO

class UserListType : TypeToken<List<UserDTO>>()
