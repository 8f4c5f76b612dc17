/*
 * Opens a URL looked up by name and params in ConfigModel in the system browser, using SWT's
 * Program.launch. Without auto-login, run launches at once. With auto-login, run registers this
 * object for WebLoginKeyResponseMessage and requests a key. handleEvent then unregisters, builds
 * the login query and launches.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.utils.LangUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.program.Program;

/**
 * Open the system default browser and navigate to the web site.
 *
 * Well known url names can be found in ConfigModel.
 */
public class LaunchBrowserAction extends AbstractAction {

    private static final Logger log = Logger.getLogger(LaunchBrowserAction.class.getName());

    private final String urlName;
    private final boolean autoLogin;
    private final Object[] params;

    public LaunchBrowserAction(String urlName, boolean autoLogin, Object... params) {
        this.urlName = urlName;
        this.autoLogin = autoLogin;
        this.params = params;
    }

    @Override
    public void run() {
        if (!autoLogin) {
            launch(null);
        } else {
            Services services = Services.getInstance();
            // The listener is registered before the key is requested, so a response that arrives
            // quickly is not missed.
            services.addListener(this, WebLoginKeyResponseMessage.class);
            services.getWebLoginKey(this);
        }
    }

    public void handleEvent(WebLoginKeyResponseMessage msg) {
        // Unregistering first means this action handles only one response.
        Services.getInstance().removeListener(this);

        //pass the temporary auto login along
        String autoLoginString = null;
        // On failure the browser still opens, just without the login parameters.
        if (msg.isSuccess()) {
            ComputerModel thisComputer = SocialNetworkModel.getInstance().getMyComputer();
            autoLoginString = "cid=app.loginForm" + "&user=" + msg.getKey() + "&computer=" + thisComputer.getGuid();
        }

        launch(autoLoginString);
    }

    private void launch(String autoLoginString) {
        String url = ConfigModel.getInstance().getUrl(urlName, params);
        // logged form of the url, without the login key
        String loggedUrl = url;
        if (LangUtils.hasValue(autoLoginString)) {
            // Uses '&' when the URL already has a query and '?' otherwise, so ".../page?x=1"
            // becomes ".../page?x=1&cid=app.loginForm&user=...".
            if (url.indexOf("?") >= 0) {
                url = url + "&" + autoLoginString;
            } else {
                url = url + "?" + autoLoginString;
            }
        }
        // When launch reports false, only a warning is logged, using the URL without the key.
        boolean launched = Program.launch(url);
        if (!launched) {
            log.log(Level.WARNING, "Unable to launch " + loggedUrl);
        }
    }
}
