/*
 * Parses a JSON string into an instance of the given class with the supplied Gson.
 */
package sdk.core.av.utils.extensions

import com.google.gson.Gson

object JsonHelper {
    fun <T> fromJson(gson: Gson, json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)
}
