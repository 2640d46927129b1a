package com.lanlavo.orders.device
