/*
 * Connects to a Bluetooth device by address over an RFCOMM socket and reads barcodes from it on a
 * background thread, passing each code and any error to callbacks on the main thread. start()
 * first ends any earlier session. The worker then checks the permission, the adapter and whether
 * Bluetooth is on, connects, and polls the input stream. Bytes collect until a CR or LF arrives or
 * until no new bytes come for the flush timeout. stop() interrupts the worker and closes the
 * socket, which unblocks a pending connect or read; the socket field is shared between the
 * caller's thread and the worker.
 */
package com.lanlavo.orders.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Bluetooth Classic SPP четец на баркод.
 * Чете поток от данни; край на кода = LF/CR или пауза без нови байтове.
 */
class BluetoothSppBarcodeReader(private val appContext: Context) {

    /**
     * Volatile because the worker writes it while stop() reads and closes it from the caller's
     * thread.
     */
    @Volatile
    private var socket: BluetoothSocket? = null
    private var worker: Thread? = null

    /**
     * The address is trimmed; a blank one still stops the earlier session but starts nothing and
     * calls no callback.
     */
    fun start(deviceAddress: String, onBarcode: (String) -> Unit, onError: ((String) -> Unit)? = null) {
        stop()
        val addr = deviceAddress.trim()
        if (addr.isEmpty()) return

        worker = thread(name = "bt-spp-barcode") {
            // A local copy lets finally close exactly the socket this thread opened, even if the
            // field is replaced meanwhile.
            var opened: BluetoothSocket? = null
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    postMain { onError?.invoke("Липсва разрешение Bluetooth.") }
                    return@thread
                }

                val adapter = bluetoothAdapter(appContext) ?: run {
                    postMain { onError?.invoke("Bluetooth не е наличен.") }
                    return@thread
                }

                if (!adapter.isEnabled) {
                    postMain { onError?.invoke("Включете Bluetooth.") }
                    return@thread
                }

                // An invalid address makes getRemoteDevice throw, and that error reaches onError
                // through the catch below.
                val s = adapter.getRemoteDevice(addr).createRfcommSocketToServiceRecord(SppUuid)
                opened = s
                socket = s
                // connect() blocks until it succeeds or fails; closing the socket from stop()
                // makes it throw.
                s.connect()

                val input = s.inputStream
                val buf = ByteArray(256)
                val line = ByteArrayOutputStream()
                // The zero start never causes a flush, because the line stays empty until a byte
                // arrives and sets this time.
                var lastByteAt = 0L

                while (!Thread.currentThread().isInterrupted) {
                    // Polling available() keeps read() from blocking, so the loop keeps checking
                    // the interrupt flag and the pause timeout.
                    val available = input.available()
                    if (available <= 0) {
                        val now = System.currentTimeMillis()
                        // Без край на ред: кодът се изпраща след пауза без нови байтове
                        if (line.size() > 0 && now - lastByteAt >= FlushTimeoutMs) {
                            val code = line.toString(Charsets.UTF_8).trim()
                            line.reset()
                            if (code.isNotEmpty()) {
                                postMain { onBarcode(code) }
                            }
                        }
                        Thread.sleep(IdlePollMs)
                        continue
                    }

                    val n = input.read(buf, 0, minOf(buf.size, available))
                    // End of stream ends the loop normally, so no error is reported; finally then
                    // closes the socket.
                    if (n < 0) break
                    for (i in 0 until n) {
                        // Masking turns the signed byte into 0..255 so it compares correctly with
                        // LF and CR. Bytes are buffered raw, so a multi-byte UTF-8 character split
                        // across reads still decodes whole.
                        val b = buf[i].toInt() and 0xFF
                        lastByteAt = System.currentTimeMillis()
                        when {
                            // With a CR LF ending, the CR sends the code and the LF then finds an
                            // empty line, which is dropped.
                            b == LF || b == CR -> {
                                val code = line.toString(Charsets.UTF_8).trim()
                                line.reset()
                                if (code.isNotEmpty()) {
                                    postMain { onBarcode(code) }
                                }
                            }
                            else -> line.write(b)
                        }
                    }
                }
            } catch (e: Exception) {
                // stop() прекъсва нишката преди да затвори сокета; прекъснат sleep изчиства флага
                if (!Thread.currentThread().isInterrupted && e !is InterruptedException) {
                    // If the exception has no message, a generic scanner error text is sent.
                    postMain { onError?.invoke(e.message ?: "Грешка при Bluetooth скенер.") }
                }
            } finally {
                try {
                    opened?.close()
                } catch (_: Exception) {
                }
                // Нулира се само ако междувременно не е отворен нов сокет
                if (socket === opened) {
                    socket = null
                }
            }
        }
    }

    fun stop() {
        // The old thread is not joined, so its finally block may run after a new start(); the
        // identity check there keeps it from clearing the new socket.
        worker?.interrupt()
        worker = null
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
    }

    private fun postMain(block: () -> Unit) {
        // Every callback, including errors, runs on the main thread; a new Handler is made for
        // each post.
        Handler(Looper.getMainLooper()).post(block)
    }

    private companion object {
        const val LF = 0x0A
        const val CR = 0x0D
        /**
         * In milliseconds, compared with the difference between two System.currentTimeMillis()
         * values.
         */
        const val FlushTimeoutMs = 120
        const val IdlePollMs = 30L

        val SppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Returns null when the device has no Bluetooth adapter, which start() reports as
         * Bluetooth being unavailable.
         */
        private fun bluetoothAdapter(context: Context): BluetoothAdapter? {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            return manager.adapter
        }
    }
}
