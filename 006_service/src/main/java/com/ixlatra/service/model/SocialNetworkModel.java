package com.ixlatra.service.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ComputerUniqueId;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.ILocation;
import com.renrilin.net.Network;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The social network model represents the list of users and computers that the
 * local user and computer participates with.
 */
public class SocialNetworkModel extends Model implements Serializable {

    private static final long serialVersionUID = 1120951742065627535L;
    private static final Logger log = Logger.getLogger(SocialNetworkModel.class.getName());

    private int myUserId = -1;
    private long myComputerId = -1;
    private final Map<Long, Computer> computers = new HashMap<Long, Computer>();
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final List<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();

    private transient ServiceConfig config;

    // the plans of a provider cluster: backup set id to plan uid, plan uid to its target computers
    private Map<Long, Long> backupSetIdPlanUids;
    private Map<Long, Set<Long>> planUidTargetComputerGuids;

    // true when a local dev license is in use
    private transient boolean localDevLicense;
    
    public SocialNetworkModel(ServiceConfig config) {
    	this.config = config;
    }

    /**
     * A model filled only by update (a provider cluster's), never reset from the config.
     */
    public SocialNetworkModel() {
    }

    public void init(ServiceConfig sc) {
        if (config == null) {
            config = sc;
        }
    }

    public synchronized boolean isEmpty() {
        return myComputerId < 1 || myUserId < 0;
    }

    public synchronized void setLocalDevLicense(boolean localDevLicense) {
    	this.localDevLicense = localDevLicense;
    }
    
    public synchronized User getUser(int userId) {
        return users.get(userId);
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    public synchronized User getMyUser() {
        return users.get(myUserId);
    }

    public synchronized Computer getComputer(long id) {
        return computers.get(id);
    }

    public synchronized List<Computer> getComputers() {
        return new ArrayList<Computer>(computers.values());
    }

    public synchronized List<Computer> getUserComputers(int userId) {
        List<Computer> computersList = getComputers();
        for (Iterator iter = computersList.iterator(); iter.hasNext();) {
            Computer computer = (Computer) iter.next();
            if (computer.getUserId() != userId) {
                iter.remove();
            }
        }
        return computersList;
    }

    public synchronized Computer getMyComputer() {
        if (myComputerId < 1) {
            DebugException e = new DebugException("Missing my computer, this should never happen. myComputerId="+myComputerId);
            log.log(Level.WARNING, e.getMessage(), e);
            return null;
        }
        Computer c = computers.get(myComputerId);
        if (c == null) {
            DebugException e = new DebugException("Missing my computer, this should never happen. myComputerId="+myComputerId);
            log.log(Level.WARNING, e.getMessage(), e);
            return null;
        }
        c.setSelf(true);
        return c;
    }

    public synchronized Computer getCPC() {
        for (Computer c : computers.values()) {
            if (c.isCpc()) {
                return c;
            }
        }
        assert false : "There should always be a central authority.";
        return null;
    }

    /**
     * Returns a copy of the target computer usages.
     */
    public synchronized List<TargetComputerUsage> getTargetComputerUsages() {
        return new ArrayList<TargetComputerUsage>(this.targetComputerUsages);
    }

    /**
     * Update the model with new users, computers and target computer usages.
     * 
     * @param usersList
     * @param computersList
     * @param targetComputerUsagesList
     * @param reset set this true to remove all nodes & users, then update data
     *            with new list
     */
    public synchronized void update(Collection<User> usersList, Collection<Computer> computersList,
        Collection<TargetComputerUsage> targetComputerUsagesList, boolean reset) {
        if (reset) {
            computers.clear();
            users.clear();
            targetComputerUsages.clear();
        }
        for (User u : usersList) {
            users.put(u.getUserId(), u);
        }
        // do self computer first
        for (Computer c : computersList) {
            if (c.isSelf()) {
                updateComputer(c);
                break;
            }
        }
        // now do the rest of the computers
        for (Computer c : computersList) {
            if (!c.isSelf()) {
                updateComputer(c);
            }
        }
        for (TargetComputerUsage usage : targetComputerUsagesList) {
            targetComputerUsages.add(usage);
        }
    }

    public synchronized void setBackupSetIdPlanUids(Map<Long, Long> backupSetIdPlanUids) {
        this.backupSetIdPlanUids = new HashMap<Long, Long>(backupSetIdPlanUids);
    }

    /**
     * @return the uid of the plan the backup set belongs to, null when none is known
     */
    public synchronized Long getPlanUid(long backupSetId) {
        return backupSetIdPlanUids == null ? null : backupSetIdPlanUids.get(backupSetId);
    }

    public synchronized void setPlanUidTargetComputerGuids(Map<Long, Set<Long>> planUidTargetComputerGuids) {
        this.planUidTargetComputerGuids = new HashMap<Long, Set<Long>>(planUidTargetComputerGuids);
    }

    /**
     * @return true if one of the computers is a provider destination without an address
     */
    public static boolean hasNullAddressDestinations(List<Computer> computers) {
        for (Computer c : computers) {
            if (c.isProviderDestination() && c.getAddress() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the local computer, replacing the previous one.
     */
    public synchronized void setMyComputer(Computer computer) {
        if (computer == null) {
            DebugException e = new DebugException("Attempt to set my computer to null, this should never happen.");
            log.log(Level.WARNING, e.getMessage(), e);
            return;
        }
        computers.remove(myComputerId);
        computer.setSelf(true);
        myComputerId = computer.getGuid();
        myUserId = computer.getUserId();
        addComputer(computer);
    }

    private void updateComputer(Computer c) {
        if (c == null)
            return;
        computers.remove(c.getGuid());
        if (c.isSelf()) {
            setMyComputer(c);
        } else {
            c.setOwn(c.getUserId() == myUserId);
            addComputer(c);
        }
    }

    private void addComputer(Computer computer) {
        if (computer == null)
            return;
        computers.put(computer.getGuid(), computer);
    }

    /**
     * Reset the model and rebuild it with the default users and computers.
     */
    public synchronized void reset() {
        long myPreviousGuid = myComputerId;
        myUserId = -1;
        myComputerId = -1;
        computers.clear();
        users.clear();
        targetComputerUsages.clear();
        
        buildSocialNetworkModel(myPreviousGuid);
    }

    private void buildSocialNetworkModel(long myPreviousGuid) {
        String id = config.servicePeer.identity.getValue();
        String idFile = config.servicePeer.identityFile.getValue();
        
        // load the unique id of this computer
        ComputerUniqueId.load(myPreviousGuid, id, idFile);

        // create a default user
        User myUser = new User();
        List<User> usersList = new ArrayList<User>();
        if (localDevLicense) {
	        myUser.setUserId(42);
	        myUser.setFirstName("Dev");
	        myUser.setLastName("User 42");
	        myUser.setNickname("Dev User 42");
	        // use the configured error e-mail recipient if there is one
	        String email = SystemProperties.getOptional("c42.system.error.email.recipient");
	        if (!LangUtils.hasValue(email)) {
	            email = "null@vendor.example";
	        }
	        myUser.setEmail(email);
	        myUser.setOrgName("Vendor Software");
        } else {
            AuthorityLocation auth = config.servicePeer.authority.getValue();
            
	        if (LangUtils.hasValue(auth.getUsername())) {
	            myUser.setEmail(auth.getUsername());
	            // mark the e-mail as taken from the authority location config
	            myUser.setEmailFromAuthorityLocationConfig(true);
	        } else if (LangUtils.hasValue(ComputerUniqueId.getEmail())) {
	            myUser.setEmail(ComputerUniqueId.getEmail());
	        }
            myUser.setOrgName(ComputerUniqueId.getOrgName());
        }
        usersList.add(myUser);

        // only add in configured users if were in the dev environment
        if (SystemProperties.isDevEnv()) {
            Collection<User> configUsers = config.socialNetwork.users.values();
            if (LangUtils.hasElements(configUsers)) {
                usersList.addAll(configUsers);
            }
        }

        // create a default computer
        List<Computer> computersList = new ArrayList<Computer>();
        List<TargetComputerUsage> targetComputerUsagesList = new ArrayList<TargetComputerUsage>();
        ILocation loc = config.getLocation();
        Long uid = ComputerUniqueId.getGuid();
        Computer myComputer = new Computer(uid, loc);
        myComputer.setSelf(true);
        myComputer.setName(Network.getComputerName());
        myComputer.setUserId(myUser.getUserId());
        computersList.add(myComputer);

        // only add in configured computers if were in the dev environment
        if (SystemProperties.isDevEnv()) {
            Collection<Computer> configComputers = config.socialNetwork.computers.values();
            if (LangUtils.hasElements(configComputers)) {
                computersList.addAll(configComputers);

                // use each computer as a target or archive, based upon their
                // flag
                for (Computer computer : configComputers) {
                    if (computer.isTarget()) {
                        TargetComputerUsage usage = new TargetComputerUsage(myComputer
                            .getGuid(), computer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }
                    if (computer.isSource()) {
                        TargetComputerUsage usage = new TargetComputerUsage(computer.getGuid(),
                            myComputer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }
                }
            }
        }

        // always add the CPC
        // read the current authority if there is one
        AuthorityLocation authority = config.servicePeer.authority
            .getValue();
        Computer cpc = new Computer(42L);
        if (LangUtils.hasValue(authority.getAddress())) {
            cpc.setAddress(authority.getFullAddress());
        }
        cpc.setCpc(true);
        cpc.setUserId(1);
        computersList.add(cpc);
        // create a user to go with the CPC
        User cpcUser = new User();
        cpcUser.setUserId(cpc.getUserId());
        cpcUser.setNickname(cpc.getName());
        cpcUser.setEmail("support@vendor.example");
        cpcUser.setOrgName(cpc.getName());
        usersList.add(cpcUser);

        update(usersList, computersList, targetComputerUsagesList, true);
        notifyObservers();
    }

    public synchronized void log() {
        try {
            log(users.values(), computers.values());
            for (TargetComputerUsage t : this.targetComputerUsages) {
                log.config("SocialNetworkModel.targetComputerUsage=" + t);
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }

    /**
     * The client runtime's log of the model (its logger), besides {@link #log()}.
     */
    public synchronized void log(com.renrilin.logging.Logger logger) {
        for (Computer c : computers.values()) {
            logger.info("SocialNetworkModel.computer={}", c);
        }
        for (User u : users.values()) {
            logger.info("SocialNetworkModel.user={}", u);
        }
        for (TargetComputerUsage t : targetComputerUsages) {
            logger.info("SocialNetworkModel.targetComputerUsage={}", t);
        }
        logger.info("SocialNetworkModel.backupSetIdPlanUids={}, planUidTargetComputerGuids={}", backupSetIdPlanUids,
                planUidTargetComputerGuids);
    }

    public static void log(Collection<User> users, Collection<Computer> computers) {
        try {
            for (Computer c : computers) {
                if (c.isSelf()) {
                    log.config("SocialNetworkModel.computer(ME)=" + c);
                } else if (c.isCpc()) {
                    log.config("SocialNetworkModel.computer(CPC)=" + c);
                } else {
                    log.config("SocialNetworkModel.computer=" + c);
                }
            }
            for (User u : users) {
                log.config("SocialNetworkModel.user=" + u);
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }
}
