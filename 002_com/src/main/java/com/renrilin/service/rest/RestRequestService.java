/*
 * Builds requesters that send JSON requests through one shared JDK HttpClient. A Builder collects
 * a URL prefix and an optional AuthProvider, and build normalizes the prefix. The requester it
 * returns creates a Request for each get or post. A Request takes an optional body, and on execute
 * it lets the AuthProvider fill the headers, sends the call synchronously and wraps the status
 * code and body text in a RestResponse.
 */
package com.renrilin.service.rest;

import com.renrilin.rest.requester.AuthProvider;
import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.RequestHeaders;
import com.renrilin.rest.requester.RestRequest;
import com.renrilin.rest.requester.RestResponse;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;

/**
 * Makes REST requesters over the JDK's HTTP client.
 */
@Singleton
public class RestRequestService {

    /**
     * Serves both as the client's connect timeout and as each request's response timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * One client is shared by every requester this service builds. NORMAL follows redirects except
     * from HTTPS to HTTP.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    public Builder newBuilder() {
        return new Builder();
    }

    public class Builder {
        private String urlPrefix;
        /**
         * The default adds no headers, so requests go out unauthenticated unless authProvider is
         * called.
         */
        private AuthProvider authProvider = (headers, request) -> {
        };

        /**
         * @param urlPrefix e.g. "https://host:4285"; a bare host gets https://
         */
        public Builder urlPrefix(String urlPrefix) {
            this.urlPrefix = urlPrefix;
            return this;
        }

        public Builder authProvider(AuthProvider authProvider) {
            this.authProvider = Objects.requireNonNull(authProvider);
            return this;
        }

        public IRestRequester build() {
            Objects.requireNonNull(urlPrefix, "urlPrefix");
            String prefix = urlPrefix.contains("://") ? urlPrefix : "https://" + urlPrefix;
            final String base = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
            // Copied into final locals, so later calls on the builder do not change requesters it
            // has already built.
            final AuthProvider auth = authProvider;
            return new IRestRequester() {
                @Override
                public RestRequest get(String path) {
                    return new Request("GET", base, path, auth);
                }

                @Override
                public RestRequest post(String path) {
                    return new Request("POST", base, path, auth);
                }
            };
        }
    }

    private class Request implements RestRequest {
        private final String method;
        private final String base;
        private final String path;
        private final AuthProvider auth;
        private String body;

        Request(String method, String base, String path, AuthProvider auth) {
            this.method = method;
            this.base = base;
            // A leading slash is added when missing, so base + path has exactly the one separator,
            // e.g. "v1/x" becomes "/v1/x".
            this.path = path.startsWith("/") ? path : "/" + path;
            this.auth = auth;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public RestRequest body(String json) {
            this.body = json;
            return this;
        }

        @Override
        public RestResponse execute() throws IOException {
            RequestHeaders headers = new RequestHeaders();
            // The provider sees this request's method and path before the HTTP request exists. Its
            // headers are added after Accept.
            auth.authorize(headers, this);
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).timeout(TIMEOUT)
                    .header("Accept", "application/json");
            for (Map.Entry<String, String> h : headers.asMap().entrySet()) {
                b.header(h.getKey(), h.getValue());
            }
            if (body != null) {
                // Content-Type is sent only with a body. Without a body, an empty body publisher
                // is used.
                b.header("Content-Type", "application/json");
            }
            b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            try {
                HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
                return new RestResponse(r.statusCode(), r.body());
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interruption becomes an IOException,
                // so callers further up can still see it.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted: " + method + " " + path, e);
            }
        }
    }
}
