/*
 * Lets the user choose which files are backed up, using a checkbox tree of the file system, and
 * saves that choice into the service configuration. The constructor copies the configured PathSet
 * into a baseline (originalPathSet) and a working copy (newBackupPaths), builds the tree and form,
 * and requests the root paths. The reply fills rootModel, whose update runs loadTree. loadTree
 * walks each selected path down from the roots and checks nodes; where a directory's children are
 * not loaded, it requests them and stops. receiveMessage then adds the children and reruns
 * loadTree, so the tree is rebuilt in rounds. Check events edit the working copy, isModified
 * compares it with the baseline, and save sends a config copy holding the new paths.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.events.LoadTreeChildrenEvent;
import com.ixlatra.desktop.events.TreeCheckEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupFileTreeModel;
import com.ixlatra.desktop.model.BackupFileTreeNode;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.task.backup.BackupFileTreeContentProvider;
import com.ixlatra.desktop.task.backup.BackupFileTreeLabelProvider;
import com.ixlatra.desktop.task.backup.BackupFileTreeViewer;
import com.ixlatra.desktop.utils.FileTreeSorter;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PatternList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

public class BackupFileSelectionComponent extends AppComposite implements FormEvent.Listener,
    BackupFileTreeContentProvider.IPathSetProvider, IModelObserver {

  private static final Logger log = Logger.getLogger(BackupFileSelectionComponent.class.getName());

  protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

  private final PathSet originalPathSet;
  private final PatternList hiddenPatterns;
  private final BackupFileTreeModel rootModel = new BackupFileTreeModel();
  /**
   * Compare paths visited during the current loadTree pass. The set is cleared at the start of
   * each pass, so a path reached by several selections is walked once per pass.
   */
  private final Set<String> loadedPaths = new HashSet<String>();

  private final CPGridFormBuilder form;
  /**
   * Mirrors the show-hidden checkbox. While it is false, paths matching hiddenPatterns are left
   * out of the tree.
   */
  private boolean hidden = false;

  private final PathSet newBackupPaths;
  private final PathSelectionRules rules;

  private final BackupFileTreeViewer backupFileTree;
  private final Loader treeLoader;
  private final Button hiddenButton;

  private final SubmitForm submitForm;

  public BackupFileSelectionComponent(AppComposite parent) {
    super(parent, "Settings.Backup.Selection", SWT.NONE);
    final BackupFileSelectionComponent self = this;

    ConfigModel config = ConfigModel.getInstance();

    // The clone is the baseline that isModified and handleModelUpdate compare against.
    originalPathSet = (PathSet) config.getPathSet().getValue().clone();
    hiddenPatterns = config.getConfig().serviceBackup.hiddenFiles.getValue();

    // the copy is modified during selection
    newBackupPaths = (PathSet) originalPathSet.clone();
    // Rules are built over the working copy plus the user and system excludes. They decide which
    // nodes are checked and which are left out of the view.
    rules = new PathSelectionRules(newBackupPaths, config.getUserExcludes().getValue(),
        config.getSystemExcludes().getValue());

    // Paired with the dispose listener below, which removes this observer again.
    config.addObserver(this);

    // Form
    form = new CPGridFormBuilder(this);
    form.layout().compact();
    form.addListeners(new FormEvent.Listener[] { this });

    backupFileTree = new BackupFileTreeViewer(this);
    backupFileTree.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
    backupFileTree.setContentProvider(new BackupFileTreeContentProvider(this));
    backupFileTree.setLabelProvider(new BackupFileTreeLabelProvider());
    backupFileTree.setSorter(new FileTreeSorter(FileTreeSorter.COLUMN_FILE_NAME, FileTreeSorter.DIRECTION_ASCEND));
    backupFileTree.setInput(rootModel);
    // Tree events go to the matching handleEvent overloads of this component.
    backupFileTree.addListener(listener, TreeModifiedEvent.class);
    backupFileTree.addListener(listener, TreeCheckEvent.class);
    backupFileTree.addListener(listener, LoadTreeChildrenEvent.class);

    // hidden files button
    hiddenButton = form.createCheckbox();
    hiddenButton.setBackground(getBackground());
    hiddenButton.setText(getString("showHidden"));
    hiddenButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        self.hidden = hiddenButton.getSelection();
        // Toggling the checkbox re-requests the roots instead of filtering in place. The reply
        // resets rootModel, which triggers handleModelUpdate and a full reload with the new
        // filter.
        Services.getInstance().getRootPaths();
      }
    });

    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        config.removeObserver(BackupFileSelectionComponent.this);
      }
    });

    treeLoader = new Loader(this);
    treeLoader.setText("loading");
    treeLoader.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
    // Starts out showing the tree; loadTree switches to the loader.
    setTreeLoading(false);

    // observe the root model for updates
    rootModel.addObserver(this);

    // Submit Form
    submitForm = form.createSubmitRow("button.save", SubmitForm.CancelMode.CANCEL);
    // Save stays disabled until isModified reports a change.
    submitForm.setEnabled(false);
    submitForm.addListeners(this);

    // Subscribes to service replies; the dispose listener below unsubscribes.
    Services.getInstance().addListener(getListener(), GetRootPathsResponseMessage.class, UpdateConfigResponseMessage.class);
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        Services.getInstance().removeListener(self.getListener());
      }
    });

    Services.getInstance().getRootPaths();
  }

  //
  // Public Methods
  // 

  public boolean close() {
    // The first close with unsaved changes shows the warning and refuses to close. A second close,
    // with the warning already shown, closes and drops the changes.
    if (isModified() && !submitForm.isWarning()) {
      submitForm.showWarning("save.warning");
      return false;
    }
    setTreeLoading(false);
    return true;
  }

  // BEGIN IModelObserver

  /**
   * Handle ConfigModel updates
   * 
   * Closes the selection when the configured path set changes while the user is choosing,
   * since nothing is saved until they are done choosing.
   */
  public void handleModelUpdate(ConfigModel config) {
    final PathSet configPathSet = config.getPathSet().getValue();
    if (!configPathSet.matches(originalPathSet)) {
      sendEvent(new Event.CloseBackupFileSelectionEvent(this));
    }
  }

  // END IModelObserver

  // BEGIN GetRootPathsResponseMessage Handlers

  public void handleEvent(final GetRootPathsResponseMessage msg) {
    rootModel.setFileSystemRoots(msg.getRoots());
  }

  // END GetRootPathsResponseMessage Handlers

  // BEGIN UpdateConfigResponseMessage Handlers

  public void handleEvent(UpdateConfigResponseMessage msg) {
    // save passes this component as the request context. Replies for other requesters, or replies
    // arriving after dispose, are ignored.
    if (msg.getContext() == this && !isDisposed()) {
      showErrors(msg.getErrors());
    }
  }

  // END UpdateConfigResponseMessage Handlers

  // BEGIN BackupFileTreeModel Listeners

  public void handleModelUpdate(BackupFileTreeModel model) {
    // Updates that arrive while the component is hidden are dropped. revert calls this method
    // directly to reload.
    if (!this.isVisible()) {
      return;
    }
    log.entering("BackupFileSelectionPanel", "handleModelUpdate");
    // With nothing selected there is no path to walk, so the component only leaves the loading
    // state.
    if (newBackupPaths != null && !newBackupPaths.isEmpty()) {
      loadTree();
    }
    else {
      setTreeLoading(false);
    }

    submitForm.setEnabled(isModified());
    submitForm.layout(true, true);
  }

  // END BackupFileTreeModel Listeners

  // BEGIN LoadTreeChildren Listeners

  public void handleEvent(LoadTreeChildrenEvent event) {
    BackupFileTreeNode node = (BackupFileTreeNode) event.getElement();
    // Passing a null fullPath marks this as a plain expansion. The reply then refreshes just this
    // node instead of rerunning loadTree.
    backupFileTree.setExpandedState(node, true);
    sendChildrenPathsRequest(node, null);
  }

  // END LoadTreeChildren Listeners

  // BEGIN TreeCheckEvent Listeners

  public void handleEvent(final TreeCheckEvent event) {
    BackupFileTreeNode node = (BackupFileTreeNode) event.getSource();

    Path path = node.getPath();
    // The node's own Path is changed, while addPath receives a separate Path built from the
    // compare path, the directory flag and the new selected state.
    path.setSelected(event.isChecked());

    Path copy = new Path(path.getComparePath(), path.isDirectory());
    copy.setSelected(path.isSelected());
    newBackupPaths.addPath(copy);
  }

  // END TreeCheckEvent Listeners

  // BEGIN GetChildrenPathsResultMessage Handlers

  public void receiveMessage(final GetChildrenPathsResultMessage msg) {
    log.entering("BackupFileSelectionPanel", "handleEvent", new Object[] { msg });
    // The reply is asynchronous, so a component disposed meanwhile ignores it.
    if (isDisposed()) {
      return;
    }

    // This is the array built in sendChildrenPathsRequest: the parent node, then fullPath (null
    // for a user expansion).
    final Object[] ctx = (Object[]) msg.getContext();
    final BackupFileTreeNode parent = (BackupFileTreeNode) ctx[0];
    String fullPath = (String) ctx[1];
    log.fine("GetChildrenPathsResultMessage - " + parent.getComparePath());

    Collection<RemotePath> children = msg.getChildren();

    // collect the selected children so they can be checked after the tree is refreshed
    List<FileTreeNode> selectedChildren = new ArrayList<FileTreeNode>();
    for (RemotePath child : children) {
      FileTreeNode newNode = new BackupFileTreeNode(child, parent);
      // A code of 0 marks a child the rules select. Such children are checked only after the
      // refresh, once the viewer has items for them.
      int selectedCode = rules.getSelectedCode(child);
      newNode.setIgnoreType(selectedCode);

      if (selectedCode == 0) {
        selectedChildren.add(newNode);
      }
      parent.addChild(newNode);
    }

    parent.setLoadingChildren(false);
    parent.setChildrenLoaded(true);

    // A fullPath means the request came from a loadTree walk. Rerunning loadTree restarts from the
    // roots, now finds this node's children loaded, and goes one level deeper.
    if (LangUtils.hasValue(fullPath)) {
      loadTree();
    }
    else {
      backupFileTree.refresh(parent, true);
      for (FileTreeNode child : selectedChildren) {
        backupFileTree.setChecked(child, true);
        backupFileTree.updateParents(child, true);
      }
    }
  }

  // END GetChildrenPathsResultMessage Handlers

  // BEGIN TreeModifiedEvent Listeners

  public void handleEvent(TreeModifiedEvent event) {
    submitForm.setEnabled(isModified());
  }

  // END TreeModifiedEvent Listeners

  /**
   * Check the tree for changes
   */
  public boolean isModified() {
    // The Save button and the close warning both depend on this result, which relies on
    // PathSet.matches.
    boolean equal = true;
    PathSet oldPathSet = originalPathSet;
    if (newBackupPaths == null) {
      return oldPathSet == null;
    }
    equal = newBackupPaths.matches(oldPathSet);
    return !equal;
  }

  // BEGIN FormEvent Listeners

  public void handleEvent(final FormEvent.SubmitEvent event) {
    save();
  }

  public void handleEvent(final FormEvent.ModifyEvent event) {
    submitForm.setEnabled(isModified());
  }

  public void handleEvent(final FormEvent.CancelEvent event) {
    sendEvent(new Event.CloseBackupFileSelectionEvent(this));
  }

  // END FormEvent Listeners

  private void setTreeLoading(boolean loading) {
    // The tree and the hidden-files checkbox are shown exactly when the loader is not, and focus
    // returns to the tree when loading ends.
    SWTUtil.setVisible(backupFileTree.getTree(), !loading);
    SWTUtil.setVisible(hiddenButton, !loading);
    SWTUtil.setVisible(treeLoader, loading);
    treeLoader.setRunning(loading);
    layout(true, true);
    if (!loading) {
      backupFileTree.getTree().setFocus();
    }
  }

  private void loadTree() {
    // Logs only at the start of a pass, not on resumption rounds where the loader is still
    // running.
    if (!treeLoader.isRunning()) {
      log.fine("Loading BackupFileSelectionTree");
    }
    setTreeLoading(true);
    // Resets the viewer and the visited set, then unchecks all root subtrees and collapses them.
    // After this, checked state comes only from the walk below.
    backupFileTree.reset();
    loadedPaths.clear();

    final Collection<FileTreeNode> treeRoots = rootModel.getRoots();
    final List<FileTreeNode> fileRoots = new ArrayList<FileTreeNode>();

    for (final FileTreeNode node : treeRoots) {
      fileRoots.add(node);
    }

    for (final FileTreeNode node : treeRoots) {
      backupFileTree.setSubtreeChecked(node, false);
    }
    backupFileTree.collapseAll();

    if (fileRoots.isEmpty()) {
      return;
    }

    // Walks the selected paths in the reverse of getAllPaths order. The first path that needs a
    // children request ends the pass, and receiveMessage resumes it.
    final List<Path> reversedList = new ArrayList<Path>(newBackupPaths.getAllPaths());
    Collections.reverse(reversedList);
    for (final Path path : reversedList) {
      String filePath = path.getComparePath();
      // For "/home/a/docs", split gives ["", "home", "a", "docs"], so name is "/". For
      // "/Volumes/Disk/x", name is "/Volumes/Disk/". For "C:/x", name is "C:/".
      String[] pathParts = filePath.split("/");

      // test for /Volumes/ paths
      final boolean volumePath = filePath.startsWith("/Volumes/");
      String name;
      if (volumePath && pathParts.length > 2) {
        name = "/Volumes/" + pathParts[2];
      }
      else {
        name = pathParts.length > 0 ? pathParts[0] : "";
      }
      name += "/";

      boolean loadingChildren = loadTreeChildren(fileRoots, name, filePath, 1);
      if (loadingChildren) {
        return;
      }
    }
    log.fine("Finished loading BackupFileSelectionTree in " + treeLoader.getStopwatch().toString());
    setTreeLoading(false);
  }

  private String indent(int level) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < level; i++)
      builder.append("  ");
    return builder.toString();
  }

  /**
   * Descends one tree level per call, with currentPath being the prefix of fullPath for that
   * level. Returns true once a children request has been sent, which unwinds the whole pass.
   */
  private boolean loadTreeChildren(List<FileTreeNode> childNodes, String currentPath, String fullPath, int level) {
    // Every node iterated at any level is added to loadedPaths, so a selected path whose node was
    // already passed in this pass is skipped.
    if (loadedPaths.contains(fullPath)) {
      log.finer(indent(level) + "SKIP (already loaded) - " + fullPath);
      return false;
    }
    for (final FileTreeNode n : childNodes) {
      BackupFileTreeNode node = (BackupFileTreeNode) n;
      final String nodePath = node.getComparePath();
      loadedPaths.add(nodePath);

      // Each sibling at each visited level gets its check state from the rules, not only the nodes
      // on the path.
      boolean check = rules.isSelected(node.getPath());
      backupFileTree.setChecked(node, check);
      backupFileTree.updateParents(node, check);

      if (nodePath.equals(fullPath)) {
        log.finer(indent(level + 1) + nodePath + "  (update parents)");
        backupFileTree.updateParents(node, check);
      }
      else if (nodePath.equals(currentPath)) {
        if (node.isChildrenLoaded()) {
          log.finer(indent(level + 1) + nodePath + "  (expanding)");

          // Expand this node, and load the children
          backupFileTree.setExpandedState(node, true);
          // For fullPath "/home/a/docs" and currentPath "/", the next slash is at 5, so newPath is
          // "/home/". From "/home/" it is "/home/a/". With no slash left, newPath is the whole
          // fullPath, which matches at the next level.
          int nextSlash = fullPath.indexOf("/", currentPath.length() + 1);
          int lastIndex = (nextSlash >= 0) ? (nextSlash + 1) : fullPath.length();
          String newPath = fullPath.substring(0, lastIndex);
          boolean loadingChildren = loadTreeChildren(node.getChildren(), newPath, fullPath, level + 1);
          if (loadingChildren) {
            return true;
          }
        }
        else {
          log.finer(indent(level + 1) + nodePath + "  (loading children)");

          // Children not loaded yet, so request them and continue loading
          // the tree when the result comes back
          sendChildrenPathsRequest(node, fullPath);
          return true;
        }
      }
      else {
        log.finer(indent(level + 1) + nodePath);
      }
    }
    return false;
  }

  // BEGIN BackupFileTreeContentProvider.IPathSetProvider

  /**
   * Tests whether a given path should be included in the tree display.
   */
  public boolean isPathIncluded(Path file) {
    /*
     * Hack to exclude /Volumes dir from View.
     */
    if (file.getComparePath().equalsIgnoreCase("/Volumes/")) {
      return false;
    }

    int selectedCode = rules.getSelectedCode(file);
    // Paths with selected code 3 are left out of the view entirely.
    if (selectedCode == 3) {
      return false;
    }

    String filePath = file.getComparePath();
    // A path is hidden only when patterns exist, the path matches them and the show-hidden
    // checkbox is off.
    boolean hiddenFile = hiddenPatterns != null && hiddenPatterns.match(filePath) && !this.hidden;
    if (hiddenFile) {
      return false;
    }

    return true;
  }

  // END BackupFileTreeContentProvider.IPathSetProvider

  public void save() {
    // With nothing changed, the component closes without contacting the service.
    if (!isModified()) {
      sendEvent(new Event.CloseBackupFileSelectionEvent(this));
      return;
    }
    submitForm.setLoading();

    // The current config is round-tripped through XML to get a separate copy. Only that copy's
    // path set is replaced before it is sent.
    ServiceConfig sc = new ServiceConfig();
    try {
      final String xml = ConfigModel.getInstance().getConfig().toXmlString();
      sc.fromXml(xml);
    }
    catch (Throwable e) {
      DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
      log.log(Level.WARNING, "" + de.toString(), de);
      return;
    }
    sc.serviceBackup.backup.backupPaths.pathSet.setValue(newBackupPaths);
    Services.getInstance().updateConfig(sc, this);
  }

  private void showErrors(Collection<CPErrors.Error> errors) {
    submitForm.showErrors(errors);
    // An error-free reply closes the selection; otherwise it stays open with the errors shown.
    if (errors.isEmpty()) {
      sendEvent(new Event.CloseBackupFileSelectionEvent(this));
      return;
    }
  }

  private void sendChildrenPathsRequest(BackupFileTreeNode node, String fullPath) {
    // The context array is read back in receiveMessage.
    Services.getInstance().getChildrenPaths(node.getPath(), responseProxy, new Object[] { node, fullPath });
  }

  public void revert() {
    // Rebuilds the tree by rerunning the model-update handler, so nothing happens while the
    // component is not visible.
    handleModelUpdate(rootModel);
  }

  static public interface Event {
    static class CloseBackupFileSelectionEvent extends com.renrilin.event.Event {
      private static final long serialVersionUID = -6165386120408929380L;

      public CloseBackupFileSelectionEvent(Object source) {
        super(source);
      }
    }

    static public interface Listener {
      public void handleEvent(CloseBackupFileSelectionEvent event);
    }
  }

  /**
   * Registers the listener for close events only.
   */
  public void addListener(final IListener eventListener) {
    addListener(eventListener, Event.CloseBackupFileSelectionEvent.class);
  }
}
