package com.ixlatra.desktop.model;

import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPText;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigModel extends Model {
	private static final Logger log = Logger.getLogger(ConfigModel.class.getName());
	
	private boolean channelPartner;	
	private final ServiceConfig config;
		
	//cache used to hold display names for backup paths
	private final Map<Path, String> displayNames = new HashMap<Path, String>();
	private static ConfigModel self;
	
	/**
	 * Returns the last constructed instance. It is null before construction, and only an enabled
	 * assert reports that.
	 */
	public static ConfigModel getInstance() {
		assert self != null : "Unable to get ConfigModel, instance not created yet.";
		return self;
	}

	public ConfigModel() {
		super();
		this.config = new ServiceConfig();
		// Any change to the backup path set triggers handleEvent, which rebuilds the display-name
		// cache.
		this.config.serviceBackup.backup.backupPaths.pathSet.addListener(new Listener(this),
				BackupPathsConfig.Events.PathSetModifiedEvent.class);
		self = this;
	}
	
	public void setChannelPartner(boolean cp) {
		this.channelPartner = cp;
	}
	
	public ServiceConfig getConfig() {
		return this.config;
	}

	public void setConfig(String xml) {
		// A null or empty XML string leaves the current config and listeners untouched.
		if (!LangUtils.hasValue(xml)) {
			return;
		}
		try {
			// Cleared first so the social network content comes only from this XML.
			this.config.socialNetwork.clear();
			this.config.fromXml(xml);
			if (this.config.getLog().isLoggable(Level.FINER)) {
				this.config.log();
			}
			notifyUpdate();
		} catch (Exception e) {
			DebugException de = new DebugException("Unable to convert XML to ServiceConfig.", e);
			log.log(Level.WARNING, "" + de.getMessage(), de);
		}
	}
	
	public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
		//we'll clear the cache and rebuild each time
		displayNames.clear();
		
		if (getPathSet() == null) return;
		
		List<String> fullPathNames = new ArrayList<String>();
		Collection<Path> paths = getPathSet().getValue().getAllPaths();
		for (Path p : paths) {
			String fullPath = p.getSafePath();
			fullPathNames.add(fullPath);
		}
		
		for (Path p : paths) {
			String fullName = p.getSafePath();
			String name = fullName;
			
			//first path we check is the last on full path
			int lastIndex = Math.max(fullName.length() - 2, 0);
			int pathIndex = fullName.lastIndexOf('/', lastIndex);
			
			//extract the last element of the path
			if (pathIndex >= 0) name = fullName.substring(pathIndex); //substring starts at pathIndex
			else name = fullName.substring(0, lastIndex); //substring ends before lastIndex
			
			//if name isn't unique, continue searching back in path
			while (exists(name, fullName, fullPathNames) && pathIndex > 0) {
				pathIndex = fullName.lastIndexOf('/', pathIndex-1);
				//substring name including previous element of path
				if (pathIndex >= 0) name = fullName.substring(pathIndex);
				else name = fullName.substring(0); //substring entire name
			}
			
			//idealy until this point, we've got the name to be a substring of the path starting with the last slash
			if (name.startsWith("/")) {
				name = name.substring(1); //drop first '/'
			}
			
			//for "pretty printing" call getPath
			name = CPFormatter.getPath(name);
			displayNames.put(p, name);
		}
	}
	
	public PathSetConfigItem getPathSet() {
		return this.config.serviceBackup.backup.backupPaths.pathSet;
	}

	public PatternListConfigItem getUserExcludes() {
		return this.config.serviceBackup.backup.backupPaths.userExcludes;
	}
	
	public PatternListConfigItem getSystemExcludes() {
		return this.config.serviceBackup.backup.backupPaths.systemExcludes;
	}
		
	public String getDisplayName(Path p) {
		return getDisplayName(p, false);
	}
	
	/**
	 * Get a display name for a path.
	 * @param path
	 * @param fullPath use the full path instead of relative to other parts of the backupset.
	 * @return
	 */
	public String getDisplayName(Path path, boolean fullPath) {	
		//check cache first, not valid if fullPath set
		String name = fullPath ? CPFormatter.getPath(path.getSafePath()) : displayNames.get(path);
		if (!LangUtils.hasValue(name)) {
			//fall back on full path if cache is empty
			name = CPFormatter.getPath(path.getSafePath());
		}
		return name;
	}
	
	private boolean exists(String name, String fullName, List<String> fullPathNames) {		
		for (String currentName : fullPathNames) {
			// The path's own entry is skipped, so a name is never a clash with itself. A name
			// starting with '/' matches only whole trailing path elements.
			if (currentName.equals(fullName)) continue;
			if (currentName.endsWith(name)) {
				return true;
			}
		}
		return false;
	}
	
	public String getUrl(String name, Object... params) {
        final String PREFIX = "url.";

        String host = this.config.servicePeer.centralConfig.websiteHost.getValue();
        if (!LangUtils.hasValue(host)) {
        	host = "http://www.lorbetec.com";
        }
        
        // Keys are namespaced under "url."; a null or empty name gets no prefix.
        if (LangUtils.hasValue(name) && !name.startsWith(PREFIX)) {
        	name = PREFIX + name;
        }
        // host is {0}; the caller's params follow as {1}, {2}, ...
        final Object[] args = new Object[params.length + 1];
        args[0] = host;
        System.arraycopy(params, 0, args, 1, params.length);
        String url = CPText.getString(name, args);

        //check if we're a CP and there's a CP URL override
        if (this.channelPartner) {
        	String cpurl = CPText.getString(name + ".proClient", args);
            if (LangUtils.hasValue(cpurl)) url = cpurl;
        }
        
        return url;
	}
	
	/**
	 * Get the path to the manifest for the given user.
	 */
	public String getManifestPath(UserModel user) {
		UserConfig conf = getConfig().socialNetwork.userConfigs.get(user.getUserId());
		String manifestPath = conf.manifestPath.getValue();
		if (!LangUtils.hasValue(manifestPath)) {
			manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();
		}
		return manifestPath;
	}

	/**
	 * Get the path to the manifest for the given computer.
	 * 
	 * If the computer manifest path is blank use the user's.
	 * If the user manifest path is blank use the global one.
	 * Doing it this way means that the user manifest path
	 * controls all of the computer manifest paths for that user.
	 */
	public String getManifestPath(ComputerModel computer) {
		ComputerConfig conf = getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
		String manifestPath = conf.manifestPath.getValue();
		if (!LangUtils.hasValue(manifestPath)) {
			UserConfig userConf = getConfig().socialNetwork.userConfigs.get(computer.getUserId());
			if (userConf != null) {
				manifestPath = userConf.manifestPath.getValue();
			}
			if (!LangUtils.hasValue(manifestPath)) {
				manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();				
			}
		}
		return manifestPath;
	}
	
}
