/*
 * Combines a user list model and a computer list model into one observable social network,
 * watching both and re-broadcasting any change from either to its own observers. The constructor
 * builds both lists and records itself as the instance getInstance returns, so one instance must
 * be constructed before any getInstance call. notifyUserConnected derives each user's connection
 * start from the earliest start among that user's connected computers and pushes it to the
 * UserModel, whose connection observers are then told. The nested Test class fills a fresh
 * instance with sample users and computers.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.desktop.interfaces.IModelObserver;

import java.util.List;

public class SocialNetworkModel extends Model implements IModelObserver {

    private final ComputerListModel computerListModel;
    private final UserListModel userListModel;

    /**
     * Holds the last constructed instance; each later constructor call replaces it.
     */
    private static SocialNetworkModel self;
    public static SocialNetworkModel getInstance() {
        // The assert only runs with assertions enabled; otherwise null is returned before any
        // instance exists.
        assert self!=null : "Unable to get SocialNetworkModel, instance not created yet.";
        return self;
    }

    public SocialNetworkModel() {
        computerListModel = new ComputerListModel();
        userListModel = new UserListModel();
        // Registering on both lists is what makes the handleModelUpdate methods fire and forward
        // changes.
        userListModel.addObserver(this);
        computerListModel.addObserver(this);
        self = this;
    }

    public UserModel getMyUser() {
        return userListModel.getMyUser();
    }
    public UserListModel getUsers() {
        return userListModel;
    }

    public ComputerModel getMyComputer() {
        return computerListModel.getMyComputer();
    }
    public ComputerListModel getComputers() {
        return computerListModel;
    }
    
    public ComputerModel getCpc() {
        return getComputers().getCpc();
    }
    
    /**
     * Return a list of ComputerModels for a given UserId.
     */
    public List<ComputerModel> getUserComputers(int userId) {
        return computerListModel.getUserComputers(userId);
    }

    public void handleModelUpdate(ComputerListModel model) {
        notifyUpdate();
    }

    public void handleModelUpdate(UserListModel model) {
        // propagate
        notifyUpdate();
    }

    /**
     * Build a sample SocialNetworkModel.
     */
    public static class Test {
        public static SocialNetworkModel buildSample() {
            SocialNetworkModel social = new SocialNetworkModel();
            
            User matt = new User();
            matt.setUserId(2);
            matt.setFirstName("Alex");
            matt.setEmail("alex@sample.example");
            matt.setOrgName("SampleOrg");
            matt.setOffered(true);
            
            User brian = new User();
            brian.setUserId(3);
            brian.setFirstName("Sam");
            brian.setEmail("sam@sample.example");
            brian.setOrgName("SampleOrg");
            brian.setOffered(true);

            User colt = new User();
            colt.setUserId(4);
            colt.setFirstName("Jordan");
            colt.setEmail("jordan@sample.example");
            colt.setOrgName("SampleOrg");

            User cpc = new User();
            cpc.setUserId(1);
            cpc.setFirstName("LorbeTec Central");
            cpc.setEmail("cpc@sample.example");
            cpc.setOrgName("SampleOrg");
            cpc.setOffered(true);
            
            // Set the users
            social.getUsers().setMyUser(matt);
            // The first argument is my user id; setUsers asserts the self model ends up with that
            // id.
            social.getUsers().setUsers(matt.getUserId(), matt, brian, colt, cpc);
            
            // Set the computers
            social.getComputers().setComputers(
                new Computer(1L, "Laptop", matt.getUserId(), true, false, true, false, false, true),
                new Computer(2L, "Desktop", matt.getUserId(), false, false, true, false, true, true),
                new Computer(3L, "Desktop", brian.getUserId(), false, false, false, false, true, true),
                new Computer(4L, "Desktop", colt.getUserId(), false, false, false, true, false, true),
                new Computer(42L, cpc.getDisplayName(), cpc.getUserId(), false, true, false, true, false, true)
            );
            
            return social;
        }
    }
    
    public boolean isCpcUser(int userId) {
        ComputerModel cpc = computerListModel.getCpc();
        // With no such computer, no user id matches and false is returned.
        if(cpc != null) {
            return userId == cpc.getUserId();
        }
        return false;
    }
    
    /**
     * Loop through the userId's computers and find the oldest connection time.
     */
    public void notifyUserConnected(int userId) {
        // Long.MAX_VALUE starts the minimum search; for computers connected at 5000 and 3000 ms
        // the loop ends with 3000.
        long oldest = Long.MAX_VALUE;
        List<ComputerModel> userComputers = getUserComputers(userId);
        for (ComputerModel c : userComputers) {
            if(c.isConnected() && c.getConnectedTimeInMillis() < oldest) {
                oldest = c.getConnectedTimeInMillis();
            }
        }
        // No connected computer leaves the sentinel; 0 is stored instead, and UserModel counts a
        // time of 0 as not connected.
        if(oldest == Long.MAX_VALUE) {
            // not found, so let's set it to zero instead of maxlong
            oldest = 0;
        }
        
        UserModel u = getUsers().getUser(userId);
        // Ids missing from the user list are ignored, though their computers were still scanned.
        if(u != null) {
            u.setConnectedTimeInMillis(oldest);
            // setConnectedTimeInMillis does not notify, so this call is what tells
            // connection-duration observers.
            u.notifyConnectedUpdate();
        }
    }
    
    public void notifyAllUserConnected() {
        // Iterates a sorted copy, so changes to the user map during the loop do not affect it.
        List<UserModel> users = getUsers().getUserModelsClone();
        for (UserModel u : users) {
            notifyUserConnected(u.getUserId());
        }
    }
    /**
     * If either list is empty, there is no social network.
     */
    public boolean isEmpty() {
        return userListModel.isEmpty() || computerListModel.isEmpty();
    }
    
    
    
}
