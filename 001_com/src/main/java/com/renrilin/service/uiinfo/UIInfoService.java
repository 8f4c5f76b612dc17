package com.renrilin.service.uiinfo;

import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import com.google.inject.Singleton;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Tells where the local UI's HTTPS API listens: the UI host of the service config, on the port of
 * the system property {@value #PORT_PROPERTY} (default: the UI messaging port + 1). Once the API
 * listens, the address, the port and a fresh auth token are written to the UI info file, which the
 * local desktop reads to connect.
 */
@Singleton
public class UIInfoService {

    private static final Logger log = LoggerFactory.getLogger(UIInfoService.class, "UI:: ");

    public static final String PORT_PROPERTY = "cps.uiHttpsPort";
    public static final String UI_INFO_FILE = ".ui_info";

    private final UIConnectionDetails uiConnectionDetails;
    private final Path uiInfoFile;

    @Inject
    public UIInfoService(IServiceConfig config) {
        this(detailsOf(config.getConfig().serviceUI), Paths.get(CpsFolders.getCommonData(), UI_INFO_FILE));
    }

    public UIInfoService(UIConnectionDetails uiConnectionDetails, Path uiInfoFile) {
        this.uiConnectionDetails = uiConnectionDetails;
        this.uiInfoFile = uiInfoFile;
    }

    static UIConnectionDetails detailsOf(ServiceUIConfig ui) {
        int port = Integer.getInteger(PORT_PROPERTY, ui.servicePort.getValue() + 1);
        return new UIConnectionDetails(ui.serviceHost.getValue(), port);
    }

    public UIConnectionDetails getUiConnectionDetails() {
        return uiConnectionDetails;
    }

    public Path getUiInfoFile() {
        return uiInfoFile;
    }

    /**
     * Writes "port,token,address" with a new token of the authorizer.
     */
    public void writeUIInfo(HttpTokenAuthorizer authorizer) {
        String line = uiConnectionDetails.getPort() + "," + authorizer.createToken() + "," + uiConnectionDetails.getAddress();
        try {
            Files.createDirectories(uiInfoFile.toAbsolutePath().getParent());
            Files.writeString(uiInfoFile, line, StandardCharsets.UTF_8);
            log.info("UI info written to {}", uiInfoFile);
        } catch (IOException e) {
            log.warn("Unable to write the UI info {}", uiInfoFile, e);
        }
    }
}
