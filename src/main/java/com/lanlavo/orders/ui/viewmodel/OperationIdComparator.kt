/*
 * Orders OperationDTO values by ascending id, comparing the two ids with compareValues.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.OperationDTO

class OperationIdComparator : Comparator<OperationDTO> {
    override fun compare(a: OperationDTO, b: OperationDTO): Int = compareValues(a.id, b.id)
}
