/*
 * Builds the destinations tab folder lazily, on the first non-null show event, and picks which tab
 * to select from that event. Which tabs exist depends on two flags read at build time: the Friends
 * tab only when the client is not a pro client, and the Computers tab only when the user's
 * auto-offer-self setting is on. The panel observes the local user and rebuilds the whole folder
 * when that setting changes after the tabs exist. Every tab control is cast to IDestinationsTab,
 * so each tab class must implement it.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class DestinationsPanel extends TaskPanel {

	public static enum Tab {
		OVERVIEW, FRIEND, COMPUTER, EXTERNAL_DRIVE, ONLINE
	}

	// Events
	public static interface Event {
		public static class ShowPanelEvent extends TaskEvent {
			private static final long serialVersionUID = 8794846007623933477L;

			public ShowPanelEvent() {
				super(null);
			}
		}
	}

	/**
	 * A tab kind is absent when its tab was not built, so lookups can return null; HashMap
	 * iteration does not follow insertion order.
	 */
	private Map<Enum, TabItem> tabs = new HashMap<Enum, TabItem>();

	private TabFolder tabFolder;
	private AppComposite whiteBox;
	/**
	 * Setting value at the last createTabs call, which handleModelUpdate compares against to
	 * decide whether to rebuild.
	 */
	private boolean autoOfferSelf;

	public DestinationsPanel(Composite parent) {
		super(parent, "Destinations", "button_task_destinations", false);
		// Kept so the anonymous listener can unregister this panel from the shared user model once
		// the widget is disposed.
		final DestinationsPanel self = this;
		final UserModel myUser = UserListModel.getInstance().getMyUser();
		myUser.addObserver(this);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				myUser.removeObserver(self);
			}
		});
	}

	/**
	 * Callers must have disposed the old folder and white box and cleared the map first, since
	 * this adds a new folder to the panel and refills tabs.
	 */
	private void createTabs() {
		final CPFormBuilder form = new CPFormBuilder(this);
		form.layout().margin(15, 1, 15, 15).spacing(0);

		// Read before the tabs are built so the stored flag matches the tab set actually created.
		autoOfferSelf = UserListModel.getInstance().getMyUser().isAutoOfferSelf();

		// Tabs
		tabFolder = new TabFolder(this, SWT.TOP);

		final DestinationsOverviewTab overview = new DestinationsOverviewTab(tabFolder);
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		String name = overview.getString("tab");
		item.setText(name);
		item.setControl(overview);
		tabs.put(Tab.OVERVIEW, item);

		if (!AppModel.getInstance().isProClient()) {
			final DestinationsFriendsTab friend = new DestinationsFriendsTab(tabFolder);
			item = new TabItem(tabFolder, SWT.NONE);
			name = friend.getString("tab");
			item.setText(name);
			item.setControl(friend);
			tabs.put(Tab.FRIEND, item);
		}

		if (autoOfferSelf) {
			final DestinationsComputersTab computer = new DestinationsComputersTab(tabFolder);
			item = new TabItem(tabFolder, SWT.NONE);
			name = computer.getString("tab");
			item.setText(name);
			item.setControl(computer);
			tabs.put(Tab.COMPUTER, item);
		}

		final DestinationsFoldersTab drive = new DestinationsFoldersTab(tabFolder);
		item = new TabItem(tabFolder, SWT.NONE);
		name = drive.getString("tab");
		item.setText(name);
		item.setControl(drive);
		tabs.put(Tab.EXTERNAL_DRIVE, item);

		final DestinationsOnlineTab online = new DestinationsOnlineTab(tabFolder);
		item = new TabItem(tabFolder, SWT.NONE);
		name = online.getString("tab");
		item.setText(name);
		item.setControl(online);
		tabs.put(Tab.ONLINE, item);

		form.layout(tabFolder).leftEdge().topEdge().rightEdge().bottomEdge();

		if (SystemProperties.isOs(Os.Windows)) {
			// Its reference is kept only so a rebuild can dispose it along with the folder.
			whiteBox = form.createChild("whiteBox", SWT.NONE);
			form.layout(whiteBox).whiteBox(tabFolder, CPColor.BACKGROUND);
		}
	}

	public void handleModelUpdate(UserModel user) {
		// A null folder means the panel was never shown, and the current setting is read when it
		// first is. A change, e.g. stored false and user now true, rebuilds with the Computers tab
		// added.
		if (tabFolder != null && user.isAutoOfferSelf() != autoOfferSelf) {
			tabFolder.dispose();
			tabs.clear();
			if (whiteBox != null) {
				whiteBox.dispose();
			}
			createTabs();
		}
	}

	@Override
	public void onShow(IEvent event) {
		// A null event leaves the panel unbuilt and unchanged.
		if (event == null) {
			return;
		}

		if (tabFolder == null) {
			createTabs();
		}

		TabItem item = null;
		// Is it the tab show event?
		long guid = 0;
		if (event instanceof ShowDestinationsAction) {
			final ShowDestinationsAction dstAction = (ShowDestinationsAction) event;
			// Is the guid in one of the tabs?
			if (dstAction.getGuid() != null) {
				// A non-positive guid skips the search but is still handed to every tab below;
				// guid stays 0 when no guid was given.
				guid = dstAction.getGuid();
				if (guid > 0) {
					// The first tab whose control reports the computer wins; the labelled break
					// leaves the search once one matches.
					SEARCH: {
						for (final TabItem t : tabs.values()) {
							final IDestinationsTab dt = (IDestinationsTab) t.getControl();
							if (dt.hasComputer(guid)) {
								item = t;
								break SEARCH;
							}
						}
					}
				}
			}
			if (item == null) {
				// Gives null when the requested tab was not built, e.g. FRIEND on a pro client,
				// which then falls back to the overview.
				item = tabs.get(dstAction.getTab());
			}
		}
		// Select the destinations tab
		if (item == null) {
			item = tabs.get(Tab.OVERVIEW);
		}
		tabFolder.setSelection(item);

		// All tabs need to know which computer was selected or not
		for (final TabItem t : tabs.values()) {
			final IDestinationsTab dt = (IDestinationsTab) t.getControl();
			dt.selectComputer(guid);
		}
	}

	@Override
	public boolean hide() {
		boolean hide = true;
		for (final TabItem t : tabs.values()) {
			final IDestinationsTab dt = (IDestinationsTab) t.getControl();
			// Non-short-circuit &= calls every tab's hide even after one returns false.
			hide &= dt.hide();
		}
		// Every tab is told to hide, but the panel itself always allows hiding
		return true;
	}

	@Override
	public Class getEventClass() {
		return Event.ShowPanelEvent.class;
	}

}
