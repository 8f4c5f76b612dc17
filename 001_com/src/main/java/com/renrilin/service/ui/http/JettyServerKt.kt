/*
 * Holds the thread count and graceful-stop timeout that JettyServer uses. It also has a private
 * helper that mounts an AHttpHandler as a servlet unless its feature toggle is disabled.
 */
@file:JvmName("JettyServerKt")

package com.renrilin.service.ui.http

import com.ixlatra.service.ui.http.AHttpHandler
import com.renrilin.featuretoggle.FeatureToggles

import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder

internal const val MAX_THREADS = 10
private fun ServletContextHandler.addHandler(handler: AHttpHandler, path: String) {
    if (FeatureToggles.isAssociatedFeatureDisabled(handler.javaClass, "A handler was not added")) {
        return
    }
    addServlet(ServletHolder(handler), path)
}
internal const val JETTY_STOP_TIMEOUT = 5000L
