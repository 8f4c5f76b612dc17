/*
 * Stand-in for the central authority server (CPC) that can't be had; keeps its accounts, computers,
 * friendships and backup usages on disk, in one file of the data folder it is given.
 */
package com.ixlatra.authority;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IUser;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.renrilin.auth.PasswordUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The authority's records: accounts (users), their computers, friendships and which computer backs
 * up to which. Callers hold the store's lock for a whole change and call save() when done.
 */
public class AuthorityStore {
    private static final Logger log = Logger.getLogger(AuthorityStore.class.getName());

    public static final String STORE_FILE = "authority.ser";

    /** Guid and user id of the authority itself, as the service knows them before a login. */
    public static final long CPC_GUID = Computer.INITIAL_CPC_GUID;

    private static final int FIRST_USER_ID = 100;
    private static final int BACKUP_CODE_LENGTH = 8;

    private final File file;
    private State state;

    public AuthorityStore(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create the data folder " + dir);
        }
        this.file = new File(dir, STORE_FILE);
        this.state = file.exists() ? load(file) : new State();
        log.info("Authority store " + file + ": accounts=" + state.accounts.size() + ", computers="
                + state.machines.size());
    }

    private static State load(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (State) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unreadable authority store " + file + ", " + e, e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the whole state to a temporary file beside the store and moves it over the old one.
     */
    public synchronized void save() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
        try {
            out.writeObject(state);
        } finally {
            out.close();
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // --- accounts

    public static String normalizeEmail(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    public synchronized Account findAccount(String email) {
        String key = normalizeEmail(email);
        for (Account a : state.accounts.values()) {
            if (a.email.equals(key)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account getAccount(int userId) {
        return state.accounts.get(userId);
    }

    /**
     * A new account without a password: registered later, or only known as someone invited.
     */
    public synchronized Account newAccount(String email) {
        Account a = new Account();
        a.userId = state.nextUserId++;
        a.email = normalizeEmail(email);
        state.accounts.put(a.userId, a);
        return a;
    }

    // --- computers

    public synchronized Machine getMachine(long guid) {
        return state.machines.get(guid);
    }

    public synchronized Machine newMachine(long guid, int userId) {
        Machine m = new Machine();
        m.guid = guid;
        m.userId = userId;
        m.backupCode = newBackupCode();
        state.machines.put(guid, m);
        return m;
    }

    public synchronized List<Machine> getMachines(int userId) {
        List<Machine> list = new ArrayList<Machine>();
        for (Machine m : state.machines.values()) {
            if (m.userId == userId && !m.deauthorized) {
                list.add(m);
            }
        }
        return list;
    }

    public synchronized Machine findByBackupCode(String code) {
        for (Machine m : state.machines.values()) {
            if (!m.deauthorized && m.backupCode != null && m.backupCode.equalsIgnoreCase(code.trim())) {
                return m;
            }
        }
        return null;
    }

    /**
     * A backup code no other computer has.
     */
    public synchronized String newBackupCode() {
        String code;
        do {
            code = PasswordUtil.generatePassword(BACKUP_CODE_LENGTH).toUpperCase(Locale.ROOT);
        } while (findByBackupCode(code) != null);
        return code;
    }

    // --- friendships

    public synchronized Friendship getFriendship(int userId, int otherUserId) {
        for (Friendship f : state.friendships) {
            if (f.involves(userId) && f.other(userId) == otherUserId) {
                return f;
            }
        }
        return null;
    }

    public synchronized List<Friendship> getFriendships(int userId) {
        List<Friendship> list = new ArrayList<Friendship>();
        for (Friendship f : state.friendships) {
            if (f.involves(userId)) {
                list.add(f);
            }
        }
        return list;
    }

    public synchronized Friendship newFriendship(int inviterId, int inviteeId, String status) {
        Friendship f = new Friendship();
        f.inviterId = inviterId;
        f.inviteeId = inviteeId;
        f.status = status;
        state.friendships.add(f);
        return f;
    }

    /**
     * Ends a friendship and every backup between the two users' computers.
     */
    public synchronized void removeFriendship(Friendship f) {
        state.friendships.remove(f);
        Set<Long> a = guids(getMachines(f.inviterId));
        Set<Long> b = guids(getMachines(f.inviteeId));
        for (Usage u : new ArrayList<Usage>(state.usages)) {
            if ((a.contains(u.source) && b.contains(u.target)) || (b.contains(u.source) && a.contains(u.target))) {
                state.usages.remove(u);
            }
        }
    }

    /**
     * True when the two users are accepted friends, or are the same user.
     */
    public synchronized boolean isConnected(int userId, int otherUserId) {
        if (userId == otherUserId) {
            return true;
        }
        Friendship f = getFriendship(userId, otherUserId);
        return f != null && IUser.FriendshipStatus.ACCEPTED.equals(f.status);
    }

    // --- backup usages (source computer backs up to target computer)

    public synchronized boolean isUsing(long source, long target) {
        return state.usages.contains(new Usage(source, target));
    }

    public synchronized void setUsing(long source, long target, boolean using) {
        if (using) {
            state.usages.add(new Usage(source, target));
        } else {
            state.usages.remove(new Usage(source, target));
        }
    }

    /**
     * Takes the computer out of every backup, as source and as target.
     */
    public synchronized void removeUsages(long guid) {
        for (Usage u : new ArrayList<Usage>(state.usages)) {
            if (u.source == guid || u.target == guid) {
                state.usages.remove(u);
            }
        }
    }

    // --- the social network as one computer sees it

    /**
     * The full social network for the given computer: its user, the authority, its own computers,
     * its friends (with the friendship status) and the computers of accepted friends, flagged as
     * sources, available targets and targets from this computer's side.
     */
    public synchronized CPCSocialNetworkChangedMessage buildSocialNetwork(Machine self, Computer authority) {
        List<User> users = new ArrayList<User>();
        List<Computer> computers = new ArrayList<Computer>();
        Set<Long> guids = new HashSet<Long>();

        Account me = getAccount(self.userId);
        users.add(me.toUser());
        User cpcUser = new User();
        cpcUser.setUserId(IUser.CPC);
        cpcUser.setEmail(IUser.CPC_EMAIL);
        cpcUser.setNickname(authority.getName());
        users.add(cpcUser);
        computers.add(authority);
        guids.add(authority.getGuid());

        for (Machine m : getMachines(me.userId)) {
            Computer c = toComputer(m, self, true);
            if (m.guid == self.guid) {
                c.setSelf(true);
            } else {
                c.setOwn(true);
            }
            c.setBackupCode(m.backupCode);
            computers.add(c);
            guids.add(m.guid);
        }
        for (Friendship f : getFriendships(me.userId)) {
            Account other = getAccount(f.other(me.userId));
            User friend = other.toUser();
            Side mySide = f.sideOf(me.userId);
            friend.setFriendshipStatus(f.status);
            friend.setFriendshipInitiator(f.inviterId == other.userId);
            friend.setOffered(mySide.offered);
            friend.setOfferedBytes(mySide.offeredBytes);
            friend.setRequestSpaceCode(mySide.requestSpaceCode);
            friend.setNickname(mySide.nickname);
            users.add(friend);
            if (IUser.FriendshipStatus.ACCEPTED.equals(f.status)) {
                boolean offersToMe = f.sideOf(other.userId).offered;
                for (Machine m : getMachines(other.userId)) {
                    if (m.parentGuid == null) {
                        computers.add(toComputer(m, self, offersToMe));
                        guids.add(m.guid);
                    }
                }
            }
        }
        List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();
        for (Usage u : state.usages) {
            if (guids.contains(u.source) && guids.contains(u.target)) {
                usages.add(new TargetComputerUsage(u.source, u.target));
            }
        }
        return new CPCSocialNetworkChangedMessage(users, computers, usages, true);
    }

    private Computer toComputer(Machine m, Machine self, boolean available) {
        Computer c = new Computer(m.guid);
        c.setName(m.name);
        c.setUserId(m.userId);
        c.setAddress(m.address);
        c.setPort(m.port);
        c.setParentGuid(m.parentGuid);
        boolean isSelf = m.guid == self.guid;
        c.setSource(!isSelf && isUsing(m.guid, self.guid));
        c.setAvailableTarget(available && !isSelf && m.acceptsInbound());
        c.setTarget(c.isAvailableTarget() && isUsing(self.guid, m.guid));
        return c;
    }

    private static Set<Long> guids(List<Machine> machines) {
        Set<Long> set = new HashSet<Long>();
        for (Machine m : machines) {
            set.add(m.guid);
        }
        return set;
    }

    // --- records

    static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        int nextUserId = FIRST_USER_ID;
        final Map<Integer, Account> accounts = new TreeMap<Integer, Account>();
        final Map<Long, Machine> machines = new TreeMap<Long, Machine>();
        final List<Friendship> friendships = new ArrayList<Friendship>();
        final Set<Usage> usages = new LinkedHashSet<Usage>();
    }

    /**
     * A user. Without a password hash the user has only been invited and cannot log in yet.
     */
    public static class Account implements Serializable {
        private static final long serialVersionUID = 1L;

        int userId;
        String email;
        String firstName;
        String lastName;
        /** StringHasher.C42 hash with its salt, as the service sends it. */
        String passwordHash;
        /** The data key in the clear; null while the user keeps a private data password. */
        SecurityKey backupKey1;
        /** The data key encrypted with the data password. */
        SecurityKey backupKey2;
        boolean privateDataPassword;
        String webLoginKey;
        final List<IAlert> alerts = new ArrayList<IAlert>();

        public int getUserId() {
            return userId;
        }

        public String getEmail() {
            return email;
        }

        public boolean isRegistered() {
            return passwordHash != null;
        }

        User toUser() {
            User u = new User();
            u.setUserId(userId);
            u.setEmail(email);
            u.setFirstName(firstName);
            u.setLastName(lastName);
            return u;
        }
    }

    /**
     * A computer (or a child archive of one) of a user.
     */
    public static class Machine implements Serializable {
        private static final long serialVersionUID = 1L;

        long guid;
        int userId;
        String name;
        String address;
        int port;
        Long parentGuid;
        String backupCode;
        SecurityKey loginKey;
        boolean deauthorized;
        Date configDate;
        String configXml;
        Properties properties = new Properties();
        /** When this computer last reached each of its targets. */
        final Map<Long, Long> lastConnected = new HashMap<Long, Long>();

        public long getGuid() {
            return guid;
        }

        public int getUserId() {
            return userId;
        }

        public String getBackupCode() {
            return backupCode;
        }

        /** False once the config it stored turns inbound backups (listenForBackup) off. */
        public boolean acceptsInbound() {
            return configXml == null || !configXml.replaceAll("\\s", "").contains("<listenForBackup>false<");
        }

        public boolean isDeauthorized() {
            return deauthorized;
        }
    }

    /**
     * What one user of a friendship grants or asks the other.
     */
    static class Side implements Serializable {
        private static final long serialVersionUID = 1L;

        boolean offered;
        long offeredBytes = IUser.OFFERED_BYTES_AUTOMATIC;
        String requestSpaceCode;
        String nickname;
    }

    static class Friendship implements Serializable {
        private static final long serialVersionUID = 1L;

        int inviterId;
        int inviteeId;
        /** IUser.FriendshipStatus */
        String status;
        final Side inviterSide = new Side();
        final Side inviteeSide = new Side();

        boolean involves(int userId) {
            return inviterId == userId || inviteeId == userId;
        }

        int other(int userId) {
            return userId == inviterId ? inviteeId : inviterId;
        }

        Side sideOf(int userId) {
            return userId == inviterId ? inviterSide : inviteeSide;
        }
    }

    static class Usage implements Serializable {
        private static final long serialVersionUID = 1L;

        final long source;
        final long target;

        Usage(long source, long target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Usage && ((Usage) o).source == source && ((Usage) o).target == target;
        }

        @Override
        public int hashCode() {
            return (int) (source * 31 + target);
        }
    }
}
