package com.lanlavo.orders.util

import android.app.ActivityManager
import android.content.Context

/**
 * Съвет след теста на връзката: колко артикула има каталогът на Мениджъра и дали устройството
 * има памет за него.
 */
object CatalogDeviceAdvice {

    /** От толкова артикула нагоре каталогът е голям за устройство с малко памет. */
    private const val LARGE_CATALOG_GOODS = 20_000

    /** Под толкова MB памет за приложението устройството се смята за слабо. */
    private const val LOW_MEMORY_CLASS_MB = 192

    /** Празен текст, когато Мениджърът не е дал броя артикули. */
    fun buildAdviceBlock(context: Context, goodsCount: Int?): String {
        if (goodsCount == null) return ""
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryClassMb = am?.memoryClass ?: 0
        val lowMemory = am?.isLowRamDevice == true || memoryClassMb in 1 until LOW_MEMORY_CLASS_MB
        val sb = StringBuilder("Артикули в каталога: $goodsCount.")
        if (goodsCount >= LARGE_CATALOG_GOODS && lowMemory) {
            sb.append(
                "\nКаталогът е голям за това устройство ($memoryClassMb MB памет за приложението): " +
                    "зареждането и търсенето може да са бавни. Препоръчва се устройство с повече памет.",
            )
        }
        return sb.toString()
    }
}
