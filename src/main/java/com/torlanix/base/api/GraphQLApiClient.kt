/*
 * Runs the app's GraphQL queries against the shop backend (its base URL is a server setting).
 */
package com.torlanix.base.api

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.ApolloResponse
import com.apollographql.apollo.api.Query
import com.torlanix.core.global.config.ServerSettings

object GraphQLApiClient {
    suspend fun <D : Query.Data> execute(query: Query<D>): ApolloResponse<D> =
        ApolloClient.Builder()
            .serverUrl(ServerSettings.shopApiBaseUrl + "graphql")
            .build()
            .use { it.query(query).execute() }
}
