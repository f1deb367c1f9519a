/*
 * A processor unit that changes the data store: it listens on its processor's channel for its
 * bind event, applies the change (JSON "type": setData, deleteData, insertArrayData, emptyData or
 * pushArrayData) and then publishes its after event.
 */
package com.quasatra.app.morpheus.model.valueobject.processorunit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class DataStoreHandlerProcessorUnit {
    @Serializable
    @SerialName("setData")
    data class DataStoreSetDataHandler(
        val bindSetDataEvent: String,
        val bindSetDataAfterEvent: String? = null,
    ) : DataStoreHandlerProcessorUnit()

    @Serializable
    @SerialName("deleteData")
    data class DataStoreDeleteDataHandler(
        val bindDeleteDataEvent: String,
        val bindDeleteDataAfterEvent: String? = null,
    ) : DataStoreHandlerProcessorUnit()

    @Serializable
    @SerialName("insertArrayData")
    data class DataStoreInsertArrayDataHandler(
        val bindInsertArrayDataEvent: String,
        val bindInsertArrayDataAfterEvent: String? = null,
    ) : DataStoreHandlerProcessorUnit()

    @Serializable
    @SerialName("emptyData")
    data class DataStoreEmptyDataHandler(
        val bindEmptyDataEvent: String,
        val bindEmptyDataAfterEvent: String? = null,
    ) : DataStoreHandlerProcessorUnit()

    @Serializable
    @SerialName("pushArrayData")
    data class DataStorePushArrayDataHandler(
        val bindPushArrayDataEvent: String,
        val bindPushArrayDataAfterEvent: String? = null,
    ) : DataStoreHandlerProcessorUnit()
}
