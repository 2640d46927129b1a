package com.lanlavo.orders.util

/** Отметки у кода товара: галочка при совпадении с продажей по заказу; красный квадрат при сильно недостаточной продаже. */
enum class QtyMatchTick { None, Match, Warning, Moderate, Severe }
