/*
 * Builds and caches Retrofit services for the manager server, whose address is read from shared
 * preferences in init(). Two services are cached. One runs over a shared OkHttp client with
 * 30-second timeouts. The heavy one gets its own client with 120-second read/write timeouts and a
 * 150-second limit on the whole call. Both clients run the same interceptor, which adds app
 * headers to every request, adds device headers from preferences for some paths, and wraps
 * POST/PUT bodies so they go as JSON. When init() sees a changed address it drops every cached
 * instance, so the next getter rebuilds against the new base URL; before init() the default
 * address is used and no device headers are added.
 */
package com.lanlavo.orders.data.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit клиент към мениджър сървъра.
 * За POST/PUT тялото се препраща с Content-Type application/json (StrippedRequestBody).
 */
object RetrofitClient {
    /** Заключване при създаване на споделения OkHttp клиент. */
    private val httpClientLock = Any()

    private const val DEFAULT_CONNECT_TIMEOUT_SEC = 30L
    private const val DEFAULT_READ_WRITE_TIMEOUT_SEC = 30L

    /**
     * Applied only to the heavy client's read and write timeouts; its connect timeout stays at the
     * default 30 seconds.
     */
    private const val HEAVY_READ_WRITE_TIMEOUT_SEC = 120L
    /** Общ лимит за цялото извикване при тежки заявки. */
    private const val HEAVY_CALL_TIMEOUT_SEC = 150L

    // Base URL се задава при init()
    private var baseUrl = "http://192.168.0.77:18701/"
    /**
     * Volatile so the unlocked first read in a getter sees an instance fully published by another
     * thread.
     */
    @Volatile
    private var cachedApiService: MicroinvestApiService? = null
    @Volatile
    private var cachedHeavyApiService: MicroinvestApiService? = null
    @Volatile
    private var sharedOkHttp: OkHttpClient? = null
    /**
     * The application context is kept rather than the caller's context; the interceptor reads it
     * on each request, and it stays null until init() runs.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val ip   = prefs.getString("manager_ip",   "192.168.0.77") ?: "192.168.0.77"
        val port = prefs.getString("manager_port", "18701") ?: "18701"
        val newUrl = "http://$ip:$port/"
        // Под заключването на сервизите: след нулирането не остава кеширан сервиз със стария адрес.
        synchronized(this) {
            // Caches are dropped only when the address really changes, so repeated init() calls
            // with the same settings keep the built services.
            if (newUrl != baseUrl) {
                baseUrl = newUrl
                cachedApiService = null
                cachedHeavyApiService = null
                sharedOkHttp = null
            }
        }
    }

    /** Споделен OkHttp клиент със стандартни таймаути; създава се веднъж до смяна на адреса. */
    fun sharedHttpClient(): OkHttpClient {
        // Double-checked: the fast path returns without locking, and the second check inside the
        // lock stops two threads from each building a client.
        sharedOkHttp?.let { return it }
        synchronized(httpClientLock) {
            sharedOkHttp?.let { return it }
            val built = buildClient()
            sharedOkHttp = built
            return built
        }
    }

    /** Кеширан сервиз, който ползва споделения OkHttp клиент. */
    fun getApiService(): MicroinvestApiService {
        cachedApiService?.let { return it }
        // This locks on the same object as init(), so a reset cannot interleave with building a
        // service from the old baseUrl.
        synchronized(this) {
            cachedApiService?.let { return it }
            val client = sharedHttpClient()
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val service = retrofit.create(MicroinvestApiService::class.java)
            cachedApiService = service
            return service
        }
    }

    /**
     * Кеширан сервиз с по-дълги таймаути за тежки заявки.
     */
    fun getHeavyApiService(): MicroinvestApiService {
        cachedHeavyApiService?.let { return it }
        synchronized(this) {
            cachedHeavyApiService?.let { return it }
            // The heavy service builds its own client instead of using sharedHttpClient(), so its
            // longer timeouts never affect ordinary calls.
            val heavyClient = buildClient(
                readTimeoutSec = HEAVY_READ_WRITE_TIMEOUT_SEC,
                writeTimeoutSec = HEAVY_READ_WRITE_TIMEOUT_SEC,
                connectTimeoutSec = DEFAULT_CONNECT_TIMEOUT_SEC,
                callTimeoutSec = HEAVY_CALL_TIMEOUT_SEC
            )
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(heavyClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val service = retrofit.create(MicroinvestApiService::class.java)
            cachedHeavyApiService = service
            return service
        }
    }

    private fun buildClient(
        readTimeoutSec: Long = DEFAULT_READ_WRITE_TIMEOUT_SEC,
        writeTimeoutSec: Long = DEFAULT_READ_WRITE_TIMEOUT_SEC,
        connectTimeoutSec: Long = DEFAULT_CONNECT_TIMEOUT_SEC,
        callTimeoutSec: Long = 0L
    ): OkHttpClient {
        // Interceptor: добавя хедъри за приложението към всяка заявка, а за
        // /api/proxy/, /api/mobile-app/ и /api/bootstrap/ и device identity хедъри.
        val interceptor = Interceptor { chain ->
            val original = chain.request()
            // Context and preferences are read when each request is sent, so changed token or id
            // values apply at once without rebuilding clients.
            val context = appContext
            var request = original
            val path = request.url.encodedPath

            // header() replaces any earlier value with the same name instead of adding a second
            // one.
            val builder = request.newBuilder()
                .header("X-App-Version-Code", "55")
                .header("X-App-Version-Name", "1.30")
                .header("X-App-Name", "FastOrder")
                .header("X-App-Id", "com.lanlavo.orders")

            // The proxy and mobile-app prefixes must start the path, but bootstrap matches
            // anywhere; for example "/v2/api/bootstrap/x" also gets device headers.
            val needsDeviceHeaders = path.startsWith("/api/proxy/") ||
                path.startsWith("/api/mobile-app/") ||
                path.contains("/api/bootstrap/")
            if (context != null && needsDeviceHeaders) {
                val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                // Each device header is added only when it has a value; an empty id or token, or
                // an object id of zero or below (the default is -1 when unset), leaves that header
                // out.
                val token = prefs.getString("device_token", "") ?: ""
                val deviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
                val objectId = prefs.getInt("object_id", -1)
                if (deviceId.isNotEmpty()) builder.header("X-Device-Id", deviceId)
                if (token.isNotEmpty()) builder.header("X-Device-Token", token)
                if (objectId > 0) builder.header("X-Object-Id", objectId.toString())
                request = builder.build()
            } else {
                request = builder.build()
            }

            // За POST/PUT: тялото се праща с Content-Type application/json и се иска JSON отговор
            if (request.method == "POST" || request.method == "PUT") {
                // A request with no body keeps a null body; only an existing body is wrapped.
                val bodyRequest = request.body?.let { StrippedRequestBody(it) }
                request = request.newBuilder()
                    .method(request.method, bodyRequest)
                    .header("Accept", "application/json")
                    .build()
            }
            chain.proceed(request)
        }

        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }

        // The app interceptor is added first, so the logging interceptor sees the request with its
        // final headers and wrapped body.
        val builder = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addInterceptor(logging)
            .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSec, TimeUnit.SECONDS)

        if (callTimeoutSec > 0L) {
            builder.callTimeout(callTimeoutSec, TimeUnit.SECONDS)
        }

        return builder.build()
    }
}
