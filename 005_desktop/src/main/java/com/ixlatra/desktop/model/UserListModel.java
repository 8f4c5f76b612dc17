/*
 * Holds the known users in a synchronized map keyed by user id, plus one UserModel flagged as self
 * that stays the same object for the life of the list. setUsers replaces the set of users, reusing
 * each existing UserModel by id so observers attached to it survive, then tells changed users and
 * the list's observers. Readers iterate the map only inside a lock on it and return sorted copies
 * using UserModel's ordering.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.User;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class UserListModel extends Model {

    private static final Logger log = Logger.getLogger(UserListModel.class.getName());
    private final UserModel myUser;
    private final Map<Integer, UserModel> users;

    private static UserListModel self;
    public static UserListModel getInstance() {
        assert self!=null : "Unable to get UserListModel, instance not created yet.";
        return self;
    }

    public UserListModel() {
        // Created with no User; setMyUser or setUsers fills it later, and the same object is put
        // into the map for my id.
        myUser = new UserModel(null, true);
        users = Collections.synchronizedMap(new HashMap<Integer, UserModel>());
        self = this;
    }

    public UserModel getMyUser() {
        return myUser;
    }
    public void setMyUser(User user) {
        log.config("UserListModel.myUser=" + user);
        myUser.setUser(user);
    }
    
    public UserModel getUser(int userId) {
        return users.get(userId);
    }
    
    public UserModel getUserByEmail(String email) {
        // Iterating a synchronized map needs a lock on the map itself; the first match in map
        // order is returned, or null.
        synchronized (users) {
            for (UserModel u : users.values()) {
                if(LangUtils.equals(u.getEmail(), email)) {
                    return u;
                }
            }
        }
        return null;
    }

    public List<UserModel> getUserModelsClone() {
        List<UserModel> userList = null;
        synchronized (users) {
            userList = new ArrayList<UserModel>(users.values());
        }
        // Sorting happens on the copy outside the lock, so other threads are not held up.
        Collections.sort(userList);
        return userList;
    }
    
    /**
     * Get the user list without the Management user or the 'me' user.
     */
    public List<UserModel> getFriends() {
        List<UserModel> userList = new ArrayList<UserModel>();
        synchronized (users) {
            for (UserModel u : users.values()) {
                boolean inviter = u.isInvited() && u.isFriendshipInitiator();
                // Leaves out the self user, the user with id 1, and any user who is both invited
                // and the initiator of the friendship.
                if(!u.isSelf() && u.getUserId()!=1 && !inviter) {
                    userList.add(u);
                }
            }
        }
        Collections.sort(userList);
        return userList;
    }

    public void modelUpdate(Model model) {
        notifyUpdate();
    }

    /**
     * Check if the list of IDs is different than the ones we currently have.
     * 
     * @return true if current list does NOT match given list and/or myUserId.
     */
    private boolean isChanging(int myUserId, User...userList) {
        List<UserModel> current = getUserModelsClone();
        // Any difference in count means users were added or removed.
        if(current.size()!=userList.length) {
            // different count of users
            return true;
        }
        if(myUserId!=myUser.getUserId()) {
            // different myUserId
            return true;
        }
        for (User u : userList) {
            // A null entry or an unknown id forces a rebuild; for example map {2, 3} with given
            // ids 2 and 5 returns true here.
            if(u==null || !users.containsKey(u.getUserId())){
                return true;
            }
        }
        return false;
    }

    public void setUsers(int myUserId, User...array) {
        final boolean listChanging = isChanging(myUserId, array);
        final List<UserModel> notifyTheseUsers = new ArrayList<UserModel>();

        if(listChanging) {
            // The list of users is changing in some way, so clear everything and rebuild.
            Map<Integer, UserModel> existingUsers = new HashMap<Integer, UserModel>();
            synchronized (users) {
                existingUsers.putAll(users);
                users.clear();
                log.config("UserListModel:");
                for (User user : array) {
                    log.config("  " + user);
                    if(user != null) {
                        UserModel model = existingUsers.get(user.getUserId());
                        // The entry for my id always gets the self model, even if the map held
                        // another model for it.
                        if(user.getUserId()==myUserId) {
                            // we were given 'me'
                            model = myUser;
                        } else if(model==null) {
                            // Can not find this user
                            model = new UserModel();
                        }
                        User oldUser = model.getUserObject();
                        model.setUser(user);
                        users.put(user.getUserId(), model);
                        
                        // Change is judged by comparing property forms; a model with no previous
                        // User always counts as changed.
                        if(oldUser==null || !oldUser.toProperty().equals(user.toProperty())) {
                            notifyTheseUsers.add(model);
                        }
                    }
                }
            }
        } else {
            // Update existing list in place, we still have all the users we're being given.
            for (User u : array) {
                if(u != null) {
                    // isChanging has just confirmed every given non-null id is in the map, so this
                    // lookup finds a model.
                    UserModel model = users.get(u.getUserId());
                    User oldUser = model.getUserObject();
                    model.setUser(u);
                    if(oldUser==null || !oldUser.toProperty().equals(u.toProperty())) {
                        notifyTheseUsers.add(model);
                    }
                }
            }
        }
        // Holds when my id was among the given users or already matched the self model; only
        // checked with assertions enabled.
        assert myUser.getUserId()==myUserId : "We were not given my user.";
        
        // Per-user notifications are sent after the map lock is released, then one list
        // notification if anything changed.
        for (UserModel um : notifyTheseUsers) {
            um.notifyUpdate();
        }
        if(listChanging || !notifyTheseUsers.isEmpty()) {
            notifyUpdate();
        }
    }

    public boolean isEmpty() {
        return users.isEmpty();
    }

    /**
     * Check if any of the user being managed is offering backup space.
     */
    public boolean hasOffered() {
        // Uses the same filter as getFriends, so the self user, whose isOffered is always true,
        // does not count.
        synchronized (users) {
            for (UserModel u : users.values()) {
                boolean inviter = u.isInvited() && u.isFriendshipInitiator();
                if(!u.isSelf() && u.getUserId()!=1 && !inviter) {
                    if(u.isOffered()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
