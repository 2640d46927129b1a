/*
 * Entry point of the stand-ins (not the real manager server or printer): starts the manager server
 * stand-in and the LAN receipt-printer stand-in until the process is stopped.
 * Arguments: [http port (18701)] [printer port (9100)] [printer output file (stubs-printer.bin)]
 */
package com.lanlavo.stubs

import java.io.File

fun main(args: Array<String>) {
    val httpPort = args.getOrNull(0)?.toInt() ?: 18701
    val printerPort = args.getOrNull(1)?.toInt() ?: 9100
    val printerFile = File(args.getOrNull(2) ?: "stubs-printer.bin")
    val manager = ManagerStandIn.start(httpPort)
    val printer = PrinterStandIn.start(printerPort, printerFile)
    println("Мениджър (заместител): http://127.0.0.1:${manager.port}/  база ${manager.data.databaseName}")
    println("Принтер (заместител): 127.0.0.1:${printer.port} -> ${printerFile.absolutePath}")
    Runtime.getRuntime().addShutdownHook(Thread {
        printer.stop()
        manager.stop()
    })
    Thread.currentThread().join()
}
