package com.renrilin.service.auth;

import com.renrilin.service.AuthScope;
import com.renrilin.service.storage.AuthorizedStorageService;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * The access token this computer got from its authority at sign-in, kept for the authorization.
 */
@AuthScope
public class AccessTokenService {

    static final String TOKEN_KEY = "access_token";
    static final String EXPIRES_KEY = "access_token_expires";

    private final AuthorizedStorageService storage;

    @Inject
    public AccessTokenService(AuthorizedStorageService storage) {
        this.storage = storage;
    }

    public void setAccessToken(String token, long expiresAtMillis) {
        storage.setPropertyString(TOKEN_KEY, token);
        storage.setPropertyLong(EXPIRES_KEY, expiresAtMillis);
    }

    /**
     * @return the token while it has not expired
     */
    public Optional<String> getEnsuredAccessToken() {
        long expires = storage.getPropertyLong(EXPIRES_KEY).orElse(0L);
        if (expires <= System.currentTimeMillis()) {
            return Optional.empty();
        }
        return storage.getPropertyString(TOKEN_KEY);
    }
}
