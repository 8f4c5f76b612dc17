/*
 * Service interface whose default methods each forward to the ServiceModel returned by getModel.
 * An implementer therefore supplies only getModel and reset, and gets access to app state, auth
 * checks, alerts, peers, the restore queue, the license, fallbacks, upgrade flags and migration
 * paths. Every default method calls getModel again, so a replaced model takes effect on the next
 * call. If getModel returns null, each default method throws NullPointerException.
 */
package com.ixlatra.service.model;

import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.auth.ILicense;
import com.renrilin.logging.Logger;
import com.renrilin.service.IPlatformService;

import java.util.List;

public interface IServiceModel extends IPlatformService
{
	@Deprecated
	public ServiceModel getModel();

	/**
	 * reset has no default body, so its effect is defined entirely by the implementer.
	 */
	public void reset();

	public default AppState getAppState()
	{
		return getModel().getAppState();
	}
	
	public default boolean isAuthenticated()
	{
		return getModel().isAuthenticated();
	}
	
	public default boolean isAuthorized()
	{
		return getModel().isAuthorized();
	}
	
	/**
	 * This method's name differs from the one it calls: it forwards to the model's getSocial.
	 */
	public default SocialNetworkModel getSocialNetworkModel()
	{
		return getModel().getSocial();
	}
	
	public default void save()
	{
		getModel().save();
	}
	
	public default ILicense getLicense()
	{
		return getModel().getLicense();
	}
	
	public default AlertModel getAlerts()
	{
		return getModel().getAlerts();
	}
	
	public default PeerNetwork getPeerNetwork()
	{
		return getModel().getPeerNetwork();
	}

	public default RestoreJobQueue getRestoreQueue()
	{
		return getModel().getRestoreQueue();
	}

	public default ReplaceDeviceModel getReplaceDeviceModel()
	{
		return getModel().getReplaceDeviceModel();
	}

	public default boolean isReauthorize()
	{
		return getModel().isReauthorize();
	}

	public default boolean isSecureDataKeyUpdateRequired()
	{
		return getModel().isSecureDataKeyUpdateRequired();
	}

	public default boolean isSecureDataKeyBad()
	{
		return getModel().isSecureDataKeyBad();
	}

	public default AuthorityFallbacks getFallbacks()
	{
		return getModel().getFallbacks();
	}

	public default void setFallbacks(AuthorityFallbacks fallbacks)
	{
		getModel().setFallbacks(fallbacks);
	}

	public default boolean isUpgradeFlag(String flag)
	{
		return getModel().isUpgradeFlag(flag);
	}

	public default void addUpgradeFlag(String flag)
	{
		getModel().addUpgradeFlag(flag);
	}

	public default Long getAuthorityVersion() {
		return getModel().getAuthorityVersion();
	}

	public default String getMigrationCoreConfigFilePath() {
		return getModel().getMigrationCoreConfigFilePath();
	}

	public default List<String> getMigrationCustomConfigFilesPaths() {
		return getModel().getMigrationCustomConfigFilesPaths();
	}

	/**
	 * All logging is delegated to the model, which decides what gets written.
	 */
	public default void log(Logger log) {
		getModel().log(log);
	}
}
