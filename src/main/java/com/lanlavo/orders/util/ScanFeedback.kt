/*
 * Plays an error signal for a failed scan: two short negative-acknowledge tones, plus a double
 * vibration when a context is passed. The tones are scheduled on the main looper, so the second
 * beep plays about 320 ms after the call and the generator is released about 640 ms after it.
 * Errors in the tone and vibration paths are caught and ignored, so a device without sound or a
 * vibrator simply gives less feedback.
 */
package com.lanlavo.orders.util

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Сигнал ошибки скана: тон и, если передан context, вибрация. */
fun playScanErrorBeep(context: android.content.Context? = null) {
    playErrorTonePattern()
    context?.let { playErrorVibrationPattern(it) }
}

/** Двойной короткий тон ошибки; при сбое потока будильника — через поток уведомлений. */
private fun playErrorTonePattern() {
    val handler = Handler(Looper.getMainLooper())
    try {
        // If creating the alarm-stream generator or starting its first tone throws, the catch
        // builds a new generator on the notification stream and repeats the same schedule.
        val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 280)
        handler.postDelayed({
            try { toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 280) } catch (_: Exception) {}
            // Release comes 320 ms after the second 280 ms tone, so the tone has finished before
            // the generator is freed.
            handler.postDelayed({ try { toneGenerator.release() } catch (_: Exception) {} }, 320)
        }, 320)
    } catch (_: Exception) {
        try {
            val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 280)
            handler.postDelayed({
                try { toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 280) } catch (_: Exception) {}
                handler.postDelayed({ try { toneGenerator.release() } catch (_: Exception) {} }, 320)
            }, 320)
        } catch (_: Exception) { }
    }
}

@Suppress("DEPRECATION")
private fun playErrorVibrationPattern(context: android.content.Context) {
    try {
        // From Android 12 (S) the vibrator comes from VibratorManager; older versions use the
        // deprecated VIBRATOR_SERVICE, which is why the function suppresses deprecation warnings.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        } else {
            context.getSystemService(android.content.Context.VIBRATOR_SERVICE) as? Vibrator
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            // Timings are in ms: wait 0, vibrate 200, pause 80, vibrate 200; each amplitude lines
            // up with its segment, 255 being full strength, and -1 means the waveform does not
            // repeat.
            val pattern = longArrayOf(0, 200, 80, 200)
            val amplitudes = intArrayOf(0, 255, 0, 255)
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1))
        }
    } catch (_: Throwable) { }
}
