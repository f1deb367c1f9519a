/*
 * A sale page of the shop, as the app keeps it, made from the GraphQL sale page.
 */
package com.torlanix.data.bffmodel.shopcategory

import com.torlanix.graphql.api.Android_getSalePageListByIdQuery

data class SalePage(
    val id: Int,
    val title: String?,
    val price: Double?,
    val picUrl: String?,
) {
    constructor(salePage: Android_getSalePageListByIdQuery.SalePage) : this(
        id = salePage.id,
        title = salePage.title,
        price = salePage.price,
        picUrl = salePage.picUrl,
    )
}
