/*
 * Checks desktop rules without opening a window: how the remote folder content provider shows
 * roots, loading rows and loaded children; how DesktopCommand.runAll splits a comma list of
 * commands; and how a Publisher delivers events to an action by the event's type.
 */
package com.ixlatra.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.actions.AbstractAction;
import com.ixlatra.desktop.components.tree.LoadingNode;
import com.ixlatra.desktop.components.tree.RemoteDirectoryContentProvider;
import com.renrilin.event.Event;
import com.renrilin.event.Publisher;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Rules of the desktop that need no window: the remote folder tree and how actions hear replies.
 */
public class DesktopRulesTest {

    @Test
    public void remoteFoldersShowLoadingUntilTheirChildrenArrive() {
        final RemoteDirectoryContentProvider cp = new RemoteDirectoryContentProvider();
        final RemotePath root = new RemotePath("/data", true);
        // /data has no parent in the provider, so it is listed as a root element.
        cp.addRemotePath(Arrays.asList(root));
        assertArrayEquals(new Object[] { root }, cp.getElements(null));

        // Not loaded yet: one loading row, and the folder can be opened.
        assertTrue(cp.hasChildren(root));
        assertTrue(cp.getChildren(root)[0] instanceof LoadingNode);
        assertFalse(cp.isChildrenLoaded(root));

        final RemotePath child = new RemotePath("/data/photos", true);
        cp.addRemotePath(Arrays.asList(child));
        // Marking the root loaded by its compare path replaces the loading row with the real
        // children.
        cp.setChildrenLoaded(root.getComparePath());
        assertArrayEquals(new Object[] { child }, cp.getChildren(root));
        assertEquals(root, cp.getParent(child));
        // A child goes under its parent, not among the roots; an empty folder cannot be opened.
        assertEquals(1, cp.getElements(null).length);
        cp.setChildrenLoaded(child.getComparePath());
        assertFalse(cp.hasChildren(child));
    }

    @Test
    public void aBareRefreshStaysLocalAndTheNextCommandIsStillForwarded() {
        new com.ixlatra.desktop.model.AppModel(new java.util.Properties());
        // runAll returns the commands left after the local ones run: refresh is handled here, and
        // service.only comes back to be forwarded.
        assertEquals("service.only", DesktopCommand.runAll("refresh,service.only"));
    }

    /**
     * Event subclasses with a null source, used only so the test can tell by type which handler
     * the publisher calls.
     */
    static class Reply extends Event {
        private static final long serialVersionUID = 1L;

        Reply() {
            super(null);
        }
    }

    static class Other extends Event {
        private static final long serialVersionUID = 1L;

        Other() {
            super(null);
        }
    }

    public static class ReplyAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        /**
         * Records each event delivered to the action, in order.
         */
        final List<Object> heard = new ArrayList<Object>();

        @Override
        public void run() {
        }

        /**
         * The publisher matches the Reply parameter type, so events of other types are not passed
         * here.
         */
        public void handleEvent(Reply reply) {
            heard.add(reply);
        }
    }

    @Test
    public void anActionHearsOnlyTheRepliesItHandles() {
        final ReplyAction action = new ReplyAction();
        final Publisher publisher = new Publisher();
        publisher.addListener(action);
        final Reply reply = new Reply();
        publisher.sendEvent(reply);
        publisher.sendEvent(new Other());
        assertEquals(Arrays.asList(reply), action.heard);
        // The action is its own event source; showing it must not loop.
        assertEquals("DesktopRulesTest$ReplyAction", action.toString());
    }
}
