/*
 * Stand-in for a LAN receipt printer (a device, not a real printer): a TCP listener that appends
 * every byte it receives to a file and says how many came. It never answers.
 */
package com.lanlavo.stubs

import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.atomic.AtomicLong

class PrinterStandIn private constructor(
    private val socket: ServerSocket,
    val file: File
) {
    private val total = AtomicLong()
    private val acceptThread = Thread({ acceptLoop() }, "printer-stand-in")

    /** Портът, на който слуша (свободен, ако е стартиран с 0). */
    val port: Int get() = socket.localPort

    /** Всички получени байтове досега. */
    fun bytesReceived(): Long = total.get()

    fun stop() {
        socket.close()
        acceptThread.join(2_000)
    }

    private fun acceptLoop() {
        while (!socket.isClosed) {
            val client = try {
                socket.accept()
            } catch (_: SocketException) {
                return
            }
            Thread({ receive(client) }, "printer-stand-in-conn").apply { isDaemon = true }.start()
        }
    }

    private fun receive(client: Socket) {
        var count = 0L
        client.use { c ->
            val input = c.getInputStream()
            val buf = ByteArray(4096)
            while (true) {
                val n = try {
                    input.read(buf)
                } catch (_: SocketException) {
                    -1
                }
                if (n < 0) break
                synchronized(file) {
                    FileOutputStream(file, true).use { it.write(buf, 0, n) }
                    total.addAndGet(n.toLong())
                }
                count += n
            }
        }
        println("Принтер: получени $count байта (общо ${total.get()}) -> ${file.path}")
    }

    companion object {
        /** Слуша на 127.0.0.1:[port] (0 = свободен порт) и добавя получените байтове към [file]. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, file: File): PrinterStandIn {
            file.absoluteFile.parentFile?.mkdirs()
            if (!file.exists()) file.createNewFile()
            val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
            return PrinterStandIn(server, file).also { it.acceptThread.isDaemon = true; it.acceptThread.start() }
        }
    }
}
