/*
 * Orders partners by company name, and compareValues puts null names first.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.PartnerDTO

class PartnerCompanyComparator : Comparator<PartnerDTO> {
    override fun compare(a: PartnerDTO, b: PartnerDTO): Int = compareValues(a.company, b.company)
}
