/*
 * Holds one lazily built Gson that writes null fields as JSON null.
 */
package online.galnonex.shared.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

object WaslGson {
    val instance: Gson by lazy {
        GsonBuilder()
            .serializeNulls()
            .create()
    }

    /**
     * Reified T keeps generic arguments, such as List<Foo>, in the decode type.
     */
    inline fun <reified T> fromJson(json: String): T =
        instance.fromJson(json, object : TypeToken<T>() {}.type)
}
