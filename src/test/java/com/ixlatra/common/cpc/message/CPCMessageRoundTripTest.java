/*
 * Checks that two CPC messages survive toBytes followed by fromBytes on an empty instance. For the
 * social network change, the check covers its users, computers, usages, reset flag and errors. For
 * the child computer request, it covers the id, the name and the attached flag.
 */
package com.ixlatra.common.cpc.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * CPC messages travel as bytes (the messaging layer's serialization) and are read back into a new
 * instance of the same type.
 */
public class CPCMessageRoundTripTest {

    @Test
    public void socialNetworkChangeKeepsUsersComputersAndErrors() {
        User friend = new User();
        friend.setUserId(7);
        friend.setFirstName("Ann");
        friend.setEmail("ann@sample.example");
        friend.setNickname("annie");
        friend.setFriendshipStatus(User.FriendshipStatus.INVITED);
        friend.setFriendshipInitiator(true);
        Computer laptop = new Computer(11L, "Laptop", 7, false, false, false, true, false, false);
        List<User> users = new ArrayList<User>(Arrays.asList(friend));
        List<Computer> computers = new ArrayList<Computer>(Arrays.asList(laptop));
        List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>(
                Arrays.asList(new TargetComputerUsage(11L, 42L)));
        CPCSocialNetworkChangedMessage sent = new CPCSocialNetworkChangedMessage(users, computers, usages, true);
        // Adding error 1003 is what makes the read copy report isSuccess false and contain that
        // code.
        sent.addError(1003);

        CPCSocialNetworkChangedMessage read = new CPCSocialNetworkChangedMessage();
        read.fromBytes(sent.toBytes());

        assertTrue(read.isReset());
        assertFalse(read.isSuccess());
        assertTrue(read.contains(1003));
        User u = read.getUsers().iterator().next();
        assertEquals(7, u.getUserId());
        // Only the first name was set, and the display name read back is that name alone.
        assertEquals("Ann", u.getDisplayName());
        assertEquals("annie", u.getNickname());
        assertTrue(u.isInvited() && u.isFriendshipInitiator());
        // Comparing the property forms also covers fields not checked one by one above, such as
        // the email.
        assertEquals(friend.toProperty(), u.toProperty());
        Computer c = read.getComputers().iterator().next();
        assertEquals(11L, c.getGuid());
        assertEquals("Laptop", c.getName());
        // The computer's flags are checked only through isSource, which the constructor arguments
        // above must make true.
        assertTrue(c.isSource());
        assertEquals(42L, read.getTargetComputerUsages().iterator().next().getTargetGuid());
    }

    @Test
    public void childComputerRequestKeepsItsFields() {
        CPCSaveChildComputerMessage sent = new CPCSaveChildComputerMessage(99L, "Backup Drive", true);

        CPCSaveChildComputerMessage read = new CPCSaveChildComputerMessage();
        read.fromBytes(sent.toBytes());

        // An empty instance filled from the bytes must report the same remote id as the sender.
        assertEquals(sent.getRemoteId(), read.getRemoteId());
        assertEquals(99L, read.getChildGuid());
        assertEquals("Backup Drive", read.getName());
        assertTrue(read.isAttached());
    }
}
