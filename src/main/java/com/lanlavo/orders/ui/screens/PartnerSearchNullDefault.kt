/*
 * Returns null for any partner, fitting PartnerSearchItemContentType as its contentType.
 */
package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.data.model.PartnerDTO

internal val PartnerSearchNullDefault: (PartnerDTO) -> Nothing? = { _ -> null }
