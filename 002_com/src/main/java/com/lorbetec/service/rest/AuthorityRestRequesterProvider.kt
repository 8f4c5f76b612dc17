package com.lorbetec.service.rest

import com.renrilin.kotlin.getOrNull
import com.renrilin.rest.requester.IRestRequester
import com.renrilin.service.AuthScope
import com.renrilin.service.auth.AccessTokenService
import com.renrilin.service.config.ServiceConfigService
import com.renrilin.service.rest.RestRequestService
import jakarta.inject.Inject

/**
 * Provides [IRestRequester] instances pointing to the user's authority service.
 *
 * If you need to make rest requests against the user's authority, i.e. the website their there to
 * which their Agent is registered, then you should use this class.
 *
 * If not already obvious, you must do this work inside a [AuthScope].
 */
@AuthScope
class AuthorityRestRequesterProvider @Inject constructor(
    private val accessTokenService: AccessTokenService,
    private val restRequestService: RestRequestService,
    private val serviceConfigService: ServiceConfigService
) {
    /**
     * Returns null when no access token is available. Each call builds a new requester.
     */
    fun getAuthorityRestRequester(): IRestRequester? {
        val accessToken = accessTokenService.ensuredAccessToken.getOrNull() ?: return null

        val authorityAddress = serviceConfigService.config.servicePeer.centralConfig.websiteHost.value
        // The token is read once, when the requester is built. Every request from this requester
        // then sends that same token as a Bearer header.
        return restRequestService.newBuilder().urlPrefix(authorityAddress).authProvider { headers, _ ->
            headers.header("Authorization", "Bearer $accessToken")
        }.build()
    }
}
