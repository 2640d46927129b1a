/*
 * Scanner screen that locks the camera capture activity to portrait orientation.
 */
package com.lanlavo.orders.scan

import android.content.pm.ActivityInfo
import android.os.Bundle

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Requested before super.onCreate so the capture screen starts in portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
    }
}
