/*
 * The app's data store: one JSON object, changed by dotted paths ("cart.items.0.name"; a number
 * segment indexes an array, a missing object on the way is created). Readers get the whole object
 * (data) or a flow of the value under a path that emits on each change there (subscribeV2). The
 * store also counts the init actions that wait for a data-store or event source.
 */
package com.quasatra.app.morpheus.core.datastore

import com.quasatra.app.morpheus.misc.serializetion.toJsonElement
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

interface ReadOnlyDataStore

interface ReadOnlyDataStoreV2 {
    val data: JsonElement

    fun subscribeV2(path: String): Flow<JsonElement?>
}

interface IDataStore : ReadOnlyDataStore, ReadOnlyDataStoreV2 {
    fun setData(path: String, value: Any?)
    fun deleteData(path: String)
    fun emptyData(path: String)
    fun insertArrayData(path: String, value: JsonElement, index: Int)
    fun pushArrayData(path: String, value: JsonElement)
    fun clean()
    fun addInitActionLaunchCount(key: String)
}

enum class DataStoreEvent {
    SET_DATA,
    DELETE_DATA,
    EMPTY_DATA,
    INSERT_ARRAY_DATA,
    PUSH_ARRAY_DATA;

    companion object {
        fun from(type: String): DataStoreEvent? = entries.firstOrNull { it.name == type }
    }
}

/**
 * Changes are atomic swaps of the whole object, so readers on any thread see whole states.
 */
class DataStore(private val scope: CoroutineScope) : IDataStore {
    private val state = MutableStateFlow<JsonElement>(JsonObject(emptyMap()))
    private val initActionLaunchCount = ConcurrentHashMap<String, Int>()

    override val data: JsonElement
        get() = state.value

    /** Emits the value under path (null when absent) after each change of it. */
    override fun subscribeV2(path: String): Flow<JsonElement?> =
        state.map { it.at(keys(path)) }.distinctUntilChanged().drop(1)

    override fun setData(path: String, value: Any?) = change(path) { value.toJsonElement() }

    override fun deleteData(path: String) = change(path) { null }

    /** An array becomes [], an object {}, anything else null. */
    override fun emptyData(path: String) = change(path) {
        when (it) {
            is JsonArray -> JsonArray(emptyList())
            is JsonObject -> JsonObject(emptyMap())
            else -> JsonNull
        }
    }

    /** Throws when index is outside 0..size, leaving the store as it was. */
    override fun insertArrayData(path: String, value: JsonElement, index: Int) = change(path) {
        JsonArray((it as? JsonArray).orEmpty().toMutableList().apply { add(index, value) })
    }

    override fun pushArrayData(path: String, value: JsonElement) = change(path) {
        JsonArray((it as? JsonArray).orEmpty() + value)
    }

    override fun clean() {
        state.value = JsonObject(emptyMap())
    }

    override fun addInitActionLaunchCount(key: String) {
        initActionLaunchCount.merge(key, 1, Int::plus)
    }

    private fun change(path: String, newValue: (JsonElement?) -> JsonElement?) {
        state.update { it.with(keys(path), newValue) ?: JsonObject(emptyMap()) }
    }

    private fun keys(path: String) = path.split('.').filter { it.isNotEmpty() }

    private fun JsonElement?.at(keys: List<String>): JsonElement? = keys.fold(this) { element, key ->
        when (element) {
            is JsonObject -> element[key]
            is JsonArray -> key.toIntOrNull()?.let { element.getOrNull(it) }
            else -> null
        }
    }

    /** A copy with the value under keys replaced by newValue's result; null removes it. */
    private fun JsonElement?.with(keys: List<String>, newValue: (JsonElement?) -> JsonElement?): JsonElement? {
        if (keys.isEmpty()) return newValue(this)
        val key = keys.first()
        if (this is JsonArray) {
            val index = key.toInt()
            val list = toMutableList()
            val child = list[index].with(keys.drop(1), newValue)
            if (child == null) list.removeAt(index) else list[index] = child
            return JsonArray(list)
        }
        val map = (this as? JsonObject).orEmpty().toMutableMap()
        val child = map[key].with(keys.drop(1), newValue)
        if (child == null) map.remove(key) else map[key] = child
        return JsonObject(map)
    }
}
