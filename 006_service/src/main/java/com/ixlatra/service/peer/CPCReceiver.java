/*
 * Handles incoming CPC messages, with one overloaded receiveMessage per message type and a
 * catch-all IMessage overload that does nothing. Every handler works through the shared
 * LorbeTecService to reach the model, config, peer and UI. Login is the longest path: the login
 * response may first store or fetch config. It passes an Object[]{loginResponse, uiRequest}
 * context with that request, and the config-response handler unpacks it and calls finishLogin,
 * which authorizes and replies to the UI. Social network messages are validated, merged into the
 * model, and then used to prune config and rebuild friend alerts. Handlers that answer a UI
 * request read the UI session id from the message context and copy CPC error codes into the UI
 * response.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDataPasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCServerConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCServiceCommand;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsResponseMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsResponseMessage;
import com.ixlatra.common.peer.AbstractPeerController;
import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.ServiceKeys;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.IConfigComponent;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no state of its own beyond the service reference, so handlers share data only through the
 * model, config, session and message contexts.
 */
public class CPCReceiver {

	private static final Logger log = Logger.getLogger(CPCReceiver.class.getName());

	private final LorbeTecService app;

	public CPCReceiver(LorbeTecService app) {
		this.app = app;
	}

	/**
	 * Catch-all overload that does nothing, so any message routed here is dropped without logging.
	 */
	public void receiveMessage(IMessage msg) {
		// Default handler, ignores unknown messages
	}

	public void receiveMessage(CPCVersionResponseMessage2 msg) {
		final long remoteVersion = msg.getVersion();
		// When the remote sends no minimumVersion, its own version is used as the minimum; for
		// example version 5 with no property gives minimum 5. A non-numeric property makes
		// parseLong throw out of this handler.
		final String remoteMinimumVersionString = msg.getProperties().getProperty("minimumVersion", "" + remoteVersion);
		final long remoteMinimumVersion = Long.parseLong(remoteMinimumVersionString);
		final boolean valid = CPVersion.checkVersions(msg.getRemoteId(), remoteMinimumVersion, remoteVersion);

		// Only a warning is logged here; the handler carries on recording the version and
		// reporting the connection state.
		if (!valid && msg.getPatchFiles().isEmpty()) {
			final DebugException exception = new DebugException(
					"We are an old version but CPC didn't give us any patches.", new Object[] {
							"ourVersion=" + CPVersion.getVersion(), "cpcMinimumVersion=" + remoteMinimumVersion, msg });
			log.log(Level.WARNING, exception.getMessage(), exception);
		}
		// Patches are downloaded whenever any are supplied, even when the version check passed.
		if (msg.getPatchFiles().size() > 0) {
			final Computer computer = app.getComputer(msg.getRemoteGuid());
			if (computer != null) {
				HistoryLogger.info(CPCVersionResponseMessage2.class.getSimpleName() + ".upgradesAvailable",
						computer.getFullAddress());
			}
			app.downloadPatches(msg.getPatchFiles());
		}

		// Validity and version are stored in the session so later code can read them; without a
		// session they are simply not recorded.
		final Session session = msg.getSession();
		if (session != null) {
			session.put(AbstractPeerController.SessionKeys.VALID, valid);
			session.put(AbstractPeerController.SessionKeys.VERSION, remoteVersion);
		}
		// The UI is told the current connection state whatever the version result; a disconnect is
		// reported with its code and a zero value.
		if (app.getPeer().isConnected(msg.getRemoteGuid())) {
			app.getUI().sendComputerConnected(msg.getRemoteGuid());
		} else {
			final IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(msg.getRemoteGuid());
			app.getUI().sendComputerDisconnected(msg.getRemoteGuid(), dcode, 0L);
		}

		// Reauthorization takes precedence over auto-registration, and neither is attempted while
		// a patch is required.
		if (!msg.isPatchRequired()) {
			final boolean reauth = app.getPeer().isReauthorize();
			final boolean autoRegister = app.getPeer().isAutoRegister();
			if (reauth) {
				log.info("REAUTHORIZE after connect to CPC...");
				app.getPeer().sendAuthorize();
			} else if (autoRegister) {
				log.info("AutoRegister after connect to CPC...");
				app.getPeer().autoRegister();
			}
		}
	}

	/**
	 * Error codes are checked in a fixed priority order, and each error branch returns early.
	 * Because the finally block still runs, it logs the remaining codes or reports them to the UI.
	 * On success the config dates decide whether login finishes now or after a config exchange.
	 */
	public void receiveMessage(CPCLoginResponseMessage msg) {
		log.info("Received CPCLoginResponseMessage=" + msg);
		// True means someone else owns the UI reply, either finishLogin now or the config-response
		// handler later. The finally block must then not send the response as well, or the UI
		// would get two replies.
		boolean waitForConfig = false;
		// Holds the UI's login request for a manual login; it is null for automatic logins, which
		// get no UI reply.
		final LoginRequestMessage uiRequestMsg = (LoginRequestMessage) msg.getContext();
		final LoginResponseMessage response = new LoginResponseMessage();
		// This set is changed below (cleared for a duplicate GUID, extended with 3002 on failure),
		// and the finally block reports whatever it holds at the end.
		final Set<Integer> errors = msg.errorSet();
		try {
			assert !msg.isSuccess() || msg.getLicense() != null;

			// A blocked email deauthorizes the computer; the finally block still sends code 1001
			// to a manual requester.
			if (errors.contains(1001)) { // blocked email
				app.deauthorize();
				log.warning("Unable to authorize, blocked email. DEAUTHORIZED!");
				return;

			} else if (errors.contains(1017)) { // deferred password without LDAP
				// Configuration error
				final DebugException e = new DebugException(
						"*** CONFIGURATION ERROR ***  Using a deferred password requires LDAP! "
								+ "config.servicePeerConfig.authority.password=${deferred}");
				log.log(Level.SEVERE, "*** CONFIGURATION ERROR ***  Using a deferred password requires LDAP!", e);
				return;

			} else if (CPErrors.Error.isReauthorizeError(errors)) { // INVALID_REAUTHORIZE
				app.deauthorize();
				log.warning("Unable to reauthorize, invalid reauthorization. Might be hitting wrong server. DEAUTHORIZED!");
				return;

			} else if (errors.contains(1006)) { // duplicate GUID
				final long oldGuid = app.getMyComputer().getGuid();

				app.setupNewIdentity(null);

				final long newGuid = app.getMyComputer().getGuid();
				// clear all errors...
				errors.clear();
				// ...and add specific message
				response.addError(3001, app.getCPC().getFullAddress());

				log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid="
						+ newGuid);
				return;

			} else if (msg.isSuccess() && !validateSocialNetwork(msg.getSocial())) { // bad social msg
				response.addError(3002, new String[0]);
				return;

			} else if (msg.isSuccess()) {
				if (msg.getSession() != null) {
					msg.getSession().put(AbstractPeerController.SessionKeys.LOGGED_IN, Boolean.TRUE);
				}
				final Date ourConfigDate = app.getConfig().configDate.getValue();
				final Date cpcConfigDate = msg.getConfigDate();
				// This pair is passed along with the config request, and the config-response
				// handler below expects exactly this two-element shape to finish the login.
				final Object context = new Object[] { msg, uiRequestMsg };
				// There are four cases. Both dates present are compared in milliseconds (ours 1000
				// vs CPC 900 stores ours, the reverse fetches CPC's, equal finishes now). A
				// missing CPC date stores ours, even when ours is missing too. A missing date of
				// ours alone fetches CPC's.
				if (ourConfigDate != null && cpcConfigDate != null) {
					if (cpcConfigDate.getTime() < ourConfigDate.getTime()) {
						// Store our config since it is newer.
						log.fine("Config: CPC config is OLDER; store at CPC - " + "ourConfigDate=" + ourConfigDate
								+ ", cpcConfigDate=" + cpcConfigDate);
						waitForConfig = true;
						app.getPeer().sendCPCStoreConfig(context);
					} else if (cpcConfigDate.getTime() > ourConfigDate.getTime()) {
						// Get CPC config since it is newer
						log.fine("Config: CPC config is NEW; get CPC config - " + "ourConfigDate=" + ourConfigDate
								+ ", cpcConfigDate=" + cpcConfigDate);
						waitForConfig = true;
						app.getPeer().sendCPCGetConfig(context);
					} else {
						log.fine("Config: Configs match.");
					}
				} else if (cpcConfigDate == null) {
					// Store our config to CPC.
					log.fine("Config: No CPC config; store ours at CPC - " + "ourConfigDate=" + ourConfigDate
							+ ", cpcConfigDate=" + cpcConfigDate);
					// Apply any defaults in the CPC reply before we send and store ours
					final String defaultConfigXml = msg.getDefaultConfigXml();
					// CPC defaults are merged with applyingDefaults set, before our config is
					// sent, so the stored config includes them.
					if (defaultConfigXml != null) {
						applyConfig(defaultConfigXml, true);
					}
					waitForConfig = true;
					app.getPeer().sendCPCStoreConfig(context);
				} else {
					// We have no config date; get CPC config
					log.fine("Config: CPC config exists; get CPC config - " + "ourConfigDate=" + ourConfigDate
							+ ", cpcConfigDate=" + cpcConfigDate);
					waitForConfig = true;
					app.getPeer().sendCPCGetConfig(context);
				}
				// Configs matched, so login finishes immediately; setting the flag afterwards
				// keeps the finally block from replying a second time.
				if (!waitForConfig) {
					finishLogin(msg, uiRequestMsg);
					// finishLogin has already replied to the UI
					waitForConfig = true;
				}
			}
		} catch (Throwable ex) {
			// Any Throwable, including Errors, is turned into the generic 3002 code that the
			// finally block reports.
			log.log(Level.WARNING, ex.getMessage(), ex);
			errors.add(3002);
		} finally {
			// check for LDAP required error
			for (final Integer code : errors) {
				// LDAP required marks the session and retries auto-registration after forgetting
				// the last attempt.
				if (code.equals(1015)) { // LDAP required
					msg.getSession().put(AbstractPeerController.SessionKeys.LDAP_REQUIRED, true);
					app.getPeer().clearLastAutoRegister();
					app.getPeer().autoRegister();
				}
			}

			// Automatic logins, and logins whose reply is deferred, only log their codes.
			if (uiRequestMsg == null || waitForConfig) {
				// auto authorization
				for (final Integer code : errors) {
					log.log(Level.WARNING, CPCLoginResponseMessage.class.getSimpleName() + " ERROR: " + code);
				}
			} else if (uiRequestMsg != null) {
				// manual authorization
				for (final Integer code : errors) {
					response.addError(code, new String[0]);
				}
				app.getUI().sendMessage(uiRequestMsg, response);
			}
			// Any remaining error clears the last auto-register record; a successful path leaves
			// it to finishLogin.
			if (!errors.isEmpty()) {
				app.getPeer().clearLastAutoRegister();
			}
		}
	}

	/**
	 * Stores the website host CPC now reports, saves the config, and pushes the config to the UI.
	 */
	public void receiveMessage(CPCServerConfigChangedMessage msg) {
		final String websiteHost = msg.getWebsiteHostname();
		app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
		app.getConfig().save();
		app.getUI().sendConfigResponse(null);
	}

	/**
	 * Expects the session to hold a Boolean under AUTO_REGISTER. Manual and auto-registered logins
	 * are treated alike: both pass true to authorize and both are deauthorized on failure. A
	 * background reauthorization that fails keeps its existing authorization.
	 */
	private void finishLogin(CPCLoginResponseMessage msg, LoginRequestMessage uiMsg) {
		final boolean autoRegister = (Boolean) msg.getSession().get(AbstractPeerController.SessionKeys.AUTO_REGISTER);
		final boolean manual = (uiMsg != null);
		final LoginResponseMessage response = new LoginResponseMessage();
		final Set<Integer> errors = msg.errorSet();
		try {
			app.getModel().getAppState().setReauthorizeInterval(msg.getReauthorizeInterval());
			app.getModel().save();
			final Properties cpcProps = msg.getProperties();
			// The website host is optional in the CPC properties; when absent the configured value
			// is left alone.
			final String websiteHost = cpcProps.getProperty("cpc.websiteHost");
			if (websiteHost != null) {
				app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
				app.getConfig().save();
			}
			final CPCSocialNetworkChangedMessage socialMsg = msg.getSocial();
			// notifySocial is false here because observers are not notified during login; the
			// social message was already validated by the login handler.
			updateSocialNetwork(msg.getUserId(), socialMsg.getUsers(), socialMsg.getComputers(),
					socialMsg.getTargetComputerUsages(), socialMsg.isReset(), false);
			app.authorize(msg.getUserId(), msg.getLicense(), msg.getLoginKey(), msg.getBackupKey1(), msg.getBackupKey2(),
					msg.isPrivateDataPassword(), msg.getPassword(), (manual || autoRegister));
			app.getPeer().clearLastAutoRegister();
		} catch (Throwable e) {
			if (manual || autoRegister) {
				app.deauthorize();
			}
			log.log(Level.WARNING, e.getMessage(), e);
			errors.add(3002);
		} finally {
			// Only a manual login gets a reply, and a successful one also clears the
			// deferred-login flag in the model.
			if (uiMsg != null) {
				for (final Integer code : errors) {
					response.addError(code, new String[0]);
				}
				if (response.isSuccess() && app.getModel().isLoginDeferred()) {
					log.config("ServiceModel.loginDeferred=false");
					app.getModel().setLoginDeferred(false);
					app.getModel().save();
				}
				app.getUI().sendMessage(uiMsg, response);
			}
		}

	}

	/**
	 * Copies every CPC error code into the UI response with no arguments; an empty set leaves the
	 * response successful.
	 */
	private void addErrors(CPCResponseMessage cpcResponse, AbstractServiceResponseMessage cpdResponse) {
		final Set<Integer> errors = cpcResponse.errorSet();
		for (final Iterator iter = errors.iterator(); iter.hasNext();) {
			final Integer code = (Integer) iter.next();
			cpdResponse.addError(code, new String[0]);
		}
	}

	public void receiveMessage(CPCChangePasswordResponseMessage msg) {
		// The context is the UI session id as a Long; without it the result cannot be routed and
		// is only logged.
		final Long sessionId = (Long) msg.getContext();
		if (sessionId != null) {
			final ChangePasswordResultMessage response = new ChangePasswordResultMessage();
			if (msg.isSuccess()) {
				app.getUI().sendMessage(sessionId.longValue(), response);
			} else {
				addErrors(msg, response);
				app.getUI().sendMessage(sessionId.longValue(), response);
			}
		} else {
			final DebugException exception = new DebugException(
					"Unable to send ChangePasswordResultMessage to CPD, no ui session id in context. " + msg);
			log.log(Level.WARNING, exception.getMessage(), exception);
		}
	}

	/**
	 * Every element must be a CustomAlert or the cast throws. The model is saved and observers
	 * notified even when the list is empty.
	 */
	public void receiveMessage(CPCAlertListBroadcastMessage msg) {
		final AlertModel alertModel = app.getModel().getAlerts();
		final List<?> alerts = msg.getAlerts();
		if (LangUtils.hasElements(alerts)) {
			for (final Object alert : alerts) {
				final CustomAlert customAlert = (CustomAlert) alert;
				alertModel.add(customAlert);
			}
		}
		app.getModel().save();
		alertModel.notifyObservers();
	}

	public void receiveMessage(CPCSocialNetworkChangedMessage msg) {
		// Updates are ignored until the computer is authorized or when a full reset fails
		// validation, and the current user id comes from the local model.
		if (app.getModel().isAuthorized() && validateSocialNetwork(msg)) {
			updateSocialNetwork(app.getModel().getSocial().getMyUser().getUserId(), msg.getUsers(), msg.getComputers(),
					msg.getTargetComputerUsages(), msg.isReset(), true);
		}
	}

	/**
	 * Validates that we aren't getting a partial social network from CPC. An invalid network is logged and ignored.
	 */
	private boolean validateSocialNetwork(CPCSocialNetworkChangedMessage msg) {
		// Incremental updates are accepted unchecked; only a full reset must be complete.
		if (!msg.isReset()) {
			return true;
		}

		final Set<Integer> userIds = new HashSet<Integer>();
		final Collection<User> users = msg.getUsers();
		final Collection<Computer> computers = msg.getComputers();
		boolean cpcComputerExists = false;
		boolean myComputerExists = false;

		for (final User u : users) {
			userIds.add(u.getUserId());
		}
		// For example, users {7} with a computer owned by user 9 fails here; a reset must also
		// contain at least one self computer and one CPC computer.
		for (final Computer c : computers) {
			if (!userIds.contains(c.getUserId())) {
				final DebugException exception = new DebugException("Invalid social network, missing user "
						+ c.getUserId() + " for computer " + c.getGuid(), new Object[] { c, users, computers });
				log.log(Level.WARNING, exception.toString(), exception);
				SocialNetworkModel.log(users, computers);
				return false;
			}
			if (c.isSelf()) {
				myComputerExists = true;
			}
			if (c.isCpc()) {
				cpcComputerExists = true;
			}
		}

		if (!myComputerExists) {
			final DebugException exception = new DebugException("Invalid social network, missing my computer.",
					new Object[] { users, computers });
			log.log(Level.WARNING, exception.toString(), exception);
			SocialNetworkModel.log(users, computers);
			return false;
		}
		if (!cpcComputerExists) {
			final DebugException exception = new DebugException("Invalid social network, missing authority computer.",
					new Object[] { users, computers });
			log.log(Level.WARNING, exception.toString(), exception);
			SocialNetworkModel.log(users, computers);
			return false;
		}
		return true;
	}

	/**
	 * Update the local social network from the one sent by CPC, clean up the related config and refresh the friend
	 * alerts.
	 */
	private void updateSocialNetwork(int myUserId, Collection<User> users, Collection<Computer> computers,
			Collection<TargetComputerUsage> targetComputerUsages, boolean reset, boolean notifySocial) {
		final AlertModel alerts = app.getModel().getAlerts();
		boolean alertsChanged = false;
		// Give the CPC computer the address we know it by
		final Computer cpc = app.getCPC();
		for (final Computer c : computers) {
			if (c.isCpc()) {
				c.setAddress(cpc.getFullAddress());
				break;
			}
		}
		// A reset drops all friend space and invite alerts so the loop at the end can rebuild them
		// from the new network.
		if (reset) {
			alertsChanged |= alerts.removeType(FriendSpaceRequestAlert.class);
			alertsChanged |= alerts.removeType(FriendInviteRequestAlert.class);
		}
		// This snapshot is taken before the model is updated. A user who was invited before and is
		// now accepted, and is not the initiator, gets an acceptance alert below.
		final Set<Integer> invitedFriendsByUserId = new HashSet<Integer>();
		final List<User> localUsers = app.getModel().getSocial().getUsers();
		for (final User u : localUsers) {
			if (u.getUserId() != myUserId && u.isInvited()) {
				invitedFriendsByUserId.add(u.getUserId());
			}
		}

		// We update our social network with social network since it is our most recently authoritative one
		app.getModel().getSocial().update(users, computers, targetComputerUsages, reset);
		app.getModel().save();
		app.getModel().getSocial().log();
		if (notifySocial) {
			app.getModel().getSocial().notifyObservers();
		}

		boolean configChanged = false;
		// Drops user and computer configs whose user or computer no longer exists in the updated
		// model.
		final List<IConfigComponent> userConfigs = app.getConfig().socialNetwork.userConfigs.list();
		for (final IConfigComponent userConfigComponent : userConfigs) {
			final UserConfig userConfig = (UserConfig) userConfigComponent;
			final int userId = userConfig.userId.getValue();
			final User user = app.getModel().getSocial().getUser(userId);
			if (user == null) {
				// User configs without user
				app.getConfig().socialNetwork.userConfigs.remove(userConfig);
				configChanged = true;
			}
		}
		final List<IConfigComponent> computerConfigs = app.getConfig().socialNetwork.computerConfigs.list();
		for (final IConfigComponent computerConfigComponent : computerConfigs) {
			final ComputerConfig computerConfig = (ComputerConfig) computerConfigComponent;
			final long guid = computerConfig.guid.getValue();
			final Computer computer = app.getModel().getSocial().getComputer(guid);
			if (computer == null) {
				// Computer configs without computer
				app.getConfig().socialNetwork.computerConfigs.remove(computerConfig);
				configChanged = true;
			}
		}
		// Make sure all non-source computer backup manifest paths get defaulted
		for (final Computer computer : computers) {
			final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
			if (!computer.isSource() && cc != null && !cc.manifestPath.isLocked()
					&& LangUtils.hasValue(cc.manifestPath.getValue())
					&& cc.manifestPathDefault.getValue()) {
				cc.manifestPath.setValue(null);
				configChanged = true;
			}
		}
		// Make sure backup manifest paths of users without any source computer get defaulted
		for (final User user : users) {
			boolean sourceExists = false;
			final List<Computer> userComputers = app.getModel().getSocial().getUserComputers(user.getUserId());
			for (final Computer userComputer : userComputers) {
				sourceExists |= userComputer.isSource();
			}
			final UserConfig uc = app.getConfig().socialNetwork.userConfigs.get(user.getUserId());
			if (!sourceExists && uc != null && !uc.manifestPath.isLocked()
					&& LangUtils.hasValue(uc.manifestPath.getValue())
					&& uc.manifestPathDefault.getValue()) {
				uc.manifestPath.setValue(null);
				configChanged = true;
			}
		}
		// Make sure listen for backups is enabled if friends exist who have offered us their data
		if (!app.getConfig().servicePeer.listenForBackup.getValue()) {
			boolean sourceExists = false;
			for (final Computer computer : computers) {
				sourceExists |= (computer.isSource() && !computer.isSelf());
				if (!computer.isOwn()) {
					final User user = app.getModel().getSocial().getUser(computer.getUserId());
					if (user.isOffered()) {
						sourceExists = true;
					}
				}
				if (sourceExists) {
					break;
				}
			}
			if (sourceExists) {
				app.getConfig().servicePeer.listenForBackup.setValue(true);
				configChanged = true;
			}
		}

		// All config changes are saved once and pushed to the UI in one response.
		if (configChanged) {
			app.saveConfig();
			app.getUI().sendConfigResponse(null);
		}

		for (final User user : users) {
			if (user.getUserId() == myUserId) {
				continue;
			}
			boolean invitation = false;
			// An invitation alert is shown only when the other user invited and started the
			// friendship; otherwise any existing one is removed by its guid.
			invitation |= (user.getUserId() != myUserId && user.isInvited() && user.isFriendshipInitiator());
			final FriendInviteRequestAlert inviteReqAlert = new FriendInviteRequestAlert(user.getUserId(),
					user.getDisplayName());
			if (invitation) {
				alertsChanged |= alerts.add(inviteReqAlert);
			} else {
				alertsChanged |= alerts.remove(inviteReqAlert.getGuid());
			}

			final FriendSpaceRequestAlert spaceReqAlert = new FriendSpaceRequestAlert(user.getUserId(),
					user.getDisplayName());
			// A space request alert is suppressed while an invitation is pending for the same
			// user.
			if (user.isRequestForSpace() && !invitation) {
				alertsChanged |= alerts.add(spaceReqAlert);
			} else {
				alertsChanged |= alerts.remove(spaceReqAlert.getGuid());
			}
			final FriendInvitationAcceptedAlert acceptedAlert = new FriendInvitationAcceptedAlert(user.getUserId(),
					user.getDisplayName());
			// Acceptance alerts are only added here, never removed.
			if (user.isAccepted() && invitedFriendsByUserId.contains(user.getUserId()) && !user.isFriendshipInitiator()) {
				alertsChanged |= alerts.add(acceptedAlert);
			}
		}
		// The model is saved and observers notified only when some alert was actually added or
		// removed.
		if (alertsChanged) {
			app.getModel().save();
			alerts.notifyObservers();
		}
	}

	public void receiveMessage(CPCRemoveFriendResponseMessage msg) {
		final Long sessionId = (Long) msg.getContext();
		if (sessionId != null) {
			final RemoveFriendResponseMessage response = new RemoveFriendResponseMessage();
			// Errors are copied without a success check; an empty error set yields a successful
			// response.
			addErrors(msg, response);
			app.getUI().sendMessage(sessionId.longValue(), response);
		} else {
			final DebugException exception = new DebugException(
					"Unable to send RemoveFriendResponseMessage to CPD, no ui session id in context. " + msg);
			log.log(Level.WARNING, exception.getMessage(), exception);
		}
	}

	public void receiveMessage(CPCAccountResponseMessage msg) {
		// The license is changed before the UI reply, and only when CPC succeeded and sent a
		// license.
		if (msg.isSuccess() && msg.getLicense() != null) {
			app.changeLicense(msg.getLicense(), msg.getPassword(), false);
		}
		final Long sessionId = (Long) msg.getContext();
		// Without a UI session id the response is dropped silently, unlike the password and friend
		// handlers.
		if (sessionId != null) {
			final AccountResponseMessage response = new AccountResponseMessage();
			response.setLicenseKeyComputerName(msg.getLicenseKeyComputerName());
			addErrors(msg, response);
			app.getUI().sendMessage(sessionId.longValue(), response);
		}
	}

	public void receiveMessage(CPCDeauthorizeComputerMessage msg) {
		log.info("Received " + msg);
		HistoryLogger.info("History." + CPCDeauthorizeComputerMessage.class.getSimpleName());
		// The history entry is written before deauthorizing.
		app.deauthorize();
	}

	public void receiveMessage(CPCConfigResponseMessage msg) {
		final String xml = msg.getConfigXml();
		// CPC's config overwrites ours; applyConfig logs its own failures, so login completion and
		// store-back below still run.
		applyConfig(xml, false);
		app.getUI().sendConfigResponse(null);

		final Object context = msg.getContext();
		if (context != null) {
			// A two-element array is the pending login from the login handler. A Boolean true
			// comes from the config-changed handler and sends our merged config back to CPC.
			if (context instanceof Object[]) {
				final Object[] contextArray = (Object[]) context;
				if (contextArray != null && contextArray.length == 2) {
					final CPCLoginResponseMessage loginResponse = (CPCLoginResponseMessage) contextArray[0];
					final LoginRequestMessage uiLoginRequest = (LoginRequestMessage) contextArray[1];
					finishLogin(loginResponse, uiLoginRequest);
				}
			} else if (context instanceof Boolean) {
				final Boolean storeConfig = (Boolean) context;
				if (storeConfig) {
					app.getPeer().sendCPCStoreConfig();
				}
			}
		}
	}

	/**
	 * The authority location is captured before parsing so it can be restored when CPC's copy has
	 * no address. An empty or "Unknown" user home is passed as null to the path variable
	 * conversion. Any exception is logged and swallowed, leaving whatever part of the config was
	 * already applied.
	 */
	private void applyConfig(String xml, boolean applyingDefaults) {
		try {
			final AuthorityLocation authorityLocation = app.getConfig().servicePeer.authority
					.getValue();
			String userHome = app.getConfig().userHome.getValue();
			if (!LangUtils.hasValue(userHome) || "Unknown".equals(userHome)) {
				// Logged at FINE only so our logs don't get polluted
				log.fine("Unknown user home when converting path set variables!");
				userHome = null;
			}
			app.getConfig().serviceBackup.backup.backupPaths.pathSet.convertVariables(userHome);

			final ConfigProperties props = new ConfigProperties().setOverwrittenMode(true);
			props.setApplyingDefaults(applyingDefaults);
			props.setClientOnly(true);
			app.getConfig().fromXml(xml, props);
			// Paths from CPC are converted to this computer's operating system.
			app.getConfig().serviceBackup.backup.backupPaths.pathSet.getValue().setOs(SystemProperties
					.getOs()); // convert all paths to the client OS
			final AuthorityLocation newAuthorityLocation = app.getConfig().servicePeer.authority
					.getValue();
			if (newAuthorityLocation == null || !LangUtils.hasValue(newAuthorityLocation.getAddress())) {
				// Keep the local authority location if the one from CPC is invalid
				if (authorityLocation != null && LangUtils.hasValue(authorityLocation.getAddress())) {
					log
							.info("AuthorityLocation from CPC is INVALID, retaining authorityLocation="
									+ authorityLocation);
					app.getConfig().servicePeer.authority.setValue(authorityLocation);
				} else {
					// Both are invalid
					log.warning("AuthorityLocation from CPC is INVALID and so is LOCAL value! authorityLocation="
							+ authorityLocation + ", newAuthorityLocation=" + newAuthorityLocation);
				}
			}
			app.getConfig().save();
		} catch (Exception ex) {
			final DebugException debugEx = new DebugException("Unable to update config from CPC.", ex);
			log.log(Level.WARNING, "" + debugEx.getMessage(), debugEx);
		}
	}

	public void receiveMessage(CPCConfigChangedMessage msg) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("Received CPCConfigChangedMessage");
		}
		// Boolean.TRUE makes the config-response handler store the config back at CPC once it has
		// been applied.
		final Boolean context = Boolean.TRUE; // store the config again once the CPC config is applied
		app.getPeer().sendCPCGetConfig(context);
	}

	public void receiveMessage(CPCServiceCommand msg) {
		log.info("Received " + msg.toString());
		// The command string is passed to the service unchanged.
		app.runCommand(msg.getCommand());
	}

	public void receiveMessage(CPCDataPasswordResponseMessage msg) {
		log.info("Received " + msg.toString());
		// Context layout is [Long UI session id, SecurityKey for backup key 2, Boolean private
		// data password].
		final Object[] context = (Object[]) msg.getContext();
		final Long uiSessionId = (Long) context[0];
		final SecurityKey key2 = (SecurityKey) context[1];
		final boolean privateDataPassword = ((Boolean) context[2]);
		final Set<Integer> errors = msg.errorSet();
		final DataPasswordResponseMessage response = new DataPasswordResponseMessage();
		try {
			if (msg.isSuccess()) {
				boolean changed = false;
				final ServiceKeys keys = app.getModel().getKeys();
				// Keys are saved even when unchanged. The backup controller gets the new private
				// keys only when key 2 changed and both backup keys are present.
				changed = keys.setBackupKey2(key2, privateDataPassword);
				app.getModel().saveKeys();
				if (changed && keys.isBackupKeys()) {
					app.getBackupController().setPrivateKeys(
							keys.getBackupKey1().getKey(SecurityKey.KEY1_PASSWORD),
							keys.getBackupKey2().getBytes());
				}
			}
		} catch (Throwable ex) {
			log.log(Level.WARNING, ex.getMessage(), ex);
			errors.add(3002);
		} finally {
			// Only a UI-initiated request gets a reply, preceded by a license refresh to the UI.
			if (uiSessionId != null) {
				for (final Integer code : errors) {
					response.addError(code, new String[0]);
				}
				app.getUI().sendComputerLicense(false);
				app.getUI().sendMessage(uiSessionId.longValue(), response);
			}
		}
	}

	public void receiveMessage(CPSGetRootPathsRequestMessage msg) {
		log.info("Received " + msg.toString());
		final Map<String, RemotePath> paths = app.getUI().getRootPaths();
		// Replies with the root paths the UI side reports, dropping their map keys.
		final CPSGetRootPathsResponseMessage responseMessage = new CPSGetRootPathsResponseMessage(paths.values());
		msg.reply(responseMessage);
	}

	public void receiveMessage(CPSGetChildrenPathsRequestMessage msg) {
		log.info("Received " + msg.toString());
		Map<String, RemotePath> paths = new HashMap<String, RemotePath>();
		final Path parent = msg.getParentPath();
		// A null or non-directory parent gets an empty list, and the response still echoes the
		// parent.
		if (parent != null && parent.isDirectory()) {
			paths = app.getUI().getChildrenPaths(parent);
		}
		final CPSGetChildrenPathsResponseMessage responseMessage = new CPSGetChildrenPathsResponseMessage(parent,
				paths.values());
		msg.reply(responseMessage);
	}
}
