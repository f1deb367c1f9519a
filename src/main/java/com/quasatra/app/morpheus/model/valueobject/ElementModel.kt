/*
 * Element-level models of a component. ElementModel: the element's type (e.g. "text", "image",
 * "button", "carousel", "scrollBox", "tabLayout"), an optional mode, static props, JMESPath
 * dataMapping queries (for JsonPathMapper) that give the element its data, the action names its
 * events run, and for a scroll box its ScrollBoxElementModel. Style: the plain style properties a
 * container draws. I18nSource: where AppGlobal's i18n dictionary comes from.
 */
package com.quasatra.app.morpheus.model.valueobject

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ElementModel(
    val type: String,
    val mode: String? = null,
    val props: JsonObject? = null,
    val dataMapping: List<String>? = null,
    val events: List<String>? = null,
    val scrollBox: ScrollBoxElementModel? = null,
)

@Serializable
data class ComponentElementModel(
    val mode: String? = null,
)

/** itemSize: percent of the screen width per item; itemPerLine: rows; spaceBetween: dp. */
@Serializable
data class ScrollBoxElementModel(
    val itemSize: Int? = null,
    val itemPerLine: Int? = null,
    val spaceBetween: Double? = null,
    val preNextType: PreNextType? = null,
)

@Serializable
enum class PreNextType {
    none,
    arrow,
}

@Serializable
data class Style(
    val backgroundColor: String? = null,
    val color: String? = null,
    val padding: Int? = null,
    val fontSize: Int? = null,
    val borderRadius: Int? = null,
)

class I18nSource(
    val url: String,
)
