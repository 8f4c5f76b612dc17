/*
 * Holds the backup path selection settings as config items: a last-modified timestamp, a set of
 * paths, and user and system exclude pattern lists. Each item is bound to a config id and an XML
 * transformer for persistence. getPathSelectionRules combines the path set with both exclude
 * lists. getMergeLists diffs the path set and user excludes against another instance and collects
 * the differences in a MergeLists. The nested Events classes give each of the three items its own
 * modified-event type.
 */
package com.renrilin.backup;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetXmlTransformer;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupPathsConfig implements IConfigComponent {
    private static final Logger log = Logger.getLogger(BackupPathsConfig.class.getName());

    public static interface Events {
        public static class PathSetModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class UserExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class SystemExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    private final IListener listener = new Listener(this);

    @ConfigId("lastModified")
    public ConfigItem<Long> lastModified = new ConfigItem(new Long(1));

    @ConfigId("pathset")
    @XmlTransformer(PathSetXmlTransformer.class)
    public PathSetConfigItem pathSet = new PathSetConfigItem();

    @ConfigId("excludeUser")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem userExcludes = new PatternListConfigItem();

    @ConfigId("excludeSystem")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem systemExcludes = new PatternListConfigItem();


    /**
     * Empties the exclude lists and the path set but leaves lastModified as it was.
     */
    public void clear() {
        systemExcludes.clear();
        userExcludes.clear();
        pathSet.clear();
    }

    public PathSelectionRules getPathSelectionRules() {
        // Builds a new rules object on each call from the values the three items hold at that
        // moment.
        return new PathSelectionRules(pathSet.getValue(), userExcludes.getValue(), systemExcludes.getValue());
    }

    public void setLastModifiedToNow() {
        lastModified.setValue(new Long(System.currentTimeMillis()));
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupPathsConfig[");
        buffer.append("lastModified = ").append(lastModified);
        buffer.append(", pathset = ").append(pathSet);
        buffer.append(", userExcludes = ").append(userExcludes);
        // System excludes are only printed when FINER logging is enabled for this class's logger.
        if (log.isLoggable(Level.FINER)) buffer.append(", systemExcludes = ").append(systemExcludes);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Additions are entries present here but absent from other; removals are those in other but
     * not here. For example, paths {A, B} here and {B, C} in other give additions [A] and removals
     * [C]. Only the path set and user excludes are compared; system excludes and lastModified are
     * ignored.
     */
    public MergeLists getMergeLists(BackupPathsConfig other) {
        MergeLists lists = new MergeLists();
        Collection<Path> thisAllPaths = pathSet.getValue().getAllPaths();
        Collection<Path> otherAllPaths = other.pathSet.getValue().getAllPaths();
        for (Path path : thisAllPaths) {
            if (!otherAllPaths.contains(path)) lists.pathSetAdditions.add(path);
        }
        for (Path path : otherAllPaths) {
            if (!thisAllPaths.contains(path)) lists.pathSetRemovals.add(path);
        }

        // user excludes
        PatternList thisUserExcludes = userExcludes.getValue();
        PatternList otherUserExcludes = other.userExcludes.getValue();
        for (String pattern : thisUserExcludes.getPatternStrings()) {
            if (!otherUserExcludes.contains(pattern)) lists.userExcludeAdditions.add(pattern);
        }
        for (String pattern : otherUserExcludes.getPatternStrings()) {
            if (!thisUserExcludes.contains(pattern)) lists.userExcludeRemovals.add(pattern);
        }

        return lists;
    }


    /**
     * The getters hand back the internal lists themselves, so a caller's changes to them show up
     * in this object.
     */
    static public class MergeLists {
        private final List<Path> pathSetAdditions = new ArrayList<Path>();
        private final List<Path> pathSetRemovals = new ArrayList<Path>();
        private final List<String> userExcludeAdditions = new ArrayList<String>();
        private final List<String> userExcludeRemovals = new ArrayList<String>();

        public List<Path> getPathSetAdditions() {
            return pathSetAdditions;
        }

        public List<Path> getPathSetRemovals() {
            return pathSetRemovals;
        }

        public List<String> getUserExcludeAdditions() {
            return userExcludeAdditions;
        }

        public List<String> getUserExcludeRemovals() {
            return userExcludeRemovals;
        }
    }

}
