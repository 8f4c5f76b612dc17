package com.renrilin.utils;

/**
 * The system facts of SystemProperties as an injectable service.
 */
public class SystemPropertiesService {

	public Os getOs() {
		return SystemProperties.getOs();
	}

	public String getUserHome() {
		return SystemProperties.getUserHome();
	}

	public boolean isRootInstall() {
		return SystemProperties.isRootInstall();
	}
}
