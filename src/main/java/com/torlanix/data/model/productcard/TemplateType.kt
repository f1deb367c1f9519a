/*
 * The kinds of custom field templates the shop defines: for product cards and for product pages.
 */
package com.torlanix.data.model.productcard

enum class TemplateType {
    SalePageCard,
    SalePageDetail,
}
