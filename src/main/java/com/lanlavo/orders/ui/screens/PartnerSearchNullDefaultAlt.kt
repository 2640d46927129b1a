package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.data.model.PartnerDTO

/**
 * Behaves exactly like PartnerSearchNullDefault: every partner maps to null.
 */
internal val PartnerSearchNullDefaultAlt: (PartnerDTO) -> Nothing? = { _ -> null }
