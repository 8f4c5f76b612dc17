/*
 * Abstracts the Jetty calls needed to build an HTTPS server: creating the server, context handler,
 * SSL settings and connector, and registering websockets and servlets on a context handler.
 */
package com.renrilin.service.ui.http

import jakarta.servlet.http.HttpServlet
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.util.ssl.SslContextFactory

interface Jetty {
    val version: String
    fun createServer(maxThreads: Int): Server
    fun createServletContextHandler(): ServletContextHandler
    fun createSslContextServer(): SslContextFactory.Server
    /**
     * The connector binds the SSL context to the given server; nextProtocol names the protocol
     * that runs after TLS.
     */
    fun createServerConnector(server: Server, context: SslContextFactory.Server, nextProtocol: String, sniHostCheck: Boolean): ServerConnector
    fun configureWebSockets(contextHandler: ServletContextHandler)
    fun addHandler(servletContextHandler: ServletContextHandler, handler: HttpServlet, path: String)
}
