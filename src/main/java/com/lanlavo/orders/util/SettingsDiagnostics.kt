/*
 * Runs the settings-screen checks. It asks the manager's HTTP API for database information and
 * device registration. It also sends test or caller-supplied ESC/POS bytes to a thermal printer
 * over Bluetooth RFCOMM or a plain TCP socket. Bluetooth paths check permission and open an RFCOMM
 * socket, falling back to an insecure one, then either send the payload as acknowledged packets
 * built by datecsWrapPacket and read by readDatecsPacket, or write it raw; when neither mode is
 * forced, a status probe decides. Results come back as message strings, null or
 * PrinterSetupResult, and every method here blocks on network I/O and Thread.sleep, so it belongs
 * off the main thread.
 */
package com.lanlavo.orders.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Диагностика от настройките: връзка с мениджъра и печат / връзка с принтер (тест).
 */
object SettingsDiagnostics {

    /**
     * Result of fetchManagerInfo. Either field is null when the server omitted it or sent a JSON
     * null; goodsCount is also null for a negative or non-numeric value.
     */
    data class ManagerInfoSnapshot(
        val databaseName: String?,
        val goodsCount: Int?,
    )

    /** RAW ESC/POS тест — не Datecs протокола (DIP Sw4). */
    private fun buildThermalTestPayload(
        escPosCodePage: String = ThermalEscPosProfile.CP_1251_DATECS,
        printerName: String = "",
    ): ByteArray {
        /**
         * Builds the test page in memory. A fixed ASCII header comes first and never depends on
         * the code page. Then, inside a try, come an ESC t table selection, the trimmed printer
         * name and two fixed lines of non-ASCII letters, all encoded with that code page, so the
         * printout shows whether the chosen table renders them.
         */
        val baos = ByteArrayOutputStream()
        baos.write(byteArrayOf())
        baos.write("FastOrder\nPrinter test OK\n".toByteArray(Charsets.US_ASCII))
        baos.write(byteArrayOf())
        baos.write(0x0A)
        try {
            // ESC t n (bytes 0x1B 0x74 n) selects the printer's character table. The number from
            // escTCodePage is clamped to 0..255 so it fits the single byte n: 300 becomes 255 and
            // -1 becomes 0. Values above 127 keep their bit pattern through toByte.
            baos.write(byteArrayOf(0x1B, 0x74, ThermalEscPosProfile.escTCodePage(escPosCodePage).coerceIn(0, 255).toByte()))
            val printerLatin = printerName.trim()
            // The name line is written even when the name is blank, giving a bare CRLF; it goes
            // through the same encoder as the letter lines.
            baos.write(ThermalEscPosProfile.encode("${printerLatin}\r\n", escPosCodePage))
            baos.write(
                ThermalEscPosProfile.encode(
                    "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042c\u042e\u042f\r\n",
                    escPosCodePage,
                ),
            )
            baos.write(ThermalEscPosProfile.encode("\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044c\u044e\u044f\r\n", escPosCodePage))
            baos.write(byteArrayOf())
            baos.write(0x0A)
        } catch (_: Throwable) { }
        return baos.toByteArray()
    }

    /**
     * Header byte 0 carries the channel. Replies set the 0x80 flag there, so a reply on channel 1
     * must start with 0x81 (0x80 or 0x01), which both the probe and the send loop check.
     */
    private const val DATECS_CHANNEL_PRINTER = 0x01
    private const val DATECS_RESPONSE_FLAG = 0x80
    /**
     * Command byte values: 0x02 carries print data and 0x04 asks for status with an empty body.
     */
    private const val DATECS_CMD_SEND_DATA = 0x02
    private const val DATECS_CMD_GET_STATUS = 0x04

    /**
     * The packet is four header bytes [channel, command, length high, length low] followed by the
     * data. Example: channel 1, command 0x02 and three data bytes give 01 02 00 03 followed by
     * those bytes. Data over 2048 bytes fails the require with IllegalArgumentException.
     */
    private fun datecsWrapPacket(channel: Int, command: Int, data: ByteArray): ByteArray {
        require(data.size <= 2048) { "Datecs packet data max 2048" }
        val packet = ByteArray(4 + data.size)
        // Masking with 0x7F keeps the 0x80 flag clear on outgoing packets, since replies are
        // recognised by that bit.
        packet[0] = (channel and 0x7F).toByte()
        packet[1] = command.toByte()
        packet[2] = ((data.size shr 8) and 0xFF).toByte()
        packet[3] = (data.size and 0xFF).toByte()
        System.arraycopy(data, 0, packet, 4, data.size)
        return packet
    }

    /**
     * Reaches the private mSocket field by reflection and sets soTimeout on it when it is a
     * LocalSocket. If the field is missing, inaccessible or of another type, runCatching or the
     * safe cast leaves the timeout unchanged and nothing is reported.
     */
    private fun applyBluetoothReadTimeoutMs(socket: BluetoothSocket, ms: Int) {
        runCatching {
            val field = BluetoothSocket::class.java.getDeclaredField("mSocket")
            field.isAccessible = true
            (field.get(socket) as? android.net.LocalSocket)?.soTimeout = ms
        }
    }

    /**
     * Reads exactly one reply packet, a 4-byte header followed by the body length it announces,
     * and returns header and body together.
     */
    private fun readDatecsPacket(inp: InputStream): ByteArray {
        val header = ByteArray(4)
        var readHeader = 0
        // read may return fewer bytes than requested, so header and body are each filled in a
        // loop; a negative count means the stream ended and becomes an IOException.
        while (readHeader < 4) {
            val n = inp.read(header, readHeader, 4 - readHeader)
            if (n < 0) throw IOException("EOF \u043f\u0440\u0438 \u0447\u0435\u0442\u0435\u043d\u0435 \u043d\u0430 Datecs \u0437\u0430\u0433\u043b\u0430\u0432\u043a\u0430")
            readHeader += n
        }
        // The length is bytes 2 and 3 read as an unsigned big-endian number. Header 81 00 01 04
        // gives (1 shl 8) or 4 = 260, so the returned array holds 264 bytes.
        val len = ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
        // Rejecting lengths over 4096 bounds the allocation below before any body byte is read.
        if (len > 4096) throw IOException("Datecs \u043f\u0430\u043a\u0435\u0442 \u0442\u0432\u044a\u0440\u0434\u0435 \u0434\u044a\u043b\u044a\u0433")
        val packet = ByteArray(4 + len)
        System.arraycopy(header, 0, packet, 0, 4)
        var readBody = 0
        while (readBody < len) {
            val n = inp.read(packet, 4 + readBody, len - readBody)
            if (n < 0) throw IOException("EOF \u043f\u0440\u0438 Datecs \u0434\u0430\u043d\u043d\u0438")
            readBody += n
        }
        return packet
    }

    /** Проверка дали принтерът е в Datecs protocol mode (DIP Sw4=ON). */
    private fun datecsProbeProtocolMode(socket: BluetoothSocket): Boolean {
        // Sets a short 800 ms read timeout, if the reflective setter takes effect, so a printer
        // that sends no reply makes readDatecsPacket throw and the probe return false quickly.
        applyBluetoothReadTimeoutMs(socket, 800)
        val inp = socket.inputStream
        val out = socket.outputStream
        // Sends a status request with no body, i.e. the four bytes 01 04 00 00.
        out.write(datecsWrapPacket(DATECS_CHANNEL_PRINTER, DATECS_CMD_GET_STATUS, ByteArray(0)))
        out.flush()
        // Any read failure, including a timeout or EOF, counts as no packet-mode answer and yields
        // false.
        val resp = try {
            readDatecsPacket(inp)
        } catch (_: Exception) {
            return false
        }
        if (resp.isEmpty()) return false
        if ((resp[0].toInt() and 0xFF) != (DATECS_RESPONSE_FLAG or DATECS_CHANNEL_PRINTER)) return false
        // Byte 1 of the reply is taken as the status, and the probe succeeds only when its bit 0
        // is clear: 0x00 or 0x02 pass, 0x01 fails.
        val status = resp[1].toInt() and 0xFF
        return (status and 0x01) == 0
    }

    /** Печат на пакети в Datecs protocol mode; false, ако принтерът не отговаря в този режим. */
    private fun tryDatecsProtocolPrint(socket: BluetoothSocket, payload: ByteArray, skipProbe: Boolean = false): Boolean {
        // With skipProbe the caller asserts packet mode, and the status request is not sent at
        // all.
        if (!skipProbe && !datecsProbeProtocolMode(socket)) return false
        // Acknowledgements get a 4 s read timeout, longer than the probe's, because each one
        // follows a full chunk.
        applyBluetoothReadTimeoutMs(socket, 4000)
        val inp = socket.inputStream
        val out = socket.outputStream
        var offset = 0
        // Splits the payload into chunks of at most 1800 bytes, under the 2048 limit in
        // datecsWrapPacket, and waits for each acknowledgement before sending the next. Example:
        // 4000 bytes go out as 1800, 1800 and 400. An empty payload sends nothing and returns
        // true.
        while (offset < payload.size) {
            val chunkEnd = minOf(offset + 1800, payload.size)
            out.write(
                datecsWrapPacket(
                    DATECS_CHANNEL_PRINTER,
                    DATECS_CMD_SEND_DATA,
                    payload.copyOfRange(offset, chunkEnd),
                ),
            )
            out.flush()
            // A failed or timed-out read throws out of this method; both callers wrap the call in
            // runCatching and treat a throw as false.
            val resp = readDatecsPacket(inp)
            if (resp.isEmpty()) return false
            if ((resp[0].toInt() and 0xFF) != (DATECS_RESPONSE_FLAG or DATECS_CHANNEL_PRINTER)) return false
            // Same rule as the probe: an acknowledgement with bit 0 of byte 1 set stops the loop
            // with false.
            if ((resp[1].toInt() and 0x01) != 0) return false
            offset = chunkEnd
        }
        // Pauses 400 ms before reporting success; callers close the socket right after this
        // returns.
        Thread.sleep(400)
        return true
    }

    /**
     * Writes the whole payload without framing, flushes, then waits 450 ms; the callers that own a
     * socket close it right after this returns.
     */
    private fun writeRawThermalPayload(out: OutputStream, payload: ByteArray) {
        out.write(payload)
        out.flush()
        Thread.sleep(450)
    }

    /**
     * Sends the default test page, with the default code page and no printer name.
     */
    private fun writeRawThermalTest(out: OutputStream) {
        writeRawThermalPayload(out, buildThermalTestPayload())
    }

    /**
     * Routes by printer type, compared case-insensitively under Locale.US. "BLUETOOTH" treats the
     * address as a MAC; every other value, including a blank one, treats it as host or host:port
     * on the LAN. Returns null on success, otherwise a message.
     */
    fun sendThermalEscPos(
        context: Context,
        printerType: String,
        address: String,
        data: ByteArray,
        escPosProtocol: String = ThermalEscPosProfile.PROTOCOL_AUTO,
    ): String? = when (printerType.uppercase(Locale.US)) {
        "BLUETOOTH" -> sendBluetoothEscPosPayload(context, address.trim(), data, escPosProtocol)
        else -> sendLanEscPosPayload(address.trim(), data)
    }

    private fun sendBluetoothEscPosPayload(
        context: Context,
        macAddress: String,
        data: ByteArray,
        escPosProtocol: String = ThermalEscPosProfile.PROTOCOL_AUTO,
    ): String? {
        // The runtime BLUETOOTH_CONNECT permission exists only from API 31 (S), so older versions
        // skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return "\u041d\u0443\u0436\u043d\u043e \u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u201eBluetooth\u201c (\u0432\u0440\u044a\u0437\u043a\u0430)."
            }
        }
        // A missing BluetoothManager or adapter, a disabled adapter and a malformed MAC each
        // return their own message before any socket is created.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return "Bluetooth \u043d\u0435 \u0435 \u043d\u0430\u043b\u0438\u0447\u0435\u043d \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u0442\u043e."
        if (!adapter.isEnabled) return "\u0412\u043a\u043b\u044e\u0447\u0435\u0442\u0435 Bluetooth."
        val device = runCatching { adapter.getRemoteDevice(macAddress.trim()) }.getOrElse {
            return "\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u0435\u043d MAC \u0430\u0434\u0440\u0435\u0441."
        }
        val uuid = UUID.fromString("")
        // socket is a var because the fallback replaces it; the finally block closes whichever
        // socket is current at that point.
        var socket: BluetoothSocket = runCatching {
            device.createRfcommSocketToServiceRecord(uuid)
        }.getOrElse {
            return "\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u0435\u043d \u0441\u043e\u043a\u0435\u0442: ${it.message}"
        }
        try {
            try {
                socket.connect()
            } catch (first: Exception) {
                // резервен опит с незащитен RFCOMM сокет; при неуспех се докладва първата грешка
                runCatching { socket.close() }
                // The first socket is closed before the insecure one is created for the same
                // device and UUID.
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                try {
                    socket.connect()
                } catch (_: Exception) {
                    throw first
                }
            }
            // Protocol choice: a forced raw setting never tries packets, and a forced packet
            // setting skips the probe. Otherwise the probe decides. Any exception or false result
            // falls through to a raw write of the same data.
            val forceRaw = ThermalEscPosProfile.forceRawEscPos(escPosProtocol)
            val forceDatecs = ThermalEscPosProfile.forceDatecsProtocol(escPosProtocol)
            val usedProtocol = !forceRaw && socket.runCatching {
                tryDatecsProtocolPrint(this, data, skipProbe = forceDatecs)
            }.getOrDefault(false)
            if (!usedProtocol) {
                writeRawThermalPayload(socket.outputStream, data)
            }
        } catch (e: Exception) {
            // Any connect or write failure is returned as its message, or as the exception class
            // name when the message is null.
            return e.message ?: e.javaClass.simpleName
        } finally {
            runCatching { socket.close() }
        }
        // null means the bytes were written in one of the two modes.
        return null
    }

    /**
     * Splits "host:port" at the last colon, so "printer:9100" gives host printer and port 9100; a
     * bare host uses port 9100. A non-numeric port returns early. An out-of-range port makes
     * InetSocketAddress throw, and the last catch turns that into its message.
     */
    private fun sendLanEscPosPayload(ipAndPort: String, data: ByteArray): String? {
        val raw = ipAndPort.trim()
        if (raw.isEmpty()) return "\u041b\u0438\u043f\u0441\u0432\u0430 \u0430\u0434\u0440\u0435\u0441."
        val host: String
        val port: Int
        if (raw.contains(":")) {
            val idx = raw.lastIndexOf(':')
            host = raw.substring(0, idx).trim()
            port = raw.substring(idx + 1).trim().toIntOrNull() ?: return "\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u0435\u043d \u043f\u043e\u0440\u0442."
        } else {
            host = raw
            port = 9100
        }
        // An input such as ":9100" leaves an empty host and is rejected here.
        if (host.isEmpty()) return "\u041b\u0438\u043f\u0441\u0432\u0430 IP \u0430\u0434\u0440\u0435\u0441."

        return try {
            // use closes the socket after the write and its 450 ms pause; connect waits at most 15
            // s.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 15_000)
                writeRawThermalPayload(socket.getOutputStream(), data)
            }
            null
        } catch (_: SocketTimeoutException) {
            "\u0422\u0430\u0439\u043c\u0430\u0443\u0442 \u043a\u044a\u043c $host:$port."
        } catch (_: java.net.ConnectException) {
            "\u041d\u044f\u043c\u0430 \u0432\u0440\u044a\u0437\u043a\u0430 \u043a\u044a\u043c $host:$port."
        } catch (e: Throwable) {
            // Timeouts and refusals get their own messages above; anything else reports its
            // message or class name.
            e.message ?: e.javaClass.simpleName
        }
    }

    /**
     * Convenience wrapper. It is null whenever fetchManagerInfo returns null or the reply carried
     * no usable database name.
     */
    fun fetchManagerDatabaseName(host: String, port: String): String? =
        fetchManagerInfo(host, port)?.databaseName

    fun fetchManagerInfo(host: String, port: String): ManagerInfoSnapshot? {
        val h = host.trim()
        val p = port.trim().ifEmpty { "18701" }
        if (h.isEmpty()) return null
        val base = "http://$h:$p"
        val url = "$base/api/manager/info"
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
            client.newCall(
                Request.Builder()
                    .url(url)
                    .get()
                    .build(),
            ).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // A body that is not a JSON object makes the constructor throw, and the outer
                // catch turns that into null.
                val o = JSONObject(resp.body?.string() ?: "")
                // A blank or absent database_name becomes null rather than an empty name.
                val name = o.optString("database_name", "").trim().ifEmpty { null }
                // goods_count is kept only when present, non-null and non-negative. 250 stays 250.
                // -3 fails takeIf, and a non-numeric value falls to optInt's -1 default, so both
                // become null.
                val count = if (o.has("goods_count") && !o.isNull("goods_count")) {
                    o.optInt("goods_count", -1).takeIf { it >= 0 }
                } else {
                    null
                }
                ManagerInfoSnapshot(databaseName = name, goodsCount = count)
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Добавя към съобщението препоръки за каталога/устройството; връща и името на базата на мениджъра.
     */
    fun appendCatalogDeviceAdvice(
        context: Context,
        connectionMessage: String,
        host: String,
        port: String,
    ): Pair<String, String?> {
        // Makes one blocking call to fetchManagerInfo. When that call fails, the advice is built
        // with a null goods count and the returned database name is null.
        val info = fetchManagerInfo(host, port)
        val advice = CatalogDeviceAdvice.buildAdviceBlock(context, info?.goodsCount).trim()
        // A non-blank advice block follows the connection message after one blank line; trailing
        // whitespace of the message is dropped either way.
        val line = if (advice.isEmpty()) {
            connectionMessage.trimEnd()
        } else {
            connectionMessage.trimEnd() + "\n\n" + advice
        }
        return line to info?.databaseName
    }

    /**
     * Registers or re-identifies this device by POSTing JSON to /api/device/resolve, and returns a
     * message string on every path. The device id and token from a successful reply are saved to
     * the "app_settings" preferences, and the saved id is sent back on later calls.
     */
    fun pingManagerApi(host: String, port: String, context: Context): String {
        val h = host.trim()
        val p = port.trim().ifEmpty { "18701" }
        if (h.isEmpty()) return "\u0412\u044a\u0432\u0435\u0434\u0435\u0442\u0435 IP \u0430\u0434\u0440\u0435\u0441 \u043d\u0430 \u043c\u0435\u043d\u0438\u0434\u0436\u044a\u0440\u0430."
        val base = "http://$h:$p"
        // The same preference file is read for an earlier manager_device_id and later written with
        // the reply's values.
        val sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val androidId = com.lanlavo.orders.device.DeviceIdentity.getAndroidId(context)
        val deviceName = com.lanlavo.orders.device.DeviceIdentity.getDeviceModelLabel()
        val existingManagerDeviceId = sp.getString("manager_device_id", "")?.trim().orEmpty()

        // Without an ANDROID_ID no request is sent.
        if (androidId.isBlank()) return "\u041b\u0438\u043f\u0441\u0432\u0430 ANDROID_ID \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u0442\u043e."
        val url = base.trimEnd(*charArrayOf()) + "/api/device/resolve"
        // manager_device_id is included only when one was stored earlier, so a first call sends
        // just android_id, app_name and device_name.
        val payload = JSONObject().apply {
            put("android_id", androidId)
            put("app_name", "FastOrder")
            put("device_name", deviceName)
            if (existingManagerDeviceId.isNotBlank()) put("manager_device_id", existingManagerDeviceId)
        }.toString()
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build()
            client.newCall(
                Request.Builder()
                    .url(url)
                    .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build(),
            ).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A non-2xx reply reports the status code and at most 180 characters of the body.
                if (!resp.isSuccessful) {
                    "HTTP ${resp.code}: ${text.take(180)}"
                } else {
                    // A body that is not a JSON object throws here, and the final catch reports it
                    // as a generic error.
                    val obj = JSONObject(text)
                    val valid = obj.optBoolean("valid", false)
                    val msg = obj.optString("message", "")
                    val managerDeviceId = obj.optString("device_id", "").trim()
                    val deviceToken = obj.optString("device_token", "").trim()
                    // Only non-empty values are written, so a reply without device_id or
                    // device_token keeps the stored value; apply() saves asynchronously.
                    if (managerDeviceId.isNotEmpty() || deviceToken.isNotEmpty()) {
                        sp.edit().apply {
                            if (managerDeviceId.isNotEmpty()) putString("manager_device_id", managerDeviceId)
                            if (deviceToken.isNotEmpty()) putString("device_token", deviceToken)
                            apply()
                        }
                    }
                    // The issued id is appended to either outcome message when the reply carried
                    // one.
                    val idSuffix = if (managerDeviceId.isNotEmpty()) " \u0418\u0437\u0434\u0430\u0434\u0435\u043d DeviceID: $managerDeviceId." else ""
                    // valid picks between the two messages; the server's message text appears in
                    // both.
                    if (valid) "\u0412\u0440\u044a\u0437\u043a\u0430\u0442\u0430 \u0435 \u041e\u041a. \u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u0442\u043e \u0435 \u0430\u043a\u0442\u0438\u0432\u043d\u043e: $msg$idSuffix" else "\u0421\u044a\u0440\u0432\u044a\u0440\u044a\u0442 \u043e\u0442\u0433\u043e\u0432\u0430\u0440\u044f. $msg$idSuffix"
                }
            }
        } catch (_: UnknownHostException) {
            "\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u043d\u0430 \u0432\u0440\u044a\u0437\u043a\u0430: \u043d\u0435\u043f\u043e\u0437\u043d\u0430\u0442 \u0445\u043e\u0441\u0442."
        } catch (_: SocketTimeoutException) {
            ""
        } catch (_: java.net.ConnectException) {
            "\u041e\u0442\u043a\u0430\u0437\u0430\u043d\u0430 \u0432\u0440\u044a\u0437\u043a\u0430. \u041f\u0440\u043e\u0432\u0435\u0440\u0435\u0442\u0435 \u0434\u0430\u043b\u0438 \u043c\u0435\u043d\u0438\u0434\u0436\u044a\u0440\u044a\u0442 \u0441\u043b\u0443\u0448\u0430 \u043d\u0430 \u043f\u043e\u0440\u0442\u0430."
        } catch (e: Throwable) {
            "\u0413\u0440\u0435\u0448\u043a\u0430: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Outcome of the printer setup checks: a success flag plus a message for the user.
     */
    data class PrinterSetupResult(val ok: Boolean, val message: String)

    /**
     * Opens a connected RFCOMM socket using the same checks and insecure fallback as
     * sendBluetoothEscPosPayload. Exactly one side of the pair is non-null. On success it is the
     * socket, which the caller then owns and must close; otherwise it is an error message.
     */
    private fun openBluetoothPrinterSocket(context: Context, macAddress: String): Pair<BluetoothSocket?, String?> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return null to "\u041d\u0443\u0436\u043d\u043e \u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u201eBluetooth\u201c (\u0432\u0440\u044a\u0437\u043a\u0430)."
            }
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return null to "Bluetooth \u043d\u0435 \u0435 \u043d\u0430\u043b\u0438\u0447\u0435\u043d \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u0442\u043e."
        if (!adapter.isEnabled) return null to "\u0412\u043a\u043b\u044e\u0447\u0435\u0442\u0435 Bluetooth."
        val device = runCatching { adapter.getRemoteDevice(macAddress.trim()) }.getOrElse {
            return null to "\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u0435\u043d MAC \u0430\u0434\u0440\u0435\u0441."
        }
        val uuid = UUID.fromString("")
        var socket: BluetoothSocket = runCatching {
            device.createRfcommSocketToServiceRecord(uuid)
        }.getOrElse {
            return null to "\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u0435\u043d \u0441\u043e\u043a\u0435\u0442: ${it.message}"
        }
        try {
            socket.connect()
        } catch (first: Exception) {
            // резервен опит с незащитен RFCOMM сокет; при неуспех се докладва първата грешка
            runCatching { socket.close() }
            try {
                // Creating the insecure socket sits inside this try, so a failure there also ends
                // in the message branch below.
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                try {
                    socket.connect()
                } catch (_: Exception) {
                    // Rethrowing the first error makes the catch below report the secure attempt's
                    // message, after closing the current socket.
                    throw first
                }
            } catch (e: Exception) {
                runCatching { socket.close() }
                return null to (e.message ?: e.javaClass.simpleName)
            }
        }
        return socket to null
    }

    /** Проверка без печат — записва ли протокола (DPP-250, DIP Sw4=ON). */
    fun verifyDatecsProtocolMode(
        context: Context,
        printerType: String,
        address: String,
    ): PrinterSetupResult {
        // Packet mode is checked only over Bluetooth; other types get a failed result without
        // connecting.
        if (printerType.uppercase(Locale.US) != "BLUETOOTH") {
            return PrinterSetupResult(false, "Datecs protocol mode \u0435 \u0441\u0430\u043c\u043e \u0437\u0430 Bluetooth. \u0417\u0430 LAN \u0438\u0437\u0431\u0435\u0440\u0435\u0442\u0435 RAW ESC/POS.")
        }
        val addr = address.trim()
        if (addr.isEmpty()) return PrinterSetupResult(false, "\u041b\u0438\u043f\u0441\u0432\u0430 Bluetooth \u0430\u0434\u0440\u0435\u0441.")
        // Prints nothing: it only sends the status request, reads the reply and closes the socket.
        val (socket, err) = openBluetoothPrinterSocket(context, addr)
        if (err != null) return PrinterSetupResult(false, err)
        if (socket == null) return PrinterSetupResult(false, "\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u043d\u0430 Bluetooth \u0432\u0440\u044a\u0437\u043a\u0430.")
        return try {
            // A probe that throws counts as no packet-mode reply.
            val ok = runCatching { datecsProbeProtocolMode(socket) }.getOrDefault(false)
            if (ok) {
                PrinterSetupResult(
                    true,
                    "Datecs \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b \u043f\u043e\u0442\u0432\u044a\u0440\u0434\u0435\u043d. \u0417\u0430\u043f\u0438\u0441\u0430\u043d\u043e: Datecs + CP1251 t=17.",
                )
            } else {
                PrinterSetupResult(
                    false,
                    "\u041d\u044f\u043c\u0430 \u043e\u0442\u0433\u043e\u0432\u043e\u0440 \u0432 Datecs protocol mode. \u0418\u0437\u0431\u0435\u0440\u0435\u0442\u0435 RAW ESC/POS \u0438\u043b\u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u0442\u0435 DIP Sw4.",
                )
            }
        } catch (e: Exception) {
            PrinterSetupResult(false, e.message ?: e.javaClass.simpleName)
        } finally {
            runCatching { socket.close() }
        }
    }

    /** Изпраща калибровъчен тест за кодовата таблица в RAW ESC/POS. */
    fun printCodePageCalibration(
        context: Context,
        printerType: String,
        address: String,
    ): PrinterSetupResult {
        // Sends the calibration page through sendThermalEscPos with PROTOCOL_RAW. Bluetooth
        // printers are therefore never probed for packet mode, and LAN addresses work too.
        val addr = address.trim()
        if (addr.isEmpty()) return PrinterSetupResult(false, "\u041b\u0438\u043f\u0441\u0432\u0430 \u0430\u0434\u0440\u0435\u0441 \u043d\u0430 \u043f\u0440\u0438\u043d\u0442\u0435\u0440\u0430.")
        val data = ThermalEscPosProfile.buildCodePageCalibrationPayload()
        val err = sendThermalEscPos(context, printerType, addr, data, escPosProtocol = ThermalEscPosProfile.PROTOCOL_RAW)
        return if (err == null) {
            PrinterSetupResult(
                true,
                "",
            )
        } else {
            PrinterSetupResult(false, err)
        }
    }

    /** Bluetooth: избор на протокол ESC/POS (RAW ESC/POS или Datecs protocol mode). */
    fun testBluetoothPrinter(
        context: Context,
        macAddress: String,
        escPosProtocol: String = ThermalEscPosProfile.PROTOCOL_AUTO,
        escPosCodePage: String = ThermalEscPosProfile.CP_1251_DATECS,
        printerName: String = "",
    ): String {
        // Follows the same connection steps as sendBluetoothEscPosPayload, but sends the generated
        // test page with the chosen code page and printer name, and reports which protocol carried
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return "\u041d\u0443\u0436\u043d\u043e \u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u201eBluetooth\u201c (\u0432\u0440\u044a\u0437\u043a\u0430)."
            }
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return "Bluetooth \u043d\u0435 \u0435 \u043d\u0430\u043b\u0438\u0447\u0435\u043d \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u0442\u043e."
        if (!adapter.isEnabled) return "\u0412\u043a\u043b\u044e\u0447\u0435\u0442\u0435 Bluetooth."
        val device = runCatching { adapter.getRemoteDevice(macAddress.trim()) }.getOrElse {
            return "\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u0435\u043d MAC \u0430\u0434\u0440\u0435\u0441."
        }
        val uuid = UUID.fromString("")
        var socket: BluetoothSocket = runCatching {
            device.createRfcommSocketToServiceRecord(uuid)
        }.getOrElse {
            return "\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u0435\u043d \u0441\u043e\u043a\u0435\u0442: ${it.message}"
        }
        try {
            try {
                socket.connect()
            } catch (first: Exception) {
                // резервен опит с незащитен RFCOMM сокет; при неуспех се докладва първата грешка
                runCatching { socket.close() }
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                try {
                    socket.connect()
                } catch (_: Exception) {
                    throw first
                }
            }
            val thermalTest = buildThermalTestPayload(escPosCodePage, printerName)
            val forceRaw = ThermalEscPosProfile.forceRawEscPos(escPosProtocol)
            val forceDatecs = ThermalEscPosProfile.forceDatecsProtocol(escPosProtocol)
            // Same protocol choice as sendBluetoothEscPosPayload; a false or throwing packet
            // attempt falls back to raw.
            val usedDatecsProtocol = !forceRaw && runCatching {
                tryDatecsProtocolPrint(socket, thermalTest, skipProbe = forceDatecs)
            }.getOrDefault(false)
            // Returning here still runs the finally block, which closes the socket.
            if (usedDatecsProtocol) {
                return "\u0421\u0432\u044a\u0440\u0437\u0430\u043d\u043e. Datecs protocol mode (DPP-250, DIP Sw4=ON): \u0442\u0435\u0441\u0442\u044a\u0442 \u0435 \u0438\u0437\u043f\u0440\u0430\u0442\u0435\u043d \u043a\u0430\u0442\u043e \u043f\u0430\u043a\u0435\u0442\u0438."
            }
            writeRawThermalPayload(socket.outputStream, thermalTest)
            // The reply differs depending on whether raw mode was forced or reached by fallback.
            return if (forceRaw) {
                "\u0421\u0432\u044a\u0440\u0437\u0430\u043d\u043e. RAW ESC/POS (Rongta / \u043c\u043e\u0431\u0438\u043b\u0435\u043d). \u0410\u043a\u043e \u043d\u044f\u043c\u0430 \u043f\u0435\u0447\u0430\u0442, \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u0442\u0435 \u0445\u0430\u0440\u0442\u0438\u044f\u0442\u0430 \u0438 BT \u0441\u0434\u0432\u043e\u044f\u0432\u0430\u043d\u0435\u0442\u043e."
            } else {
                ""
            }
        } catch (e: Exception) {
            // Failures get a two-line message: the cause first, then a fixed hint.
            val base = "\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u0435\u043d Bluetooth: ${e.message ?: e.javaClass.simpleName}"
            return "$base\n\u0412\u043a\u043b\u044e\u0447\u0435\u0442\u0435 \u043f\u0440\u0438\u043d\u0442\u0435\u0440\u0430 \u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u0442\u0435 \u0441\u0434\u0432\u043e\u044f\u0432\u0430\u043d\u0435\u0442\u043e."
        } finally {
            runCatching { socket.close() }
        }
    }

    /** „IP:порт“ или само IP (порт по подразбиране 9100). */
    fun testLanPrinter(ipAndPort: String, printerName: String = ""): String {
        // Parses the address exactly like sendLanEscPosPayload, with default port 9100, and sends
        // the test page with the default code page and the given printer name.
        val raw = ipAndPort.trim()
        if (raw.isEmpty()) return "\u041b\u0438\u043f\u0441\u0432\u0430 \u0430\u0434\u0440\u0435\u0441."
        val host: String
        val port: Int
        if (raw.contains(":")) {
            val idx = raw.lastIndexOf(':')
            host = raw.substring(0, idx).trim()
            port = raw.substring(idx + 1).trim().toIntOrNull() ?: return "\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u0435\u043d \u043f\u043e\u0440\u0442."
        } else {
            host = raw
            port = 9100
        }
        if (host.isEmpty()) return "\u041b\u0438\u043f\u0441\u0432\u0430 IP \u0430\u0434\u0440\u0435\u0441."

        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 15_000)
                // The socket closes after the write and its pause; connect waits at most 15 s.
                writeRawThermalPayload(socket.getOutputStream(), buildThermalTestPayload(printerName = printerName))
            }
            "\u0421\u0432\u044a\u0440\u0437\u0430\u043d\u043e \u043a\u044a\u043c $host:$port. \u0418\u0437\u043f\u0440\u0430\u0442\u0435\u043d \u0435 \u0442\u0435\u0441\u0442\u043e\u0432 \u0442\u0435\u043a\u0441\u0442 (ASCII + \u043e\u043f\u0438\u0442 \u0437\u0430 \u043a\u0438\u0440\u0438\u043b\u0438\u0446\u0430)."
        } catch (_: SocketTimeoutException) {
            "\u0422\u0430\u0439\u043c\u0430\u0443\u0442 \u043a\u044a\u043c $host:$port."
        } catch (_: java.net.ConnectException) {
            "\u041d\u044f\u043c\u0430 \u0432\u0440\u044a\u0437\u043a\u0430 \u043a\u044a\u043c $host:$port (\u043f\u0440\u0438\u043d\u0442\u0435\u0440\u044a\u0442 \u0438\u043b\u0438 \u043f\u043e\u0440\u0442\u044a\u0442?)."
        } catch (e: Throwable) {
            e.message ?: e.javaClass.simpleName
        }
    }
}
