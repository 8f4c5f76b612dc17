/*
 * Builds and runs the application's main SWT window: a logo, a left column holding the task list,
 * a detail panel, a stacked detail area drawn inside that panel, and a hidden command line, all
 * placed by MainWindowLayout according to their position among the shell's children. Panels are
 * swapped in the detail area's StackLayout through showPanel. It lets the current panel refuse to
 * hide, disposes panels built on demand, and sends a TaskSelectedEvent that the task list and
 * detail panel both receive. The window observes the license model, so login state and source
 * capability decide the left column width, the first panel and which tasks exist. Window-level
 * activity (show, close, activation, typed commands) goes out as the nested Event types to
 * listeners registered through addListeners.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.common.ServiceCommandName;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.DetailAreaComposite;
import com.ixlatra.desktop.components.TaskList;
import com.ixlatra.desktop.events.NextClickEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.GuestRestoreWindow;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.swt.view.HideablePanel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MainWindow extends AppWindow implements IModelObserver {

    private static final Logger log = Logger.getLogger(MainWindow.class.getName());

    /**
     * Supplies login state, the pro-client flag, the license model and the persisted
     * DesktopProperties (saved window rectangle, welcome flag).
     */
    private final AppModel appModel;
    private final ImageWidget logo;
    private final Composite leftColumnComposite;
    private final TaskList taskList;
    private final DetailAreaComposite detailPanel;

    /**
     * detailArea's StackLayout shows one panel at a time; its topControl is the current panel,
     * read by getCurrentPanel and used by handleModelUpdate to infer the previous login state.
     */
    private final Composite detailArea;
    private final StackLayout detailPanelLayout;

    /**
     * Created only when the logged-out branch of handleModelUpdate shows the welcome screen; stays
     * null otherwise.
     */
    private WelcomePanel welcomePanel;

    private final BackupPanel backupPanel;
    private final SettingsPanel preferencesPanel;
    private final RestorePanel restorePanel;
    /**
     * Null for pro clients, which get no friend task.
     */
    private final FriendPanel friendPanel;
    private final HistoryPanel historyPanel;
    /**
     * Not final: created and added to the task list while the license reports a source, then
     * disposed and set back to null when that stops.
     */
    private DestinationsPanel destinationPanel;
    /**
     * Open guest restore windows keyed by user id, so a repeated request for the same user raises
     * the existing window unless it has been disposed.
     */
    private final Map<Integer, GuestRestoreWindow> guestRestoreWindows = new HashMap<Integer, GuestRestoreWindow>();

    /**
     * Given to the welcome panel, the current panel and each dynamic panel created afterwards;
     * null until setListener is called.
     */
    private IListener listener;

    /**
     * Set in the constructor, so a second instance would replace the one getInstance returns.
     */
    private static MainWindow self;

    /**
     * Global access to the single main window instance.
     */
    public static MainWindow getInstance() {
        // The assert only fires when assertions are enabled; otherwise this quietly returns null
        // if called before the constructor has set self.
        assert self != null : "Unable to get MainWindow, instance not created yet.";
        return self;
    }

    public MainWindow(Display display, AppModel appModel, Services services) {
        super(display, SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);

        AppTimer.begin("CreateMainWindow");
        this.appModel = appModel;

        // Shadows on the task list and detail panel are turned off on Linux only.
        final boolean shadow = !SystemProperties.isOs(Os.Linux);

        String applicationName = getString("application.name");
        if (LangUtils.hasValue(applicationName)) {
            shell.setText(applicationName);
        }

        Image bgImage = CPImage.getImage("window_bg");
        // Window icons are set on every platform except macOS.
        if (!SystemProperties.isOs(Os.Macintosh)) {
            shell.setImages(CPImage.getApplicationImages());
        }
        shell.setBackgroundImage(bgImage);
        // INHERIT_FORCE makes every child inherit the shell background, so the background image
        // shows through the controls.
        shell.setBackgroundMode(SWT.INHERIT_FORCE);
        shell.setBackground(CPColor.BACKGROUND);

        // Remember the window position and size
        shell.addControlListener(new ControlListener() {

            // Each move or resize stores the current bounds in DesktopProperties; open restores
            // the window from that rectangle on the next start.
            public void controlMoved(final ControlEvent e) {
                final Point location = MainWindow.this.shell.getLocation();
                final Point size = MainWindow.this.shell.getSize();
                MainWindow.this.appModel.getDesktopProperties().setWindowRectangle(location, size);
            }

            public void controlResized(final ControlEvent e) {
                final Point location = MainWindow.this.shell.getLocation();
                final Point size = MainWindow.this.shell.getSize();
                MainWindow.this.appModel.getDesktopProperties().setWindowRectangle(location, size);
            }
        });

        shell.addShellListener(new ShellAdapter() {
            /**
             * @see org.eclipse.swt.events.ShellAdapter#shellActivated(org.eclipse.swt.events.ShellEvent)
             */
            @Override
            public void shellActivated(final ShellEvent e) {
                MainWindow.this.sendEvent(new Event.AppActivatedEvent(MainWindow.this));
            }

            /**
             * @see org.eclipse.swt.events.ShellAdapter#shellDeactivated(org.eclipse.swt.events.ShellEvent)
             */
            @Override
            public void shellDeactivated(final ShellEvent e) {
                MainWindow.this.sendEvent(new Event.AppDeactivatedEvent(MainWindow.this));
            }

            @Override
            public void shellClosed(final ShellEvent e) {
                // The close event is sent after the default handling and e.doit is left untouched,
                // so listeners are told of the close but cannot veto it here.
                super.shellClosed(e);
                MainWindow.this.sendEvent(new Event.AppCloseEvent(MainWindow.this));
            }

        });

        // Creation order matters: MainWindowLayout reads the shell's children by position as logo,
        // left column, detail area, detail panel and then the command line created in
        // setupCommandLine.
        logo = new ImageWidget(shell, CPImage.getImage("logo_main"), SWT.DOUBLE_BUFFERED);
        leftColumnComposite = new Composite(shell, SWT.NONE);
        taskList = new TaskList(leftColumnComposite);
        taskList.setShadowOn(shadow);

        detailArea = new Composite(shell, SWT.NONE);
        detailArea.setBackgroundMode(SWT.INHERIT_FORCE);
        detailArea.setBackground(CPColor.BACKGROUND);

        // detailPanel is a sibling of detailArea, not its parent; the layout places detailArea
        // inside detailPanel's bounds.
        detailPanel = new DetailAreaComposite(shell, SWT.NONE);
        detailPanel.setShadowOn(shadow);

        detailPanelLayout = new StackLayout();

        backupPanel = new BackupPanel(detailArea);
        restorePanel = new RestorePanel(detailArea);
        preferencesPanel = new SettingsPanel(detailArea);
        historyPanel = new HistoryPanel(detailArea);

        taskList.addTaskPanel(backupPanel);
        taskList.addTaskPanel(restorePanel);
        taskList.addTaskPanel(preferencesPanel);
        taskList.addTaskPanel(historyPanel);

        // For pro clients friendPanel is null, so the isInstance check on it in showPanel(Class)
        // is always false.
        if (!this.appModel.isProClient()) {
            friendPanel = new FriendPanel(detailArea);
            taskList.addTaskPanel(friendPanel);
        } else {
            friendPanel = null;
        }

        // Register the task list and detail panel for task selection
        addListener(taskList.getListener(), Event.TaskSelectedEvent.class);
        addListener(detailPanel.getListener(), Event.TaskSelectedEvent.class);

        // Must run after the logo exists, because it hooks the logo's double-click, and it adds
        // the command line as the last shell child the layout expects.
        setupCommandLine();

        // self is assigned before handleModelUpdate runs, so code reached while the first panel is
        // shown can already call getInstance.
        self = this;

        layoutControls();
        // With topControl still null, this first call always takes one of the login branches and
        // puts the first panel on the stack before the observer is registered.
        handleModelUpdate(this.appModel.getLicenseModel());
        this.appModel.getLicenseModel().addObserver(this);
        shell.layout(true, true);
        AppTimer.end("CreateMainWindow");
    }

    /**
     * This should only be called after the whole GUI is created.
     *
     * @param newListener
     */
    public void setListener(IListener newListener) {
        // Panels created after this call get the listener elsewhere: dynamic ones in
        // showPanel(Class) and a later welcome panel in handleModelUpdate.
        listener = newListener;
        if (welcomePanel != null) {
            welcomePanel.addListener(listener, NextClickEvent.class);
        }
        if (getCurrentPanel() != null) {
            getCurrentPanel().addListener(listener);
        }
    }

    /**
     * Left empty because all controls are built in the constructor.
     */
    @Override
    protected void createContents() {
    }

    private void layoutControls() {
        // Setup the Main layout
        shell.setLayout(new MainWindowLayout());

        // Set the layout for the left column
        GridLayout leftColumnLayout = new GridLayout();
        leftColumnLayout.horizontalSpacing = 0;
        leftColumnLayout.verticalSpacing = 0;
        leftColumnLayout.marginHeight = 0;
        leftColumnLayout.marginWidth = 0;
        leftColumnLayout.marginBottom = 5;

        leftColumnComposite.setLayout(leftColumnLayout);
        // The Integer layout data is the left column's width in pixels, read by MainWindowLayout:
        // 55 while logged out, 200 once logged in.
        leftColumnComposite.setLayoutData(55);
        leftColumnComposite.setVisible(false); // hide by default

        // Set the layout for the taskList
        taskList.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Set the layout for the detail panels
        detailArea.setLayout(detailPanelLayout);
    }

    private void setupCommandLine() {
        // A single-line Text placed directly on the shell; MainWindowLayout lays it across the
        // bottom only while it is visible.
        final Text command = new Text(shell, SWT.SINGLE);

        command.setBackground(CPColor._CommonColor.WHITE);
        command.setFont(CPFont.PORTLET_TITLE);

        new CPGridLayoutDataBuilder(command).fill(true, false);

        // Initially Command Line is hidden
        SWTUtil.setVisible(command, false);

        // hookup the auto-complete
        try {
            // If the keystroke text fails to parse, only auto-complete is lost; commands can still
            // be typed and submitted.
            final KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space");
            // Proposals come from the fixed command list and are filtered to match the typed text.
            final SimpleContentProposalProvider provider = new SimpleContentProposalProvider(ServiceCommandName.AUTO_COMPLETE_COMMANDS);
            provider.setFiltering(true);

            final ContentProposalAdapter adaptor = new ContentProposalAdapter(command, new TextContentAdapter(),
                provider, keyStroke, ServiceCommandName.AUTO_ACTIVATION_CHARS);
            // Propagating keys lets keystrokes reach the Text, and therefore CommandKeyListener,
            // while the popup is open; PROPOSAL_REPLACE makes an accepted proposal replace the
            // whole text.
            adaptor.setPropagateKeys(true);
            adaptor.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
            adaptor.setEnabled(true);
        } catch (final ParseException e) {
            log.log(Level.WARNING, e.toString(), e);
        }

        // Listen for a double-click on Logo to toggle the command line
        logo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // A full shell layout is needed because MainWindowLayout shortens the left column
                // and detail panel by the command line's height while it is visible.
                SWTUtil.setVisible(command, !command.isVisible());
                shell.layout(true, true);
                if (command.isVisible()) {
                    command.setFocus();
                }
            }
        });

        // Register action listeners
        CommandKeyListener keyListener = new CommandKeyListener(command);
        command.addKeyListener(keyListener);
        command.addFocusListener(new FocusAdapter() {
            /**
             * @see org.eclipse.swt.events.FocusAdapter#focusLost(org.eclipse.swt.events.FocusEvent)
             */
            @Override
            public void focusLost(FocusEvent e) {
                // If command line looses focus always clear any active proposalActive status (like alt+tab when proposal active
                keyListener.clearProposal();
            }
        });
    }

    /**
     * Tracks, from keystrokes alone, whether the proposal popup was opened with Ctrl+Space, so
     * that Enter or Esc first closes the popup instead of submitting or hiding the command line.
     */
    private class CommandKeyListener implements KeyListener {

        private final Text command;
        /**
         * Only a flag inferred from keys; the focus listener resets it because the popup can close
         * without Enter or Esc.
         */
        private boolean proposalActive = false;

        public CommandKeyListener(Text commandField) {
            command = commandField;
        }

        public void clearProposal() {
            proposalActive = false;
            log.finer("CommandKeyListener.proposalActive=" + proposalActive);
        }

        public void keyPressed(KeyEvent e) {
            // stateMask must equal CTRL exactly, so Ctrl+Shift+Space does not set the flag.
            if (e.character == ' ' && e.stateMask == SWT.CTRL) {
                // Start of proposal on Ctrl+<space>
                proposalActive = true;
                log.finer("CommandKeyListener.proposalActive=" + proposalActive);
            }
        }

        public void keyReleased(KeyEvent e) {
            // Setting the flag on release as well covers the case where the press was not seen by
            // this listener.
            if (e.character == ' ' && e.stateMask == SWT.CTRL) {
                // Ctrl+<space> on release also starts a proposal
                proposalActive = true;
            } else if (e.character == SWT.CR) {
                // Command Entered
                if (proposalActive) {
                    // Cancel proposal
                    proposalActive = false;
                    log.finer("CommandKeyListener.proposalActive=" + proposalActive);
                } else {
                    // Enter with no popup open: the text is sent as an AppCommandEvent, then the
                    // line is hidden, focus returns to the shell and the field is emptied for the
                    // next use.
                    String text = command.getText();
                    sendEvent(new Event.AppCommandEvent(MainWindow.this, text));
                    SWTUtil.setVisible(command, false);
                    shell.layout(true, true);
                    getShell().setFocus();
                    command.setText("");
                }
            } else if (e.keyCode == SWT.ESC) {
                // Escape canceled command line
                if (proposalActive) {
                    // Cancel proposal
                    proposalActive = false;
                    log.finer("CommandKeyListener.proposalActive=" + proposalActive);
                } else {
                    // Esc with no popup open hides and clears the line without sending anything.
                    SWTUtil.setVisible(command, false);
                    shell.layout(true, true);
                    getShell().setFocus();
                    command.setText("");
                }
            }
        }
    }

    /**
     * We override the default show and send an AppShowEvent to observers when the window is made visible
     *
     * @see org.eclipse.swt.widgets.Widget#show()
     */
    @Override
    public void show() {
        // AppShowEvent is sent only after the shell has been shown.
        super.show();
        sendEvent(new Event.AppShowEvent(this));
    }

    public DetailAreaComposite getDetailPanel() {
        return detailPanel;
    }

    @Override
    protected Point getSize() {
        // Default and minimum size are the same constant, so the window cannot be made smaller
        // than its initial size.
        return CPLayout.WINDOW_SIZE;
    }

    @Override
    protected Point getMinSize() {
        return CPLayout.WINDOW_SIZE;
    }

    @Override
    public void open() {
        DesktopProperties properties = appModel.getDesktopProperties();
        // Opens at the rectangle saved by the move and resize listener rather than at the default
        // size.
        open(properties.getWindowRectangle());
        if (getCurrentPanel() != null) {
            // The restored bounds can differ from those at construction, so the current panel is
            // laid out again.
            getCurrentPanel().layout(true, true);
        }
        log.info("MainWindow Opened");
        AppTimer.end("LorbeTecDesktop");
        log.info("*************************************************************************************");
    }

    public WelcomePanel getWelcomePanel() {
        return welcomePanel;
    }

    public BackupPanel getBackupPanel() {
        return backupPanel;
    }

    public RestorePanel getRestorePanel() {
        return restorePanel;
    }

    public FriendPanel getFriendPanel() {
        return friendPanel;
    }

    public HistoryPanel getHistoryPanel() {
        return historyPanel;
    }

    public TaskList getTaskList() {
        return taskList;
    }

    public SettingsPanel getPreferencesPanel() {
        return preferencesPanel;
    }

    public boolean showTask(TaskPanel panel, final IEvent event) {
        // The task list supplies the panel's index, which is passed on in the TaskSelectedEvent.
        int taskListIndex = getTaskList().getTaskIndex(panel);
        return showPanel(panel, taskListIndex, event);
    }

    public boolean showPanel(final HideablePanel panel, final IEvent event) {
        // -1 marks a panel that has no entry in the task list.
        return showPanel(panel, -1, event);
    }

    private boolean showPanel(final HideablePanel panel, final int taskListIndex, final IEvent event) {
        // this will show a panel in the detail area of the app and
        // automatically hide the currently shown panel.
        // This is not thread safe so make sure that are calling this
        // from the app thread...
        log.info("Show " + panel.getClass().getSimpleName() + ";  taskListIndex=" + taskListIndex + ", event=" + event);
        // The current panel may refuse to hide (hide returns false); then nothing changes and
        // false is returned. With no current panel the switch always goes ahead.
        boolean toggleSuccess =
            getCurrentPanel() != null ? getCurrentPanel().hide() : true;

        // If we are dealing with a dynamic panel, lets dispose it
        if (toggleSuccess && getCurrentPanel() != null && getCurrentPanel().isDynamic()) {
            // Dynamic panels are built for one showing by showPanel(Class), so once hidden they
            // are disposed instead of staying in the stack.
            getCurrentPanel().dispose();
        }

        if (toggleSuccess) {
            getShell().forceFocus();
            // notify listeners that the task has been selected
            sendEvent(new Event.TaskSelectedEvent(panel, taskListIndex, event));

            // notify the panel that it is being shown
            panel.onShow(event);

            // load up the new panel
            detailPanelLayout.topControl = panel;
            // topControl is set before these layouts so the StackLayout reveals the new panel; the
            // shell layout also refreshes the detail panel that frames it.
            detailArea.layout(true, true);
            panel.layout(true, true);
            getShell().layout(true, true);
        }

        return toggleSuccess;
    }

    public boolean showPanel(Class<? extends HideablePanel> panelClass) {
        return showPanel(panelClass, null);
    }

    @SuppressWarnings("unchecked")
    public boolean showPanel(Class<? extends HideablePanel> panelClass, IEvent event) {

        // If they are trying to show the current panel, just forward the event
        if (getCurrentPanel() != null && panelClass.isInstance(getCurrentPanel())) {
            getShell().forceFocus();
            // notify the panel that it is being shown
            getCurrentPanel().onShow(event);
            // Asking for the panel already shown does not hide it or send a TaskSelectedEvent; it
            // only re-runs onShow with the new event and reports success.
            return true;
        }

        // if the panel is part of the standard panels, lets show the
        // existing instances...
        if (panelClass.isInstance(backupPanel)) {
            // Standard panels are matched with isInstance, so a supertype argument also matches
            // and the first hit in this order wins; for example TaskPanel.class selects the backup
            // panel.
            return showTask(backupPanel, event);
        } else if (panelClass.isInstance(restorePanel)) {
            return showTask(restorePanel, event);
        } else if (panelClass.isInstance(friendPanel)) {
            return showTask(friendPanel, event);
        } else if (panelClass.isInstance(preferencesPanel)) {
            return showTask(preferencesPanel, event);
        } else if (panelClass.isInstance(historyPanel)) {
            return showTask(historyPanel, event);
        } else {
            // Create a dynamic panel
            try {
                // Any other class, including DestinationsPanel, is built through a public
                // constructor taking a Composite, with detailArea as parent, and marked dynamic so
                // it is disposed when replaced. Any reflection failure is logged and false
                // returned.
                Constructor c = panelClass.getConstructor(Composite.class);
                HideablePanel panel = (HideablePanel) c.newInstance(detailArea);
                panel.setDynamic(true);
                if (listener != null) {
                    panel.addListener(listener);
                }
                return showPanel(panel, -1, event);
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to show panel, " + panelClass.getSimpleName() + ". " + e.getMessage(), e);
            }
        }
        return false;
    }

    // Get the currently visible HideablePanel or null if there isn't one.
    public HideablePanel getCurrentPanel() {
        // Null until the first panel has been placed on the stack.
        return (HideablePanel) detailPanelLayout.topControl;
    }

    @Override
    public void close() {
        log.finer("Closing MainWindow");
        super.close();
    }

    // **************************************************************************
    // Event framework
    // **************************************************************************
    public interface Event {
        public static class AppShowEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 1683699354146539618L;

            public AppShowEvent(Object source) {
                super(source);
            }
        }

        public static class AppCloseEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -6664348904208833798L;

            public AppCloseEvent(Object source) {
                super(source);
            }
        }

        /**
         * Carries the raw text typed into the command line when Enter is pressed with no proposal
         * open.
         */
        public static class AppCommandEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -87127547423877802L;
            private final String command;

            public AppCommandEvent(Object source, String cmd) {
                super(source);
                command = cmd;
            }

            public String getCommand() {
                return command;
            }
        }

        public static class AppDeactivatedEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -6382018933299680612L;

            public AppDeactivatedEvent(Object source) {
                super(source);
            }
        }

        public static class AppActivatedEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 4944339411253531078L;

            public AppActivatedEvent(Object source) {
                super(source);
            }
        }

        /**
         * The source is the panel being shown; the index is -1 for panels without a task entry,
         * and the nested event is whatever the caller passed to showPanel, possibly null.
         */
        public static class TaskSelectedEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 4820081861466211466L;

            private final int taskListIndex;
            private final IEvent event;

            public TaskSelectedEvent(HideablePanel panel, int taskListIndex, IEvent event) {
                super(panel);
                this.taskListIndex = taskListIndex;
                this.event = event;
            }

            public HideablePanel getPanel() {
                return (HideablePanel) getSource();
            }

            public int getTaskListIndex() {
                return taskListIndex;
            }

            public IEvent getEvent() {
                return event;
            }
        }

        /**
         * One handleEvent overload per window-level event type, matching the five types that
         * addListeners registers.
         */
        interface Listener {
            public void handleEvent(AppShowEvent e);

            public void handleEvent(AppCloseEvent e);

            public void handleEvent(AppCommandEvent e);

            public void handleEvent(AppActivatedEvent e);

            public void handleEvent(AppDeactivatedEvent e);
        }
    }

    /**
     * Registers each listener for the five window-level events; TaskSelectedEvent is not among
     * them and is registered for the task list and detail panel in the constructor.
     */
    public void addListeners(IListener... listeners) {
        for (IListener l : listeners) {
            addListener(l, Event.AppShowEvent.class);
            addListener(l, Event.AppCloseEvent.class);
            addListener(l, Event.AppCommandEvent.class);
            addListener(l, Event.AppActivatedEvent.class);
            addListener(l, Event.AppDeactivatedEvent.class);
        }
    }

    public void handleModelUpdate(LicenseModel model) {
        // A source license gets a Destinations task, added once. Losing it removes the task, first
        // switching to the backup task if destinations was on screen, so the stack does not keep a
        // disposed panel on top.
        boolean canBackup = model.isSource();
        if (canBackup) {
            if (destinationPanel == null) {
                destinationPanel = new DestinationsPanel(detailArea);
                taskList.addTaskPanel(destinationPanel);
                taskList.redraw();
            }
        } else {
            if (destinationPanel != null) {
                boolean selectBackup = getCurrentPanel() == destinationPanel;
                if (selectBackup) {
                    showTask(backupPanel, null);
                }
                taskList.disposeTask(destinationPanel);
                taskList.redraw();
                destinationPanel = null;
            }
        }

        boolean loggedIn = appModel.isLoggedInAndAuthorized();
        // For example, with the welcome or backup panel on top this is true, so a model that is
        // not logged in takes the logged-out branch.
        boolean wasLoggedIn = detailPanelLayout.topControl instanceof LoginPanel ? false : true;// if loginPanel is top control then we are not logged in

        // The null check makes the first call from the constructor take a branch even when both
        // states already agree.
        if (loggedIn != wasLoggedIn || detailPanelLayout.topControl == null) {
            if (loggedIn) {
                // Logged in: the 200 px column with the task list is shown, and the backup panel
                // is refreshed and selected.
                leftColumnComposite.setLayoutData(200);
                leftColumnComposite.setVisible(true);
                leftColumnComposite.layout();

                backupPanel.modelUpdate(null);
                backupPanel.layout();

                showTask(getBackupPanel(), null);
            } else {
                leftColumnComposite.setLayoutData(55);
                leftColumnComposite.setVisible(false);
                detailPanel.reset();

                // The welcome panel appears only while the license is not authorized, and
                // setWelcomeShown is recorded right after. It is put on the stack directly rather
                // than through showPanel, so no TaskSelectedEvent is sent and the previous panel
                // is not hidden.
                if (appModel.getDesktopProperties().getShowWelcome() && !appModel.getLicenseModel().isAuthorized()) {
                    welcomePanel = new WelcomePanel(detailArea);
                    if (listener != null) {
                        welcomePanel.addListener(listener, NextClickEvent.class);
                    }
                    detailPanelLayout.topControl = welcomePanel;
                    appModel.getDesktopProperties().setWelcomeShown();
                } else {
                    // Otherwise the login panel is created as a dynamic panel through
                    // showPanel(Class).
                    showPanel(LoginPanel.class, null);
                }
            }

            getShell().layout(true, true);
        }
    }

    public DestinationsPanel getDestinationPanel() {
        return destinationPanel;
    }

    /**
     * Will either show a Guest Restore window for the given guest id, select a particular source (computer) within that
     * guest window or select a particular source within some guest window
     *
     * @param userId
     * @param destGuid
     */
    public void showGuestRestore(Integer userId, Long destGuid) {
        // With neither id there is nothing to show.
        if (userId == null && destGuid == null) {
            return;
        }
        if (userId == null) { // If we have no user guid, then find user from its computer
            // Without a user id, the owner of the given computer becomes the key for the window
            // map.
            ComputerModel computer = ComputerListModel.getInstance().getComputer(destGuid);
            userId = computer.getUserId();
        }
        GuestRestoreWindow win = guestRestoreWindows.get(userId);
        // A disposed window is treated like a missing one and replaced.
        if (win == null || win.isDisposed()) {
            UserModel user = UserListModel.getInstance().getUser(userId);
            win = new GuestRestoreWindow(getShell(), user);
            if (destGuid != null) {
                win.selectSource(destGuid);
            }
            win.open();
            // The new window is stored under the resolved user id only after it has been opened.
            self.guestRestoreWindows.put(userId, win);
        } else {
            // An existing window is made visible, focused, activated and restored from minimized
            // before the source is selected.
            Shell winShell = win.getShell();
            winShell.setVisible(true);
            winShell.forceFocus();
            winShell.forceActive();
            winShell.setMinimized(false);
            if (destGuid != null) {
                win.selectSource(destGuid);
            }
        }
    }

    /**
     * Whether the user is logged in and authorized.
     */
    public boolean isLoggedIn() {
        boolean loggedIn = appModel.isLoggedInAndAuthorized();
        return loggedIn;
    }
}
