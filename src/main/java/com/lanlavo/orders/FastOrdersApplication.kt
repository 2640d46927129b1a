/*
 * Application subclass that sets up user preferences and then starts the diagnostic log buffer at
 * process start.
 */
package com.lanlavo.orders

import android.app.Application

import com.lanlavo.orders.util.AppUserPreferences
import com.lanlavo.orders.util.DiagnosticLogBuffer

class FastOrdersApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppUserPreferences.ensureOnAppStart(this)
        DiagnosticLogBuffer.start(this)
    }
}
