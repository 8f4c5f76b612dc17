/*
 * Groups the events a RestorePanel publishes (file search, loading file versions, tree reload and
 * restore) under one private abstract base class. Util.addListeners registers a listener with the
 * panel under that base class in a single call. Each concrete event adds its own payload, and
 * three of them also carry a timestamp supplied by the sender. Listener declares one handleEvent
 * overload for each concrete event.
 */
package com.ixlatra.desktop.events;

import com.ixlatra.desktop.task.restore.RestorePanel;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.Event;
import com.renrilin.event.IListener;

public interface RestorePanelEvent {

    public static class Util {
        public static void addListeners(RestorePanel restorePanel, IListener listener) {
            // Only the abstract base class is passed, not the four concrete event classes.
            restorePanel.addListener(listener, AbstractRestorePanelEvent.class);
        }

        /**
         * Private to Util, yet the sibling event classes below can still extend it because they
         * share this enclosing interface; code outside this file cannot.
         */
        private static abstract class AbstractRestorePanelEvent extends Event {

            private static final long serialVersionUID = -5741445954952589386L;

            public AbstractRestorePanelEvent(Object source) {
                super(source);
            }

        }
    }

    public static class FileSearchEvent extends Util.AbstractRestorePanelEvent {

        private static final long serialVersionUID = 8995678989530252421L;
        private final String searchText;
        /**
         * Supplied by the sender rather than read from the clock here.
         */
        private final long timestamp;

        public FileSearchEvent(Object source, String searchText, long timestamp) {
            super(source);
            this.searchText = searchText;
            this.timestamp = timestamp;
        }

        public String getSearchText() {
            return searchText;
        }

        public long getTimestamp() {
            return timestamp;
        }

    }

    public static class LoadFileVersionsEvent extends Util.AbstractRestorePanelEvent {

        private static final long serialVersionUID = -5769670961560494270L;
        private final FileVersion fileVersion;
        /**
         * Like FileSearchEvent, the timestamp comes from the caller.
         */
        private final long timestamp;

        public LoadFileVersionsEvent(Object source, FileVersion fileVersion, long timestamp) {
            super(source);
            this.fileVersion = fileVersion;
            this.timestamp = timestamp;
        }

        public FileVersion getFileVersion() {
            return fileVersion;
        }

        public long getTimestamp() {
            return timestamp;
        }

    }

    /**
     * Carries no payload beyond the sender's timestamp.
     */
    public static class ReloadTreeEvent extends Util.AbstractRestorePanelEvent {

        private static final long serialVersionUID = 4112675751040030231L;

        private final long timestamp;

        public ReloadTreeEvent(Object source, long timestamp) {
            super(source);
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

    }

    public static class RestoreEvent extends Util.AbstractRestorePanelEvent {

        private static final long serialVersionUID = -786505764882306385L;

        /**
         * Stored as passed, so receivers get the same RestoreJob instance the sender built.
         */
        private final RestoreJob job;

        public RestoreEvent(Object source, RestoreJob job) {
            super(source);
            this.job = job;
        }

        public RestoreJob getJob() {
            return job;
        }

    }

    /**
     * One overload per concrete event and none for the abstract base, so an implementation handles
     * exactly these four.
     */
    public static interface Listener {
        public void handleEvent(FileSearchEvent event);

        public void handleEvent(LoadFileVersionsEvent event);

        public void handleEvent(ReloadTreeEvent event);

        public void handleEvent(RestoreEvent event);
    }
}
