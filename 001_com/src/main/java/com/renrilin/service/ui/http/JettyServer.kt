/*
 * Serves the local UI's HTTP and WebSocket API over TLS with an embedded Jetty server, creating
 * every Jetty object through the injected Jetty abstraction. start() builds a TLS context from the
 * keystore service, binds a connector to the address and port given by UIInfoService, and mounts
 * one servlet per URL prefix through buildServletContextHandler. It then configures WebSockets and
 * starts the server. stop() shuts the same server down. Because the server is lazy, calling stop()
 * before start() would create a fresh, unstarted server just to stop it.
 */
package com.renrilin.service.ui.http

import com.ixlatra.service.CPService
import com.ixlatra.service.DependencyInjectionBridge
import com.ixlatra.service.authorityAddressFallback.AuthorityAddressFallbacksRestHandler
import com.ixlatra.service.ui.http.LegacyHttpHandler
import com.ixlatra.service.ui.http.messageHandler.AddRestoreRequestMessageHandler
import com.ixlatra.service.ui.http.messageHandler.BackupSetsRestHandler
import com.ixlatra.service.ui.http.rest.ApplicationStatusRestHandler
import com.ixlatra.service.ui.http.rest.AuthTokenRestHandler
import com.ixlatra.service.ui.http.rest.BackupConfigRestHandler
import com.ixlatra.service.ui.http.rest.BackupSetRestHandler
import com.ixlatra.service.ui.http.rest.BasicBackupSetRestHandler
import com.ixlatra.service.ui.http.rest.BasicRestoreJobRestHandler
import com.ixlatra.service.ui.http.rest.ContentViewEventRestHandler
import com.ixlatra.service.ui.http.rest.CustomDataKeyRestHandler
import com.ixlatra.service.ui.http.rest.DataKeyRestHandler
import com.ixlatra.service.ui.http.rest.GeneralSettingsRestHandler
import com.ixlatra.service.ui.http.rest.LocalArchiveRestHandler
import com.ixlatra.service.ui.http.rest.LogLevelRestHandler
import com.ixlatra.service.ui.http.rest.LogRestHandler
import com.ixlatra.service.ui.http.rest.LoginConfigurationRestHandler
import com.ixlatra.service.ui.http.rest.LoginSetupRestHandler
import com.ixlatra.service.ui.http.rest.ManifestReplaceRestHandler
import com.ixlatra.service.ui.http.rest.MigrationConfigRestHandler
import com.ixlatra.service.ui.http.rest.NetworkStateRestHandler
import com.ixlatra.service.ui.http.rest.PathWritableRestHandler
import com.ixlatra.service.ui.http.rest.PingRestHandler
import com.ixlatra.service.ui.http.rest.PrivatePasswordDataKeyRestHandler
import com.ixlatra.service.ui.http.rest.ReplaceDeviceRestHandler
import com.ixlatra.service.ui.http.rest.ServiceBackupConfigRestHandler
import com.ixlatra.service.ui.http.rest.ServicePeerConfigRestHandler
import com.ixlatra.service.ui.http.rest.ServiceUIConfigRestHandler
import com.ixlatra.service.ui.http.rest.SocialNetworkConfigRestHandler
import com.ixlatra.service.ui.http.rest.SocialNetworkRestHandler
import com.ixlatra.service.ui.http.rest.WindowsSettingsRestoreJobRestHandler
import com.ixlatra.service.ui.http.rest.WindowsSettingsVersionRestHandler
import com.ixlatra.service.ui.ws.WebSocketEventServlet
import com.renrilin.engine.diag.EngineDiagnosticRestHandler
import com.renrilin.featuretoggle.FeatureToggles
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.win.usersession.WindowsUserSession
import com.renrilin.service.clientcustomization.HomeMessageRestHandler
import com.renrilin.service.clientcustomization.rest.CustomizationRestHandler
import com.renrilin.service.settings.SettingRestHandler
import com.renrilin.service.uiinfo.UIInfoService
import com.renrilin.service.usersession.LogoffWarningRestHandler

import jakarta.servlet.http.HttpServlet

import org.eclipse.jetty.http.HttpVersion
import org.eclipse.jetty.servlet.ServletContextHandler

/**
 * The Jetty parameter defaults to JettyImpl; a different implementation can be passed in, since
 * every server, connector, SSL factory and handler is obtained from it.
 */
class JettyServer(private val app: CPService,
                  private val jetty: Jetty = JettyImpl()) {

    /**
     * Built on first access with MAX_THREADS (10) threads; Kotlin's default lazy is synchronized,
     * so start() and stop() always share one instance.
     */
    private val server by lazy {
        jetty.createServer(MAX_THREADS)
    }

    /**
     * All servlets share the one token authorizer read from app here, and each also receives app.
     * The context sits at "/", so servlet paths are the full URL paths.
     */
    private fun buildServletContextHandler(): ServletContextHandler {
        val auth = app.httpTokenAuthorizer
        val handler = jetty.createServletContextHandler()
        handler.contextPath = "/"
        handler.allowNullPathInfo = true
        handler.apply {
            addHandler(LegacyHttpHandler(app, auth), "/v0/*")
            addHandler(WebSocketEventServlet(app.ui, auth, app.runtime), "/v0/wsevent/*")
            addHandler(CustomizationRestHandler(app, auth), "/v1/ClientCustomization/*")
            addHandler(DataKeyRestHandler(app, auth), "/v1/DataKey/*")
            addHandler(PrivatePasswordDataKeyRestHandler(app, auth, app.ui.loginMonitor), "/v1/PrivatePasswordDataKey/*")
            addHandler(CustomDataKeyRestHandler(app, auth, app.ui.loginMonitor), "/v1/CustomDataKey/*")
            addHandler(BackupSetRestHandler(app, auth), "/v1/BackupSet/*")
            addHandler(ServiceBackupConfigRestHandler(app, auth), "/v1/ServiceBackupConfig/*")
            addHandler(ServiceUIConfigRestHandler(app, auth), "/v1/ServiceUIConfig/*")
            addHandler(GeneralSettingsRestHandler(app, auth), "/v1/GeneralSettings/*")
            addHandler(ServicePeerConfigRestHandler(app, auth), "/v1/ServicePeerConfig/*")
            addHandler(BackupConfigRestHandler(app, auth), "/v1/BackupConfig/*")
            addHandler(SocialNetworkConfigRestHandler(app, auth), "/v1/SocialNetworkConfig/*")
            addHandler(SocialNetworkRestHandler(app, auth), "/v1/SocialNetwork/*")
            addHandler(WindowsSettingsVersionRestHandler(app, auth), "/v1/WindowsSettingsVersion/*")
            addHandler(WindowsSettingsRestoreJobRestHandler(app, auth), "/v1/WindowsSettingsRestoreJob/*")
            addHandler(MigrationConfigRestHandler(app, auth), "/v1/MigrationConfig/*")
            addHandler(AuthTokenRestHandler(app, auth), "/v1/AuthToken/*")
            addHandler(PathWritableRestHandler(app, auth), "/v1/PathWritable/*")
            addHandler(LoginSetupRestHandler(app, auth), "/v1/LoginSetup/*")
            addHandler(ContentViewEventRestHandler(app, auth), "/v1/ContentViewEvent/*")
            addHandler(ReplaceDeviceRestHandler(app, auth), "/v1/ReplaceDevice/*")
            addHandler(LocalArchiveRestHandler(app, auth), "/v1/LocalArchive/*")
            addHandler(LoginConfigurationRestHandler(app, auth), "/v1/LoginConfiguration/*")
            addHandler(BasicBackupSetRestHandler(app, auth), "/v1/BasicBackupSet/*")
            addHandler(BasicRestoreJobRestHandler(app, auth), "/v1/BasicRestoreJob/*")
            addHandler(ApplicationStatusRestHandler(app, auth), "/v1/ApplicationStatus/*")
            addHandler(HomeMessageRestHandler(app, auth), "/v1/HomeMessage/*")
            addHandler(SettingRestHandler(app, auth), "/v1/Setting/*")
            addHandler(BackupSetsRestHandler(app, auth), "/v1/BackupSets/*")
            addHandler(AddRestoreRequestMessageHandler(app, auth), "/v1/AddRestore/*")
            addHandler(PingRestHandler(app, auth), "/v1/Ping/*")
            addHandler(LogRestHandler(app, auth), "/v1/Log/*")
            addHandler(LogLevelRestHandler(app, auth), "/v1/LogLevel/*")
            addHandler(NetworkStateRestHandler(app, auth), "/v1/NetworkState/*")
            addHandler(ManifestReplaceRestHandler(app, auth), "/v1/ManifestReplace/*")
            addHandler(AuthorityAddressFallbacksRestHandler(app, auth), "/v1/AuthorityAddressFallbacks/*")
            addHandler(EngineDiagnosticRestHandler(app, auth), "/diag/*")
            // The LogoffWarning test endpoint is mounted only when WindowsUserSession.isEnv()
            // returns true; elsewhere "/test/LogoffWarning/..." has no servlet.
            if (WindowsUserSession.isEnv()) {
                addHandler(LogoffWarningRestHandler(app, auth), "/test/LogoffWarning/*")
            }
        }
        return handler
    }

    /**
     * Member extension used by every registration above: a servlet whose class has a disabled
     * associated feature is silently skipped, with the message passed to FeatureToggles. Otherwise
     * mounting is delegated to jetty.addHandler.
     */
    private fun ServletContextHandler.addHandler(handler: HttpServlet, path: String) {
        if (FeatureToggles.isAssociatedFeatureDisabled(handler.javaClass, "A handler was not added")) {
            return
        }
        jetty.addHandler(this, handler, path)
    }

    /**
     * Steps run in a fixed order: TLS factory, then connector, then handler, then server settings,
     * WebSocket setup and server.start(). Exceptions from dependency lookup or Jetty startup
     * propagate to the caller.
     */
    fun start() {
        log.info("Starting Jetty...")
        // Dependencies are looked up at start time rather than at construction, so they must be
        // registered with the bridge before start() is called.
        val keystoreService = DependencyInjectionBridge.getDependency(KeystoreService::class.java)
        val uiConnectionDetails = DependencyInjectionBridge.getDependency(UIInfoService::class.java).uiConnectionDetails
        val sslContextFactory = jetty.createSslContextServer().apply {
            keyStore = keystoreService.keystore
            keyStorePassword = keystoreService.keystorePassword
            // The keystore and its password from the service are read as a Java KeyStore of type
            // JKS.
            keyStoreType = "JKS"

            // The regex admits only suites whose names begin with TLS_ECDHE, so every accepted
            // suite uses ephemeral elliptic-curve Diffie-Hellman key exchange.
            setIncludeCipherSuites("TLS_ECDHE.*")
            // Only TLS 1.2 and newer protocols are accepted.
            setExcludeProtocols("SSLv2", "SSLv3", "TLSv1", "TLSv1.1")

            // TLS renegotiation is refused once a session is established.
            isRenegotiationAllowed = false
        }
        // First use of server happens here, so the lazy instance is created at this point and the
        // connector is attached to it. The protocol passed is "HTTP/1.1".
        val http = jetty.createServerConnector(server, sslContextFactory, HttpVersion.HTTP_1_1.asString(), false).apply {
            this.host = uiConnectionDetails.address
            this.port = uiConnectionDetails.port
        }
        val servletContextHandler = buildServletContextHandler()
        server.apply {
            // stop() gives Jetty up to 5000 ms (JETTY_STOP_TIMEOUT) to finish a graceful shutdown.
            stopTimeout = JETTY_STOP_TIMEOUT
            // This connector replaces any connectors the server already had, so only this host and
            // port are served.
            connectors = arrayOf(http)
            handler = servletContextHandler
        }
        // call Jetty.configureWebSockets after the handler is set but before server.start()
        jetty.configureWebSockets(servletContextHandler)
        server.start()
        // Host and port are read back from the connector, so the log shows the values actually
        // applied.
        log.info("Jetty {} LISTENING on {}:{}", jetty.version, http.host, http.port)
    }

    fun stop() {
        log.info("Stopping Jetty...")
        // Stops the lazily created server; if start() never ran, this first builds an unconfigured
        // server and then stops it.
        server.stop()
        log.info("Jetty is NO longer listening")
    }

    companion object {
        /**
         * Every message from this class carries the "UI:: " prefix.
         */
        private val log = LoggerFactory.getLogger(JettyServer::class.java, "UI:: ")
    }
}
