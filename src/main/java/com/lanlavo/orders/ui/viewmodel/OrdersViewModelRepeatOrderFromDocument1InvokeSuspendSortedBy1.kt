package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.OperationDTO

/**
 * Orders operations by ascending id; equal ids compare as zero.
 */
class OrdersViewModelRepeatOrderFromDocument1InvokeSuspendSortedBy1<T> : Comparator<OperationDTO> {
    override fun compare(a: OperationDTO, b: OperationDTO): Int = compareValues(a.id, b.id)
}
