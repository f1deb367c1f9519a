/*
 * How a tab layout shows its section, from the section element's type: "tabSection" shows the
 * section child of the selected tab; any other type (Unknown) shows the section element whole.
 */
package com.quasatra.app.androiduicore.ui.element.slot.tablayout

enum class DCTabLayoutSectionType(val elementType: String?) {
    TabSection("tabSection"),
    Unknown(null);

    companion object {
        fun fromElementType(elementType: String?): DCTabLayoutSectionType =
            entries.firstOrNull { it.elementType != null && it.elementType == elementType } ?: Unknown
    }
}
