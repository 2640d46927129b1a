package com.lanlavo.orders.util

import android.app.Application
import android.os.Process
import kotlin.concurrent.thread

/** Keeps the last 5000 lines of this process's log for the diagnostic export. */
object DiagnosticLogBuffer {
    private const val MAX_LINES = 5000
    private val lines = ArrayDeque<String>()
    @Volatile
    private var started = false

    fun start(application: Application) {
        synchronized(this) {
            if (started) return
            started = true
        }
        thread(name = "diagnostic-log", isDaemon = true) {
            // Where logcat cannot be run, the buffer stays empty and the export says so.
            runCatching {
                val proc = ProcessBuilder("logcat", "-v", "time", "--pid=${Process.myPid()}")
                    .redirectErrorStream(true)
                    .start()
                proc.inputStream.bufferedReader().forEachLine { line ->
                    synchronized(lines) {
                        lines.addLast(line)
                        if (lines.size > MAX_LINES) lines.removeFirst()
                    }
                }
            }
        }
    }

    fun readTail(): String = synchronized(lines) {
        if (lines.isEmpty()) "" else lines.joinToString("\n", postfix = "\n")
    }
}
