/*
 * The shop backend's GraphQL query for sale pages by id, written as Apollo's code generator makes
 * an operation class (variables, document, response models and their adapters), for just the
 * fields the app reads.
 */
package com.torlanix.graphql.api

import com.apollographql.apollo.api.Adapter
import com.apollographql.apollo.api.CompiledField
import com.apollographql.apollo.api.CustomScalarAdapters
import com.apollographql.apollo.api.IntAdapter
import com.apollographql.apollo.api.NullableBooleanAdapter
import com.apollographql.apollo.api.NullableDoubleAdapter
import com.apollographql.apollo.api.NullableStringAdapter
import com.apollographql.apollo.api.ObjectType
import com.apollographql.apollo.api.Optional
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.json.JsonReader
import com.apollographql.apollo.api.json.JsonWriter
import com.apollographql.apollo.api.list
import com.apollographql.apollo.api.nullable
import com.apollographql.apollo.api.obj
import com.apollographql.apollo.api.present

/**
 * applicationId is required. The two Optional variables default to Absent, which leaves their keys
 * out of the variables entirely, while Present(null) sends an explicit null.
 */
public data class Android_getSalePageListByIdQuery(
    public val applicationId: Int,
    public val salePageIds: Optional<List<Int>?> = Optional.Absent,
    public val isBffVersion: Optional<Boolean?> = Optional.Absent,
) : Query<Android_getSalePageListByIdQuery.Data> {
    /**
     * These three return the companion's constants, so every instance reports the same id,
     * document and name whatever its variables are.
     */
    override fun id(): String = OPERATION_ID

    override fun document(): String = OPERATION_DOCUMENT

    override fun name(): String = OPERATION_NAME

    override fun serializeVariables(
        writer: JsonWriter,
        customScalarAdapters: CustomScalarAdapters,
        withDefaultValues: Boolean,
    ) {
        // applicationId is always written first, then each Optional only if it is Present. For
        // example, salePageIds = Optional.present(listOf(3, 8)) writes "salePageIds":[3,8], and
        // isBffVersion, left Absent, adds no key.
        writer.name("applicationId")
        IntAdapter.toJson(writer, customScalarAdapters, applicationId)
        if (salePageIds is Optional.Present) {
            writer.name("salePageIds")
            // present() unwraps the Optional, nullable() lets the wrapped value be null, and
            // list() writes each non-null Int in turn, matching [Int!].
            IntAdapter.list().nullable().present().toJson(writer, customScalarAdapters, salePageIds)
        }
        if (isBffVersion is Optional.Present) {
            writer.name("isBffVersion")
            NullableBooleanAdapter.present().toJson(writer, customScalarAdapters, isBffVersion)
        }
    }

    /**
     * obj() wraps Data_ResponseAdapter so that it reads and writes the braces of the data object
     * around the fields the adapter handles.
     */
    override fun adapter(): Adapter<Data> = Data_ResponseAdapter.obj()

    override fun rootField(): CompiledField =
        CompiledField.Builder(name = "data", type = ObjectType.Builder(name = "Query").build()).build()

    /**
     * Every level may be null: the list, each entry and each entry's salePage. Readers must skip
     * nulls at all three.
     */
    public data class Data(
        public val salePageList: List<SalePageList?>?,
    ) : Query.Data

    public data class SalePageList(
        public val salePage: SalePage?,
    )

    /**
     * Only id is non-null. A page whose title or price comes back null still parses, and
     * toProductCardEntity later drops it.
     */
    public data class SalePage(
        public val id: Int,
        public val title: String?,
        public val price: Double?,
        public val picUrl: String?,
    )

    private object Data_ResponseAdapter : Adapter<Data> {
        private val RESPONSE_NAMES = listOf("salePageList")
        /**
         * Built once and reused: each element is an object that may be null, inside a list that
         * may itself be null.
         */
        private val salePageListAdapter = SalePageList_ResponseAdapter.obj().nullable().list().nullable()

        override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): Data {
            var _salePageList: List<SalePageList?>? = null
            // selectName gives the index in RESPONSE_NAMES of the next known key, skipping unknown
            // ones, or -1 when no key is left. So the loop ends only at the end of the object.
            while (true) {
                when (reader.selectName(RESPONSE_NAMES)) {
                    0 -> _salePageList = salePageListAdapter.fromJson(reader, customScalarAdapters)
                    else -> break
                }
            }
            // A response with no salePageList key yields Data(null) and does not fail.
            return Data(salePageList = _salePageList)
        }

        /**
         * Writes only the field; obj() writes the enclosing braces.
         */
        override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: Data) {
            writer.name("salePageList")
            salePageListAdapter.toJson(writer, customScalarAdapters, value.salePageList)
        }
    }

    private object SalePageList_ResponseAdapter : Adapter<SalePageList> {
        private val RESPONSE_NAMES = listOf("salePage")
        private val salePageAdapter = SalePage_ResponseAdapter.obj().nullable()

        override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): SalePageList {
            var _salePage: SalePage? = null
            while (true) {
                when (reader.selectName(RESPONSE_NAMES)) {
                    0 -> _salePage = salePageAdapter.fromJson(reader, customScalarAdapters)
                    else -> break
                }
            }
            // A missing salePage key leaves the entry's salePage null.
            return SalePageList(salePage = _salePage)
        }

        override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: SalePageList) {
            writer.name("salePage")
            salePageAdapter.toJson(writer, customScalarAdapters, value.salePage)
        }
    }

    private object SalePage_ResponseAdapter : Adapter<SalePage> {
        /**
         * The order sets the indices matched below: 0 is id, 1 title, 2 price, 3 picUrl.
         */
        private val RESPONSE_NAMES = listOf("id", "title", "price", "picUrl")

        override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): SalePage {
            // id is read into a nullable local so that a missing key can be detected after the
            // loop.
            var _id: Int? = null
            var _title: String? = null
            var _price: Double? = null
            var _picUrl: String? = null
            while (true) {
                when (reader.selectName(RESPONSE_NAMES)) {
                    // IntAdapter takes no null, so a JSON null for id fails here.
                    0 -> _id = IntAdapter.fromJson(reader, customScalarAdapters)
                    1 -> _title = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                    2 -> _price = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
                    3 -> _picUrl = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                    else -> break
                }
            }
            // id is the only field whose absence fails the parse. {"title":"A","price":9.5}
            // throws, while {"id":4} gives SalePage(4, null, null, null).
            return SalePage(
                id = _id ?: throw IllegalStateException("missing field 'id'"),
                title = _title,
                price = _price,
                picUrl = _picUrl,
            )
        }

        /**
         * All four keys are written, nulls included, so a read of this output restores every
         * field.
         */
        override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: SalePage) {
            writer.name("id")
            IntAdapter.toJson(writer, customScalarAdapters, value.id)
            writer.name("title")
            NullableStringAdapter.toJson(writer, customScalarAdapters, value.title)
            writer.name("price")
            NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.price)
            writer.name("picUrl")
            NullableStringAdapter.toJson(writer, customScalarAdapters, value.picUrl)
        }
    }

    public companion object {
        public const val OPERATION_ID: String =
            "d80d373ab7317b7cd60f28adce7c1c995469a11df4c0d03513adadb573b6fa12"

        /**
         * Declares salePageIds as [Int!] and isBffVersion as Boolean, both optional, matching the
         * Optional properties. The selected fields id, title, price and picUrl are exactly the
         * ones SalePage_ResponseAdapter reads.
         */
        public const val OPERATION_DOCUMENT: String =
            "query Android_getSalePageListById(\$applicationId: Int!, \$salePageIds: [Int!], \$isBffVersion: Boolean) { salePageList(applicationId: \$applicationId, salePageIds: \$salePageIds, isBffVersion: \$isBffVersion) { salePage { id title price picUrl } } }"

        public const val OPERATION_NAME: String = "Android_getSalePageListById"
    }
}
