/*
 * What an element of a component holds, keyed by the element's id in DCComponentRaw.content. The
 * JSON "type" picks the kind: "duplicate" (one element repeated per item of its data list),
 * "distinct" (a list of different elements), "single" (one element), "carousel" and "scrollBox"
 * (slots: items, the id of a distinct node, plus optional prev/next elements), "tabLayout" (a tab
 * bar and a tab section), "component" (a nested component) and "leaf" (no children).
 */
package com.quasatra.app.morpheus.model.valueobject

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class DCNode

@Serializable
@SerialName("duplicate")
data class DuplicateNode(val content: String) : DCNode()

@Serializable
@SerialName("distinct")
data class DistinctNode(val content: List<String>) : DCNode()

@Serializable
@SerialName("single")
data class SingleNode(val content: String) : DCNode()

@Serializable
@SerialName("carousel")
data class CarouselSlotNode(val content: SlotContent) : DCNode()

@Serializable
@SerialName("scrollBox")
data class ScrollBoxSlotNode(val content: SlotContent) : DCNode()

@Serializable
@SerialName("tabLayout")
data class TabLayoutSlotNode(val content: TabLayoutContent) : DCNode()

@Serializable
@SerialName("component")
data class ComponentNode(
    val componentId: String,
    val visible: Boolean = true,
) : DCNode()

@Serializable
@SerialName("leaf")
data object DCLeafNode : DCNode()

@Serializable
data class SlotContent(
    val items: String,
    val prevItems: String? = null,
    val nextItems: String? = null,
)

@Serializable
data class TabLayoutContent(
    val tabBar: String? = null,
    val tabSection: String? = null,
)
