/*
 * A page as the design-cloud API describes it: a grid of named areas (areasTemplate) or a mesh
 * (meshArea), each area listing the page's components in order, the page's styles ("_self" is
 * the page's own), its event channel and its processors.
 */
package com.quasatra.app.morpheus.model.aggregate

import com.quasatra.app.morpheus.model.valueobject.Style
import kotlinx.serialization.Serializable

@Serializable
data class PageRaw(
    val id: String,
    val channelName: String? = null,
    val style: Map<String, Style>? = null,
    val area: Map<String, Area>? = null,
    val areasTemplate: List<List<String>>? = null,
    val meshArea: MeshArea? = null,
    val component: Map<String, Component>? = null,
    val processor: Map<String, DCProcessorRaw>? = null,
)

/** One page area: a key into the page's styles and the ids of its components, in order. */
@Serializable
data class Area(
    val style: String? = null,
    val component: List<String>? = null,
)

/** A component placed on a page; its id also names its definition (DCComponentRaw). */
@Serializable
data class Component(
    val id: String,
    val visible: Boolean = true,
)

/** A mesh layout: the area ids in order and the column and row divisions. */
@Serializable
data class MeshArea(
    val order: List<String>,
    val col: MeshDivision? = null,
    val row: MeshDivision? = null,
)

@Serializable
data class MeshDivision(
    val division: Int? = null,
)
