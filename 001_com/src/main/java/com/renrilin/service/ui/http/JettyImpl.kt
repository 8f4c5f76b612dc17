/*
 * Implements the Jetty abstraction directly on Jetty's server and servlet APIs, keeping no state,
 * so each create call returns a new object. A caller builds the server, context handler and SSL
 * factory first, then passes the server and SSL factory to createServerConnector.
 */
package com.renrilin.service.ui.http

import jakarta.servlet.http.HttpServlet
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer

class JettyImpl : Jetty {
    override val version: String
        get() = org.eclipse.jetty.util.Jetty.VERSION

    /**
     * The thread pool caps concurrent request handling at maxThreads.
     */
    override fun createServer(maxThreads: Int): Server = Server(QueuedThreadPool(maxThreads))

    override fun createServletContextHandler(): ServletContextHandler = ServletContextHandler()

    override fun createSslContextServer(): SslContextFactory.Server = SslContextFactory.Server()

    override fun createServerConnector(
        server: Server,
        context: SslContextFactory.Server,
        nextProtocol: String,
        sniHostCheck: Boolean
    ): ServerConnector {
        // Listed first in the connector, this factory accepts raw connections, decrypts them and
        // hands them to the factory named by nextProtocol, so that name must match the HTTP
        // factory's protocol.
        val sslConnectionFactory = SslConnectionFactory(context, nextProtocol)

        val httpConfiguration = HttpConfiguration()
        val secureRequestCustomizer = SecureRequestCustomizer()
        // When true, requests whose Host header doesn't match the TLS SNI name are rejected.
        secureRequestCustomizer.isSniHostCheck = sniHostCheck
        httpConfiguration.addCustomizer(secureRequestCustomizer)
        val connectionFactory = HttpConnectionFactory(httpConfiguration)

        return ServerConnector(server, sslConnectionFactory, connectionFactory)
    }

    override fun configureWebSockets(contextHandler: ServletContextHandler) {
        // The null argument means no extra websocket configurator callback.
        JettyWebSocketServletContainerInitializer.configure(contextHandler, null)
    }

    override fun addHandler(servletContextHandler: ServletContextHandler, handler: HttpServlet, path: String) {
        servletContextHandler.addServlet(ServletHolder(handler), path)
    }
}
