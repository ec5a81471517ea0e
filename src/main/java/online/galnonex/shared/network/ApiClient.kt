package online.galnonex.shared.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    const val DEFAULT_BASE_URL = "https://service.example/api"

    /**
     * One client for every Retrofit this object builds, so they share its connection pool.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // Per-baseUrl кеш: если URL изменился — пересоздаём Retrofit, иначе переиспользуем (тот же httpClient).
    // One pair, so a reader never matches one base URL with another's Retrofit.
    @Volatile private var cached: Pair<String, WaslApi>? = null

    /** System property that points the API at another base URL, such as a server on this machine. */
    const val BASE_URL_PROPERTY = "wasl.api.baseUrl"

    val api: WaslApi
        get() = create(System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL)

    /** Обычное использование — `api` и `create(baseUrl)` без client'а. Кешируется по baseUrl. */
    fun create(baseUrl: String = DEFAULT_BASE_URL): WaslApi {
        // Retrofit needs exactly one trailing slash: ".../api" and ".../api//" both become
        // ".../api/".
        val base = baseUrl.trimEnd('/') + "/"
        cached?.let { if (it.first == base) return it.second }
        synchronized(this) {
            // Checked again under the lock so concurrent callers with the same base build only one
            // instance.
            cached?.let { if (it.first == base) return it.second }
            val created = Retrofit.Builder()
                .baseUrl(base)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(WaslGson.instance))
                .build()
                .create(WaslApi::class.java)
            // Only one base is cached; switching between two URLs rebuilds each time.
            cached = base to created
            return created
        }
    }

    /** Кастомный `OkHttpClient`.
     *  Не кешируется — новый Retrofit на каждый вызов. */
    fun create(baseUrl: String, client: OkHttpClient): WaslApi {
        // Same slash normalization, but nothing is cached here.
        val base = baseUrl.trimEnd('/') + "/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(WaslGson.instance))
            .build()
            .create(WaslApi::class.java)
    }
}
